/*
 * Starts this host in unattended remote-development mode in two phases. premain runs first: it
 * settles whether the new UI should be forced for this session, records whether that choice must
 * be acted on later, and switches the host manager into unattended mode. start then applies
 * initial settings, parses the port and listen-address options, passes them to the restarter,
 * starts the host and prints its direct link. Every log text, option name and reflective argument
 * is taken from a string table that is unpacked once and decoded lazily into a cache.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionHelper
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.PortNumber
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

/**
 * Stateless apart from the two string tables and the new-UI flag, so callers only need to call
 * premain before start.
 */
object UnattendedStarterUtil {
  // Encoded string table, unpacked once when the object is initialized
  private val encodedStrings: Array<String?> = unpackStrings()

  // Cache of strings already decoded from the table
  private val decodedStrings: Array<String?> = arrayOfNulls(29)

  private val logger = Logger.getInstance(UnattendedStarterUtil::class.java)

  /**
   * Set only by premain when it overrides the new-UI state, and read by start, so it has an effect
   * only if premain ran first in the same process.
   */
  @JvmField
  internal var needsToStoreNewUiInStart: Boolean = false

  internal fun premain() {
    // The full long goes to resolveMethod; decodeString only gets its low 32 bits through toInt().
    val key = 94240593017986L
    val lookupArguments =
      ReflectionHelper.packArguments(decodeString(420603630 - 23743, 420603630 - 468, key.toInt()))
    // Resolves a static method from a numeric id and the key, so the method is invoked with a null
    // receiver.
    val lookupMethod = ReflectionHelper.resolveMethod(-26575836189245534L, key)
    val rawValue =
      try {
        lookupMethod.invoke(null, *lookupArguments) as String?
      } catch (e: InvocationTargetException) {
        // Rethrows the exception raised inside the invoked method rather than the reflection
        // wrapper, so callers see the real failure.
        throw e.targetException
      }

    // A parsable value wins and is logged; only when it is missing or unparsable does the elvis
    // branch decide from the config directory.
    val newUiValue =
      UnattendedHostManager
        .toBooleanWithNumerics(rawValue)
        ?.also { value ->
          logger.info(
            decodeString(420603630 - 23744, 420603630 - 1741, key.toInt()) + value +
              decodeString(420603630 - 23745, -420603630 - 5005, key.toInt()),
          )
        } ?: run {
        val configDir = PathManager.getConfigDir()
        val file = configDir.resolve(decodeString(420603630 - 23746, -420603630 - -6776, key.toInt()))
        // If the file already exists the result is null, meaning no override; otherwise the new UI
        // is forced on.
        if (Files.exists(file)) {
          null
        } else {
          logger.info(decodeString(420603630 - 23748, 420603630 - 15938, key.toInt()))
          true
        }
      }

    // Overrides only when a decision exists and differs from the current state, e.g. false while
    // the new UI is on; an equal value changes nothing and leaves the flag false.
    if (newUiValue != null && newUiValue != ExperimentalUI.isNewUI()) {
      NewUiValue.overrideNewUiForOneRemDevSession(newUiValue)
      needsToStoreNewUiInStart = true
    }

    // Runs whether or not an override happened.
    UnattendedHostManager.getInstance().setUnattendedMode(true)
  }

  /**
   * Logs one line, then makes up to three calls to the same resolved method, each with two table
   * strings as arguments.
   */
  private fun setupInitialConfiguration() {
    val key = 29758470736766L
    logger.info(decodeString(-1357623060 - 37655, 1357623060 + 42400, key.toInt()))
    // The first call happens only when all projects should be trusted; the other two always run.
    if (UnattendedHostManager.shouldTrustAllProjects) {
      val trustArguments =
        ReflectionHelper.packArguments(
          decodeString(-1357623060 - 37656, -1357623060 - 25069, key.toInt()),
          decodeString(-1357623060 - 37649, -1357623060 - 38441, key.toInt()),
        )
      val trustMethod = ReflectionHelper.resolveMethod(-3595118390098545569L, key)
      try {
        trustMethod.invoke(null, *trustArguments)
      } catch (e: InvocationTargetException) {
        // Unwraps the reflection exception in the same way as premain, so a failure here aborts
        // start before any option parsing.
        throw e.targetException
      }
    }
    val firstArguments =
      ReflectionHelper.packArguments(
        decodeString(-1357623060 - 37650, 1357623060 + 26117, key.toInt()),
        decodeString(-1357623060 - 37651, -1357623060 - 43884, key.toInt()),
      )
    val firstMethod = ReflectionHelper.resolveMethod(-3595118390098545569L, key)
    try {
      firstMethod.invoke(null, *firstArguments)
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    val secondArguments =
      ReflectionHelper.packArguments(
        decodeString(-1357623060 - 37652, -1357623060 - 32776, key.toInt()),
        decodeString(-1357623060 - 37645, 1357623060 + 20745, key.toInt()),
      )
    val secondMethod = ReflectionHelper.resolveMethod(-3595118390098545569L, key)
    try {
      secondMethod.invoke(null, *secondArguments)
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  /**
   * Returns only the arguments left after the remote-dev options, so the rest of the program never
   * sees -p or -l.
   */
  internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
    val parser = DefaultParser()
    val options = buildCommonRemoteModeCliOptions()
    // With stopAtNonOption set to true, parsing stops at the first token that is not a known
    // option, and that token and all after it come back from line.args. For example, "-p 5990 foo
    // -x" yields foo and -x.
    val line = parser.parse(options, args.toTypedArray(), true)
    return line.args
  }

  /**
   * Order matters: initial settings and the install-path check run before parsing, so a failure in
   * either stops startup before any port is bound.
   */
  internal suspend fun start(
    defaultPort: PortNumber,
    args: List<String>,
    overrideOptionSet: Options? = null,
  ) {
    val key = 41029614903251L
    if (application.isHeadlessEnvironment) {
      // Only in a headless environment is the icon manager activated, with a null argument.
      IconManager.activate(null)
    }

    setupInitialConfiguration()

    CustomInstallPathHelper.checkPath()

    if (needsToStoreNewUiInStart) {
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      }
    }

    val parser = DefaultParser()
    val options = overrideOptionSet ?: buildCommonRemoteModeCliOptions()
    // Strict parsing is used for a caller-supplied option set: it is strict only when
    // overrideOptionSet is non-null, so an unknown option throws. The default set instead stops at
    // the first non-option.
    val line: CommandLine = parser.parse(options, args.toTypedArray(), overrideOptionSet == null)

    val port: PortNumber =
      line
        .getOptionValue(
          'p',
        )?.let {
          // A non-numeric value such as "abc" throws NumberFormatException; without -p the
          // caller's defaultPort is used.
          FixedPort(it.toInt())
        }
        ?: defaultPort

    val inetAddr =
      line
        .getOptionValue(
          'l',
        )?.let {
          // Stays null when -l is absent; otherwise the name is resolved, which can throw for an
          // unknown host.
          InetAddress.getByName(it)
        }

    // Rebuilds the argument list from one fixed leading entry, then adds a flag and value pair for
    // -l and then for -p, in that order, only for options actually given.
    val appArgs =
      mutableListOf(decodeString(-207614880 - 41714, 207614880 + 54129, key.toInt()))
        .apply {
          line
            .getOptionValue(
              'l',
            )?.let { listenAddress ->
              addAll(listOf(decodeString(-207614880 - 41713, -207614880 - 38226, key.toInt()), listenAddress))
            }
          line
            .getOptionValue(
              'p',
            )?.let {
              addAll(listOf(decodeString(-207614880 - 41716, 207614880 + 59345, key.toInt()), it))
            }
        }

    // Hands the rebuilt list to Restarter so that the parsed listen address and port are carried
    // into it.
    Restarter.setMainAppArgs(appArgs)

    val unattendedHostManager = UnattendedHostManager.getInstance()
    // Both values come from the parse above, with the port already falling back to defaultPort.
    unattendedHostManager.initUnattendedMode(inetAddr, port)

    val url = UnattendedHostManager.getInstance().remoteDevDirectLink()!!
    // The link goes both to standard output and to the log, each after its own prefix text.
    println(decodeString(-207614880 - 41715, -207614880 - 54693, key.toInt()) + url)

    logger.info(decodeString(-207614880 - 41718, -207614880 - 42314, key.toInt()) + url)
  }

  /**
   * Shared by stripRemoteDevArguments and the default path of start, so both parse the same two
   * options: "p" and "l", each taking exactly one argument.
   */
  internal fun buildCommonRemoteModeCliOptions(): Options {
    val key = 2686869184849L
    return Options().apply {
      addOption(
        Option
          .builder(
            "p",
          ).apply {
            longOpt(decodeString(-1780323810 - 4660, -1780323810 - -441, key.toInt()))
            desc(decodeString(-1780323810 - 4659, 1780323810 + 26631, key.toInt()))

            // Provide argument additional attributes:
            hasArg()
            // Only the short names are fixed literals; the long name, description and argument
            // name all come from the string table.
            argName(decodeString(-1780323810 - 4666, 1780323810 + 21360, key.toInt()))
          }.build(),
      )
      addOption(
        Option
          .builder(
            "l",
          ).apply {
            longOpt(decodeString(-1780323810 - 4665, -1780323810 - 27040, key.toInt()))
            desc(decodeString(-1780323810 - 4664, -1780323810 - -3911, key.toInt()))

            // Provide argument additional attributes:
            hasArg()
            argName(decodeString(-1780323810 - 4663, -1780323810 - 15273, key.toInt()))
          }.build(),
      )
    }
  }

  /**
   * Fills the 29-slot table from two blobs. The first starts at slot 0 and returns the next free
   * slot, where the second continues.
   */
  private fun unpackStrings(): Array<String?> {
    val unpacked = arrayOfNulls<String>(29)
    val count = unpackChunks("\u000c\u00e2\u000a\u000cg\u00adJ\u00e3;\u00b0g\u00e6\u00b8\u0001Hl\u00f20Rj\u009cn\u00a8\u00fb\u001a\u0012\u00d6\u0004m\u00ce\u0001\u00be\u00ba\u005c@\u00bc|@\u0094\u00c6\u00ad<\u00ae5#\u0016VKp\u0096(m\u00ab*\u00af\u00d66\u00b7Q\u00e6\u0022\u00a7Mp\u0094O\u00fa\u009a-d\u0016\u000c\u007f\u00d1\u00974\u00b2\u00f8d\u00ee\u000c\u0006\u00a2E\u0006\u00c6?\u0090\u0097\u0089\u000eP\u00d9\u0001\u00c83i\u00da\u000f\u009e?!I\u0087\u00dc\u00a6P^H\u00a1\u0017\u0091\u00e6\u00d1\u0006f\u00f1[\u00c9\u00fe\u00aa\u00adP_\u0087\u00c9'\u0087\u00edz=\u00fd\u00fa\u0088a\u00ea<s#\u0083\u00c2\u00c8f\u0017\u00caZU\u0024\u0024\u00bd\u0017\u00f8\u00e7D\u00f8\u00f8h\u0095\u0004.\u0003}\u00d6\u0086N\u000f\u0088\u0003\u00ad\u00bbQ+\u0093\u0092Y\u00bf\u0015O\u0085\u00a1n\u00df\u007f\u0022\u0016\u00ae}*\u009bn%e\u0018\u008a\u00ee8\u00cc\u00e9q_>\u0024c\u00f5\u00e7\u0024s\u0004&\u00e6\u0095w\u001bU\u00abUA\u0085~\u0080v\u00bc\u00cbQ\u00ce\u00c3z\u0099-ojZ\u00b5\u00e4k\u007f\u00cc\u00a0\u0014E\u0004@\u008cY:!S\u00a7\u0095\u00c0\u008eS\u0097h\u00bd\u00a0\u00f8R\u0004\u0013\u00f7\u008a\u00c4i\u00d6\u00cb\u00a0>\u00b9\u008c\u00ef\u00ab\u00f4\u00d7\u00c5\u00b2G\u00ef\u00fb\u0005h\u008d\u0015}\u00b0", '\u0019'.code, 38, unpacked, 0)
    unpackChunks("\u00dd\u00ca\u00f4j\u0001t\u0001S\u0007\u001cI\u00b7.\u00c3L\u00dd\u0010_\u0090\u00a5u\u00c4%\u00b3\u00b7o\u009e\u0087\u0018\u00d1\u00dd\u00f2\u00fc\u000dY\u0001eG\u00dcc\u00b0\u007f\u000f\u0096\u0080<]\u000b\u0001\u009f\u00e0\u0099\u009aGM\u00e0{/\u00cf\u000b\u00c6\u00ec\u0018\u00f7\u0085\u008a\u00aeY\u0007\u0018@\u0001q\u000b\u009c/\u00abS\u00efEJ\u00fcS9\u001a\u001dz\u0003\u00cd\u0010G7\u00f0\u00bb\u000d\u0090\u00b5\u00c0u\u00df\u00c0\u00ca\u00f8}8_\u008c\u00ce3;\u0086\u0001A\u00ce\u007f\u0004\u009e ut\u000e\u00d8\u00b5#\u0000\u00fe/h\u00a0\u001c\u0097\u009f\u009d\u0007Z \u00b9\u00ba\u0090K}\u009dF\u0009\u005c\u00c0\u00d7\u0014\u000cC6\u00ed\u00f8\u00d21\u00ab\u00d77L\u0094\u00ad/F\u00d0\u00cb\u00cdn\u00ef\u0007R:\u00c9[V\u009f#\u0001r", '\u0004'.code, 20, unpacked, count)
    return unpacked
  }

  // Each chunk is followed by a character holding the length of the next chunk
  private fun unpackChunks(
    blob: String,
    firstLength: Int,
    blobKey: Int,
    target: Array<String?>,
    start: Int,
  ): Int {
    // offset starts at -1 so the first increment lands on 0; each later increment skips the length
    // character that follows a chunk.
    var index = start
    var length = firstLength
    var offset = -1
    while (true) {
      offset++
      val chars = blob.substring(offset, offset + length).toCharArray()
      var position = 0
      do {
        // The mask for each character mixes the blob's key with a value chosen by position modulo
        // 7.
        chars[position] = (chars[position].code xor (blobKey xor chunkKey(position))).toChar()
        position++
      } while (position < chars.size)
      // More chunks than free slots would throw ArrayIndexOutOfBoundsException.
      target[index++] = String(chars).intern()
      offset += length
      // Ends when a chunk reaches or passes the end of the blob. For example, with first length 3,
      // chunk 1 is chars 0–2, offset becomes 3, and blob[3] gives the next length, read from
      // offset 4.
      if (offset >= blob.length) {
        return index
      }
      length = blob[offset].code
    }
  }

  /**
   * Gives a repeating 7-value mask by position; positions 5 and 6 share one value through the else
   * branch.
   */
  private fun chunkKey(position: Int): Int =
    when (position % 7) {
      0 -> 113
      1 -> 11
      2 -> 18
      3 -> 113
      4 -> 54
      5 -> 3
      else -> 3
    }

  /**
   * Returns a cached result when present; otherwise it decodes the table entry, interns it and
   * caches it by slot.
   */
  private fun decodeString(index: Int, seed: Int, key: Int): String {
    // Keeps the low 16 bits, but only results 0–28 are valid indexes into the 29-entry tables.
    val slot = (index xor key xor 0x76ad) and 0xffff
    decodedStrings[slot]?.let { return it }
    val chars = encodedStrings[slot]!!.toCharArray()
    // The first stored character's low byte picks a shift that is subtracted from both running
    // keys.
    val shift = charShift(chars[0].code and 0xff)
    val mixed = seed xor key
    var evenKey = (mixed and 0xff) - shift
    // Wraps a negative value back into 0–255. For example, a low byte of 10 with shift 45 gives
    // -35, which becomes 221.
    if (evenKey < 0) {
      evenKey += 256
    }
    // The odd-position key comes from bits 8–15 of seed xor key, and the even-position key from
    // bits 0–7.
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    for (position in chars.indices) {
      if (position % 2 == 0) {
        chars[position] = (chars[position].code xor evenKey).toChar()
        // Rotates the 8-bit key right by 3 and mixes in the character just decoded, so each output
        // depends on every earlier character at the same parity. For example, key 0x01 rotates to
        // 0x20.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
      } else {
        chars[position] = (chars[position].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
      }
    }
    val decoded = String(chars).intern()
    // Unsynchronized, so concurrent first calls may both decode, each storing the same interned
    // result.
    decodedStrings[slot] = decoded
    return decoded
  }

  /**
   * Inputs are always 0–255 because the caller masks with 0xff; 255 and anything else fall to the
   * else branch.
   */
  private fun charShift(value: Int): Int =
    when (value) {
      0 -> 174
      1 -> 223
      2 -> 252
      3 -> 132
      4 -> 45
      5 -> 162
      6 -> 232
      7 -> 228
      8 -> 146
      9 -> 135
      10 -> 160
      11 -> 61
      12 -> 172
      13 -> 66
      14 -> 216
      15 -> 84
      16 -> 43
      17 -> 63
      18 -> 64
      19 -> 157
      20 -> 154
      21 -> 191
      22 -> 150
      23 -> 155
      24 -> 48
      25 -> 96
      26 -> 53
      27 -> 1
      28 -> 41
      29 -> 207
      30 -> 141
      31 -> 105
      32 -> 215
      33 -> 227
      34 -> 234
      35 -> 109
      36 -> 14
      37 -> 82
      38 -> 79
      39 -> 17
      40 -> 100
      41 -> 28
      42 -> 239
      43 -> 27
      44 -> 7
      45 -> 130
      46 -> 9
      47 -> 108
      48 -> 46
      49 -> 29
      50 -> 35
      51 -> 221
      52 -> 235
      53 -> 54
      54 -> 158
      55 -> 206
      56 -> 202
      57 -> 39
      58 -> 198
      59 -> 102
      60 -> 145
      61 -> 156
      62 -> 182
      63 -> 10
      64 -> 186
      65 -> 166
      66 -> 246
      67 -> 117
      68 -> 110
      69 -> 91
      70 -> 211
      71 -> 56
      72 -> 199
      73 -> 175
      74 -> 23
      75 -> 5
      76 -> 147
      77 -> 95
      78 -> 16
      79 -> 81
      80 -> 131
      81 -> 229
      82 -> 142
      83 -> 183
      84 -> 67
      85 -> 190
      86 -> 70
      87 -> 218
      88 -> 107
      89 -> 159
      90 -> 149
      91 -> 143
      92 -> 34
      93 -> 251
      94 -> 201
      95 -> 219
      96 -> 101
      97 -> 76
      98 -> 196
      99 -> 134
      100 -> 58
      101 -> 25
      102 -> 122
      103 -> 212
      104 -> 204
      105 -> 0
      106 -> 50
      107 -> 119
      108 -> 55
      109 -> 169
      110 -> 92
      111 -> 83
      112 -> 75
      113 -> 184
      114 -> 47
      115 -> 170
      116 -> 250
      117 -> 116
      118 -> 49
      119 -> 124
      120 -> 192
      121 -> 165
      122 -> 231
      123 -> 12
      124 -> 128
      125 -> 189
      126 -> 89
      127 -> 205
      128 -> 222
      129 -> 208
      130 -> 249
      131 -> 225
      132 -> 21
      133 -> 19
      134 -> 179
      135 -> 173
      136 -> 68
      137 -> 125
      138 -> 18
      139 -> 65
      140 -> 33
      141 -> 161
      142 -> 148
      143 -> 255
      144 -> 4
      145 -> 73
      146 -> 112
      147 -> 77
      148 -> 2
      149 -> 123
      150 -> 98
      151 -> 164
      152 -> 240
      153 -> 93
      154 -> 44
      155 -> 253
      156 -> 85
      157 -> 11
      158 -> 20
      159 -> 168
      160 -> 72
      161 -> 214
      162 -> 233
      163 -> 220
      164 -> 195
      165 -> 113
      166 -> 126
      167 -> 99
      168 -> 139
      169 -> 26
      170 -> 187
      171 -> 136
      172 -> 236
      173 -> 180
      174 -> 90
      175 -> 30
      176 -> 52
      177 -> 71
      178 -> 87
      179 -> 57
      180 -> 37
      181 -> 22
      182 -> 103
      183 -> 80
      184 -> 217
      185 -> 197
      186 -> 242
      187 -> 36
      188 -> 209
      189 -> 94
      190 -> 137
      191 -> 78
      192 -> 59
      193 -> 203
      194 -> 15
      195 -> 86
      196 -> 193
      197 -> 69
      198 -> 97
      199 -> 8
      200 -> 140
      201 -> 177
      202 -> 248
      203 -> 230
      204 -> 194
      205 -> 60
      206 -> 188
      207 -> 245
      208 -> 178
      209 -> 200
      210 -> 104
      211 -> 51
      212 -> 133
      213 -> 176
      214 -> 254
      215 -> 243
      216 -> 114
      217 -> 62
      218 -> 88
      219 -> 238
      220 -> 151
      221 -> 181
      222 -> 152
      223 -> 244
      224 -> 213
      225 -> 24
      226 -> 6
      227 -> 38
      228 -> 106
      229 -> 118
      230 -> 129
      231 -> 121
      232 -> 185
      233 -> 144
      234 -> 167
      235 -> 74
      236 -> 226
      237 -> 31
      238 -> 115
      239 -> 163
      240 -> 153
      241 -> 42
      242 -> 237
      243 -> 127
      244 -> 224
      245 -> 111
      246 -> 210
      247 -> 32
      248 -> 247
      249 -> 241
      250 -> 138
      251 -> 120
      252 -> 171
      253 -> 13
      254 -> 40
      else -> 3
    }
}
