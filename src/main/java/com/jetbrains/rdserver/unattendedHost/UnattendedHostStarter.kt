package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.ide.commandNameFromExtension
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionHelper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.links.LinkRegistry
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.PortNumber
import com.jetbrains.rdserver.ports.RemoteDefaults
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Paths

@Suppress("MemberVisibilityCanBePrivate")
open class UnattendedHostStarter : IdeStarter() {

  protected open val isLegacy: Boolean
    get() = false


  final override val isHeadless: Boolean
    get() = false

  companion object {
    @JvmStatic
    var forwardedPorts: Array<ForwardedPortUiData?>? = arrayOfNulls(4)

    private val encryptedStrings: Array<String?> = unpackEncryptedStrings()
    private val decryptedStrings: Array<String?> = arrayOfNulls(59)

    @JvmField
    val cliPrefix: String = decryptString(-913916147, -913908425, 114766735045258L.toInt())

    @JvmField
    val canonicalCommandName: String = decryptString(-913916146, 913924451, 114766735045258L.toInt())

    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    private const val RENEW_TIMEOUT = 5 * 60 * 1000L

    private fun String?.ensureAbsolutePath(): String? {
      if (this == null) {
        return null
      }
      return Paths.get(this).toAbsolutePath().toString()
    }

    // Builds the encoded string table; every chunk after the first one is prefixed by its length
    private fun unpackEncryptedStrings(): Array<String?> {
      val result = arrayOfNulls<String>(59)
      var count = 0
      for ((packed, firstLength, key) in listOf(Triple("", 4, 53), Triple("", 43, 13))) {
        var length = firstLength
        var index = -1
        while (true) {
          index++
          val chunk = packed.substring(index, index + length).toCharArray()
          for (i in chunk.indices) {
            chunk[i] = (chunk[i].code xor (key xor chunkMask(i % 7))).toChar()
          }
          result[count++] = String(chunk).intern()
          index += length
          if (index >= packed.length) {
            break
          }
          length = packed[index].code
        }
      }
      return result
    }

    private fun chunkMask(position: Int): Int = when (position) {
      0 -> 17; 1 -> 72; 2 -> 107; 3 -> 31; 4 -> 16; 5 -> 112
      else -> 121
    }

    private fun stringKeyShift(value: Int): Int = when (value) {
      0 -> 132; 1 -> 164; 2 -> 10; 3 -> 17; 4 -> 101; 5 -> 207; 6 -> 157; 7 -> 223
      8 -> 122; 9 -> 175; 10 -> 173; 11 -> 234; 12 -> 144; 13 -> 116; 14 -> 245; 15 -> 93
      16 -> 151; 17 -> 230; 18 -> 152; 19 -> 125; 20 -> 149; 21 -> 155; 22 -> 72; 23 -> 94
      24 -> 19; 25 -> 105; 26 -> 18; 27 -> 159; 28 -> 167; 29 -> 100; 30 -> 45; 31 -> 49
      32 -> 163; 33 -> 65; 34 -> 253; 35 -> 53; 36 -> 250; 37 -> 187; 38 -> 191; 39 -> 141
      40 -> 189; 41 -> 15; 42 -> 200; 43 -> 117; 44 -> 5; 45 -> 215; 46 -> 148; 47 -> 92
      48 -> 74; 49 -> 90; 50 -> 37; 51 -> 58; 52 -> 244; 53 -> 211; 54 -> 56; 55 -> 127
      56 -> 204; 57 -> 21; 58 -> 171; 59 -> 252; 60 -> 60; 61 -> 124; 62 -> 44; 63 -> 202
      64 -> 208; 65 -> 29; 66 -> 219; 67 -> 83; 68 -> 130; 69 -> 168; 70 -> 133; 71 -> 180
      72 -> 249; 73 -> 188; 74 -> 104; 75 -> 95; 76 -> 179; 77 -> 184; 78 -> 118; 79 -> 67
      80 -> 28; 81 -> 66; 82 -> 135; 83 -> 2; 84 -> 160; 85 -> 196; 86 -> 183; 87 -> 99
      88 -> 79; 89 -> 165; 90 -> 181; 91 -> 69; 92 -> 48; 93 -> 25; 94 -> 80; 95 -> 96
      96 -> 7; 97 -> 102; 98 -> 225; 99 -> 110; 100 -> 216; 101 -> 23; 102 -> 121; 103 -> 89
      104 -> 70; 105 -> 140; 106 -> 153; 107 -> 229; 108 -> 224; 109 -> 146; 110 -> 246; 111 -> 254
      112 -> 41; 113 -> 197; 114 -> 242; 115 -> 85; 116 -> 205; 117 -> 98; 118 -> 177; 119 -> 238
      120 -> 91; 121 -> 50; 122 -> 210; 123 -> 235; 124 -> 161; 125 -> 35; 126 -> 172; 127 -> 131
      128 -> 129; 129 -> 113; 130 -> 86; 131 -> 138; 132 -> 228; 133 -> 193; 134 -> 108; 135 -> 233
      136 -> 33; 137 -> 77; 138 -> 186; 139 -> 194; 140 -> 38; 141 -> 226; 142 -> 209; 143 -> 73
      144 -> 143; 145 -> 198; 146 -> 240; 147 -> 126; 148 -> 14; 149 -> 78; 150 -> 248; 151 -> 237
      152 -> 123; 153 -> 51; 154 -> 52; 155 -> 61; 156 -> 9; 157 -> 203; 158 -> 243; 159 -> 16
      160 -> 42; 161 -> 76; 162 -> 239; 163 -> 64; 164 -> 247; 165 -> 199; 166 -> 75; 167 -> 27
      168 -> 169; 169 -> 139; 170 -> 68; 171 -> 109; 172 -> 106; 173 -> 158; 174 -> 136; 175 -> 112
      176 -> 227; 177 -> 81; 178 -> 120; 179 -> 201; 180 -> 176; 181 -> 47; 182 -> 218; 183 -> 195
      184 -> 87; 185 -> 236; 186 -> 115; 187 -> 213; 188 -> 220; 189 -> 97; 190 -> 174; 191 -> 178
      192 -> 222; 193 -> 59; 194 -> 137; 195 -> 156; 196 -> 22; 197 -> 30; 198 -> 40; 199 -> 206
      200 -> 11; 201 -> 1; 202 -> 39; 203 -> 26; 204 -> 214; 205 -> 43; 206 -> 217; 207 -> 32
      208 -> 162; 209 -> 147; 210 -> 55; 211 -> 154; 212 -> 82; 213 -> 232; 214 -> 13; 215 -> 170
      216 -> 114; 217 -> 185; 218 -> 62; 219 -> 192; 220 -> 84; 221 -> 182; 222 -> 166; 223 -> 3
      224 -> 103; 225 -> 251; 226 -> 145; 227 -> 231; 228 -> 6; 229 -> 190; 230 -> 54; 231 -> 128
      232 -> 88; 233 -> 57; 234 -> 31; 235 -> 107; 236 -> 12; 237 -> 241; 238 -> 71; 239 -> 4
      240 -> 255; 241 -> 212; 242 -> 142; 243 -> 20; 244 -> 8; 245 -> 34; 246 -> 63; 247 -> 46
      248 -> 111; 249 -> 119; 250 -> 150; 251 -> 36; 252 -> 134; 253 -> 24; 254 -> 221
      else -> 0
    }

    // Decodes (and caches) a string table entry; the numbers select the entry and its rolling keys
    private fun decryptString(first: Int, second: Int, seed: Int): String {
      val index = (first xor seed xor 0xffffcdbe.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      val shift = stringKeyShift(chars[0].code and 0xff)
      val mixed = second xor seed
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }

  open val defaultPort: PortNumber
    get() = RemoteDefaults.defaultPort

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  override suspend fun start(args: List<String>) {
    if (isLegacy) {
      val key = 36384699207321L.toInt()
      logger.warn(decryptString(-2031254746, -2031250254, key) + commandNameFromExtension +
                  decryptString(-2031254747, -2031227508, key))
    }
    UnattendedStarterUtil.start(defaultPort, args, cliOptions)
    super.start(args)
  }

  override suspend fun openProjectIfNeeded(args: List<String>, app: Application, cs: CoroutineScope, publisher: AppLifecycleListener) {
    span(decryptString(1131590704, -1131587795, 27297680554378L.toInt())) {
      publisher.appFrameCreated(args)
    }

    cs.launch {
      LifecycleUsageTriggerCollector.onIdeStart()
    }

    val cliResult = processExternalCommandLine(args, null)
    val tcpLink = UnattendedHostManager.getInstance().remoteDevDirectLink()!!
    if (cliResult.exitCode() == 0) {
      onConnectionInitialized(application.lifetime, tcpLink)
    }

    val message = cliResult.message()
    if (message != null) {
      logger.info(message)
      println(message)
    }

    if (cliResult.exitCode() != 0) {
      application.invokeLater({
                                application.exit(true, true, false)
                              })
    }

  }


  override fun canProcessExternalCommandLine(): Boolean {
    return true
  }

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    fun reportStartupException(e: Throwable): CliResult {
      val key = 139850341242143L.toInt()
      val message = e.message
      val stackTrace = e.stackTraceToString()
      val fullMessage = decryptString(-1911121776, 1911120239, key) + message + decryptString(-1911121773, 1911107688, key) + stackTrace
      System.err.println(decryptString(-1911121774, -1911120632, key))
      System.err.println(fullMessage)
      System.err.println(decryptString(-1911121771, -1911108523, key))
      logStartupException(e)
      return CliResult(3, fullMessage)
    }

    val key = 64271135827852L.toInt()
    val parser = DefaultParser()
    val cli = try {
      parser.parse(cliOptions, args.toTypedArray())
    }
    catch (e: ParseException) {
      return printHelpAndExitWithError(decryptString(-1245205964, 1245210194, key), cliOptions)
    }

    if (cli.hasOption(decryptString(-1245205963, 1245195239, key))) {
      return printHelpAndExitWithError(decryptString(-1245205958, 1245208173, key), cliOptions)
    }

    logger.info(decryptString(-1245205957, 1245185998, key))

    val manager = UnattendedHostManager.getInstance()
    val port: PortNumber = cli.getOptionValue('p')?.let { FixedPort(it.toInt()) } ?: defaultPort
    val listenOn = cli.getOptionValue('l')?.let { InetAddress.getByName(it) }
    val errors = arrayListOf<String>()
    val sshLinkHost = getSshLinkHost(cli)
    sshLinkHost.error?.let { errors.add(it) }
    val sshLinkUser = getSshLinkUser(cli)
    sshLinkUser.error?.let { errors.add(it) }

    val sshPortOption = cli.getOptionValue(decryptString(-1245205960, -1245208816, key))?.let { Integer.parseInt(it) }
    val port1: Int
    if (sshPortOption == null) {
      val message = decryptString(-1245205959, 1245210429, key)
      logger.trace(message)
      errors.add(message)
      port1 = 22
    }
    else {
      port1 = cli.getOptionValue(decryptString(-1245205954, 1245200245, key))?.let { Integer.parseInt(it) }!!
    }

    val headless = cli.hasOption(decryptString(-1245205953, -1245215162, key)) || cli.args.size <= 1

    if (cli.args.size > 3) {
      error(decryptString(-1245205956, -1245188477, key))
    }

    val destinationLink = cli.args.getOrNull(1).ensureAbsolutePath()
    val projectPath1 = cli.args.getOrNull(2).ensureAbsolutePath()
    val connection = try {
      manager.initUnattendedMode(listenOn, port)
    }
    catch (e: Throwable) {
      return reportStartupException(e)
    }
    val selfPID = java.lang.ProcessHandle.current().pid()
    println(decryptString(-1245205981, -1245195598, key) + selfPID)
    logger.info(decryptString(-1245205984, -1245206657, key) + selfPID)
    logger.info(decryptString(-1245205983, 1245209308, key) + connection.address.second)
    logger.info(decryptString(-1245205978, -1245187140, key) + "<hidden>")
    val tcpLink = manager.remoteDevDirectLink()!!
    logger.info(decryptString(-1245205977, 1245206283, key) + tcpLink)
    val homeDir = PathManager.getHomePath()
    logger.info(decryptString(-1245205979, -1245203394, key) + homeDir)
    if (destinationLink == null) {
      logger.info(decryptString(-1245205975, 1245192413, key))
      prettyPrintLinks(tcpLink, null, null, errors)
    }
    else {
      logger.info(decryptString(-1245205974, 1245204798, key) + destinationLink)
      val connectionDetails = SshLinkConnectionDetails(homeDir, destinationLink, sshLinkHost.value, port1, sshLinkUser.value)
      val httpLink = RemoteDevProtocolUtil.createHttpUrl(connectionDetails.toParams())
      logger.info(decryptString(-1245205973, -1245192132, key) + httpLink)
      val gatewayLink = RemoteDevProtocolUtil.createGatewayUrl(connectionDetails.toParams())
      logger.info(decryptString(-1245205976, 1245215239, key) + gatewayLink)
      LinkRegistry.instance.storage().saveGatewayAppLink(httpLink, gatewayLink)
      prettyPrintLinks(tcpLink, httpLink, gatewayLink, errors)
    }
    try {
      val arguments = ReflectionHelper.packArguments(decryptString(-1245205970, 1245209960, key))
      val method = ReflectionHelper.resolveMethod(7255293126988604588L, 64271135827852L)
      val flagValue = try {
        method.invoke(null, *arguments) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
      if (UnattendedHostManager.toBooleanWithNumerics(flagValue) == true) {
        application.invokeAndWait {
          val dialogKey = 65005622158760L.toInt()
          val messagesService = MessagesService.getInstance()
          val args1 = arrayOf(decryptString(-1292130269, -1292140271, dialogKey))
          messagesService.showMessageDialog(
            null,
            message = decryptString(-1292130272, -1292118718, dialogKey),
            title = decryptString(-1292130271, -1292130356, dialogKey),
            options = args1,
            icon = null,
            doNotAskOption = null,
          )
        }
      }
      if (headless || destinationLink == null) {
        application.invokeLater({
                                  LuxHostService.getInstance().postponeWelcomeFrameShowing()
                                })
      }
      else {
        UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()
        val project = manager.openProject(destinationLink)
        project.putUserData(UnattendedHostManager.UNATTENDED_HOST_PROJECT_LINK_KEY, projectPath1)
        logger.info(decryptString(-1245205969, -1245196008, key) + destinationLink +
                    decryptString(-1245205972, 1245191800, key) + project.basePath)
      }
    }
    catch (e: Throwable) {
      return reportStartupException(e)
    }
    return CliResult.OK
  }

  private fun getSshLinkHost(cliResult: CommandLine): OptionWithError {
    val key = 51171047510730L.toInt()
    var optionValue = cliResult.getOptionValue(decryptString(-807149738, 807142764, key))
    if (optionValue != null) {
      return OptionWithError(optionValue)
    }
    var error: String? = null
    try {
      optionValue = getSshHostAddress()
      error = decryptString(-807149737, -807153852, key) + optionValue + decryptString(-807149744, 807166471, key)
      logger.trace(error)
    }
    catch (e: IllegalStateException) {
      logger.warn(decryptString(-807149743, 807159551, key) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decryptString(-807149742, 807162528, key), e)
    }
    return OptionWithError(optionValue ?: decryptString(-807149741, 807166691, key), error)
  }

  private fun getSshLinkUser(cliResult: CommandLine): OptionWithError {
    val key = 17929029089989L.toInt()
    var optionValue = cliResult.getOptionValue(decryptString(-1835583661, 1835574924, key))
    if (optionValue != null) {
      return OptionWithError(optionValue)
    }
    var error: String? = null
    try {
      optionValue = getUserName()
      error = decryptString(-1835583662, 1835575798, key) + optionValue + decryptString(-1835583663, 1835584435, key)
      logger.trace(error)
    }
    catch (e: IllegalStateException) {
      logger.warn(decryptString(-1835583664, -1835578560, key) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decryptString(-1835583657, -1835596785, key), e)
    }
    return OptionWithError(optionValue ?: decryptString(-1835583658, 1835570550, key), error)
  }

  private fun logStartupException(t: Throwable) {
    val key = 132308093814929L.toInt()
    when (t) {
      is ProcessCanceledException -> logger.error(decryptString(-1626274559, -1626269783, key))
      is ControlFlowException -> logger.error(decryptString(-1626274560, -1626274184, key))
      else -> logger.error(decryptString(-1626274529, -1626246591, key), t)
    }
  }

  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) {
    // Does nothing by default; subclasses may react to the initialized connection
  }
}
