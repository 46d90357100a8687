/*
 * Starts the IDE as an unattended remote-development host. premain and start run
 * UnattendedStarterUtil setup before the base IdeStarter, and openProjectIfNeeded sends the launch
 * arguments through processExternalCommandLine. That method parses options with Apache Commons
 * CLI, opens the listening connection through UnattendedHostManager, then logs and prints the join
 * links. It then either postpones the welcome frame or opens the given project. Its CliResult
 * decides the next step: a zero exit code calls the onConnectionInitialized hook, and a non-zero
 * one schedules application exit. Option names and messages come from a companion string table
 * that decryptString decodes on first use and caches.
 */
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

  /**
   * When a subclass returns true, start logs a warning built around commandNameFromExtension
   * before the normal startup runs.
   */
  protected open val isLegacy: Boolean
    get() = false


  /**
   * Final, so subclasses cannot make the starter headless; the per-launch headless flag in
   * processExternalCommandLine only chooses between postponing the welcome frame and opening a
   * project.
   */
  final override val isHeadless: Boolean
    get() = false

  companion object {
    /**
     * Static and mutable, so it is shared by every starter instance; it starts as four null slots,
     * and the array reference itself may also be set to null.
     */
    @JvmStatic
    var forwardedPorts: Array<ForwardedPortUiData?>? = arrayOfNulls(4)

    /**
     * Both tables must stay declared above cliPrefix and canonicalCommandName. Companion
     * properties initialize in declaration order, and those two call decryptString during
     * initialization, so moving the tables lower would leave them null at that moment.
     */
    private val encryptedStrings: Array<String?> = unpackEncryptedStrings()
    /**
     * Decode cache with one slot per unpacked entry, 59 in total, filled lazily by decryptString.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(59)

    /**
     * Decoded once during companion initialization, so it relies on both tables above already
     * being populated.
     */
    @JvmField
    val cliPrefix: String = decryptString(-913916147, -913908425, 114766735045258L.toInt())

    @JvmField
    val canonicalCommandName: String = decryptString(-913916146, 913924451, 114766735045258L.toInt())

    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

    /**
     * The one option set used for parsing in processExternalCommandLine, passed to
     * UnattendedStarterUtil.start and used for the help output after a parse error.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
     */
    private const val RENEW_TIMEOUT = 5 * 60 * 1000L

    /**
     * Null passes through unchanged. A relative path resolves against the JVM working directory,
     * so "proj" run from /work becomes /work/proj; ".." segments are kept, not normalized.
     */
    private fun String?.ensureAbsolutePath(): String? {
      if (this == null) {
        return null
      }
      return Paths.get(this).toAbsolutePath().toString()
    }

    // Builds the encoded string table; every chunk after the first one is prefixed by its length
    private fun unpackEncryptedStrings(): Array<String?> {
      // The 59 slots must equal the total chunk count across both packed strings; one extra chunk
      // would throw ArrayIndexOutOfBoundsException at count++.
      val result = arrayOfNulls<String>(59)
      var count = 0
      // Each triple holds packed text, the length of its first chunk, and the XOR key for all of
      // its chunks.
      for ((packed, firstLength, key) in listOf(Triple("#Y\u001ft\u000d5\u00e1\u00c7\u00fc\u00bc\u00d4\u001d\u00f9\u00f6Kr\u0004\u0081&\u00e9%Mv#\u00b7\u00cd\u00e2\u00f6\u009d\u0004\u00f5\u00fb~m\u00de\u00bf\u0082N\u00ee\u001c\u00bf7\u008b\u00fd\u001eh\u0019w\u00ed\u00ee\u0092ye\u0010Xm|\u0001^\u000f`\u00a1\u00eb\u0089\u009f\u00deJ\u007f>\u008e\u000cb<\u008c\u0095\u0001\u00e0\u001d\u0080\u0016\u008fd\u00d3[0m\u00b7{M\u00d8\u0094NR\u00a2\u00d5{\u001f\u000d\u00e4\u008c\u00c6b\u00de&\u0096\u00a3\u007f\u0004\u005c\u00e9X\u0001\u000eqm\u00d9\u0091\u0014>+\u0006- \u0088Wi\u009c\u0024/\u007fg\u00e2;\u0009\u001b\u008e\u0014\u00f4K\u00ef,\u00aeHpu?\u00a7=\u00b1j\u005c;\u00da/\u00ca\u00e2\u00ce\u0006\u00be\u00c6\u00ab\u0093\u008b\u0008\u0008\u0015\u0090\u000d\u00a7Z\u0013\u00af\u0018>}U\u00e3\u005c\u00b1\u0008%\u00c6\u005c\u00f4\u0012\u00b8T\u00ab\u001b\u00cb\u00dd+\u0019\u00fa\u008evh\u009b\u00a7M\u00c8|\u009c7\u00d6&\u00d0\u00cd\u0009\u00ce\u00a03\u0084o\u009c\u00f3\u0003\u001f\u00ee\u0090\u0024\u0087F\u00de\u00f6V?W\u00ac\u00d5\u00bb\u00d3\u00e0\u0002\u00d3\u0096\u00086\u00ceil\u00d6j>7\u000c\u0019s\u008d\u009d6\u00bd\u00d4*8x\u00c6\u005cH\u00b1)]\u0002\u00aa\u0005\u0013\u0018\u0015\u00eeq\u0019g-\u00de\u00ff\u00bc\u00aa\u00b9h\u00c7\u00dd\u00b5s.=\u00af\u00d1\u0090G\u00ccP!\u001b\u009a\u0008\u00e3f\u00d6\u00a8\u009f\u00f7Z\u00d0\u0095\u00d5u9\u00cf\u00e1`*\u00dd]\u00ac\u00d63\u00cdsQ\u0011|\u00dbUh45G0M\u0005r\u0001\u0012\u0001\u007f\u00095\u00f6Y\u00b7x\u009b\u00f9\u00a5'\u00096\u00119Kt\u0004xV\u0017\u000b\u0011 \u00caw\u008ad\u00f2\u000c\u005c]\u00d4\u000cyi\u009fDy_\u008c\u00f6\u0082l&\u00e0\u000b\u00f1Z\u008e\u0022[\u008b\u00cer\u0002\u000d\u00e3\u0001\u001d\u000a W\u00fb\u0083\u0014;b\u000cB\u00b2\u000e=\u00c2H\u008b\u00005U\u0005\u00d4?\u0015,b(\u000b\u0018B\u00ecG\u00a9\u00fa\u0090\u005c\u00c9\u00c8\u009a\u000e\u00c7*\u00f9\u00e8\u005c\u00b5\u0083W\u00be}\u00ddn\u0022\u00033\u00bc\u00de\u00ea\u00ac\u00e5\u0084\u0002\u00fb\u00f0\u0018\u00b4g\u00d3\u000e\u00d3\u00ef\u00ac/\u001f\u009fF\u0082\u001d\u005c\u00d5\u00e6\u00a9\u007f:\u00e9\u00cb\u00a9\u00c1\u00d2\u0094kI!\u00e1E\u0013\u0090\u00c8\u009a\u0095\u00fe@{\u00a5Gh\u0018\u0013\u00bb\u00edP\u00e3\u00e9\u0015\u0014\u00adJ\u00c2\u00c1\u00d50N~.\u000d\u00b1\u005cS+\u00b8=\u000fE]\u00b1>t\u0000\u008f\u0014SI\u00b9 sQ\u00cd\u0004!\u00b6\u00ae>", 4, 53), Triple("n\u00ca\u00ca\u00db\u00fb~T!\u001f\u0011\u0086\u00ac\u00b3\u009f\u0014`\u0024Ma\u00e4\u00c2\u00cf\u00b5k8Z\u0019\u00f5\u0082\u00fe\u00be\u00e7\u000fR8u\u00c3\u00c5\u00d2\u00c0\u0087c(\u0001\u00b7\u0001\u00cc\u0008u\u00bd>=\u001b\u007f\u00a2\u00aa\u0007N`\u00ba\u00c5\u00a5\u0004\u00cf2\u000e\u00bd\u008eGd\u0000\u0017,l\u00c5z\u00e6_\u00dbd\u008d`GB\u0092{\u00e8_\u0003\u0024\u0081\u00b6\u0000s=\u00b6\u0088S\u00d8\u00aa=\u00b4\u00e0\u00e6\u009a\u0087\u00f7\u0008\u00e2F{T\u00ad|\u00d0 \u00cc\u00969K:\u00812\u001d\u00cc\u00da\u008f\u0013s\u009aS\u00d4\u0010er\u00d8\u008f^\u0007\u00b5\u001aN\u00e6\u0093 \u0003\u00c6\u00e7!D\u00db3/\u0008\u001bP\u009b\u00164\u00e6\u0016\u007f\u00b9\u00c5Ar\u001c\u00d3#\u00e8v\u009d=\u00ffK[\u00fe\u00f1\u008eV\u0024\u00a1\u000c\u00a1\u0024a\u00f3\u0094\u0095\u00a9\u00b55\u00b4\u000a\u00b1\u0008\u00b0\u00c4\u0086\u0012\u0011\u0086K\u000c\u0007)\u00b6V\u001f8_|2OJ\u00a6\u00b9a\u00df\u00b7\u00d7x\u00ba\u00f8\u0009\u000f&n2!\u00b0jl~7\u00ff\u00f80\u00fe)\u00f3(\u00da\u0009\u00b2\u00a4\u009fT\u00d5k\u00fd\u001d9\u00f8\u0083\u00e7l\u00bb\u00aa\u00eb\u0097\u008b\u0097\u001doxM\u0096\u00b4:\u00e3j\u00f64\u00c8\u00ce\u009b!N\u00a3\u00b3\u008b\u001b\u0019\u000a\u00ffcH\u0093\u0016e\u00ef\u00f6\u001e\u001c^\u0081P\u00c0\u00b0&9D\u0018\u00d4\u00939\u0009\u000dWk\u00de\u00f0{\u008c`\u000dWt\u00d2\u00e3\u00c8\u0001\u00fa\u0004X\u00dbP\u00ae\u00124\u0013;P\u008f)\u00ab\u00d3T\u00f2N\u00ca\u0097\u00a0\u0087\u00bc\u00b9\u00a8\u001a\u00c0Q\u00e9VdN\u00126&8\u00e0?\u00bc|\u00d4M^\u00d2\u00a05\u00bf\u009d\u0005\u0003\u008e\u0092+\u0082\u00ed\u00eb\u00e9\u0013\u00c33\u0080zW|k\u00cc2\u0013\u0091\u0009\u00c4o\u00e2\u0081\u00ae\u00aa\u0096[\u00e4\u008e\u00e6#\u0089-_\u00d2Eb\u0000)X\u001cH\u00f7\u00c8\u00bb-\u00b2\u0088T\u008az\u00ebqR\u00aeu\u009e/\u0090\u00ba\u0098\u0080x\u00e6A\u00a6D&\u0012\u0087L\u00c6l\u00a2\u007f\u0001\u00a6N\u00a3gLD\u00ec\u00d0\u00a4Y\u00e0\u00eaY\u00b1\u0014\u000f-n\u009a'\u00feB.\u00d4|)\u00ae\u00ab\u00c2\u0097(\u0014YO\u008b\u001c\u009c\u00ec\u001c\u00a6q-\u00081\u00fd\u00d0-T\u00a9\u00f2\u00ea\u0024\u0014n\u00c8m\u00e69\u00a6\u00b5\u00228\u00e4\u00f8\u0008e\u0093Z\u00fc\u00eb`\u00e9v\u0005\u00af2Tn\u00bcFm\u00c6\u00f3'\u0014\u009a\u0004F\u00ff\u00ca\u009f%\u008d\u00ed\u00ae\u00a2\u0096\u007f\u00ec\u00cb\u00e4w\u00d4\u0099k\u00f4\u00a4t\u00b5\u0000E\u00d7\u0017\u0095I\u0089\u00db\u008d_\u0089]\u00ac1\u00dd\u005cD\u00aa\u008e\u00b5\u00b8\u0006\u00b9\u00a2D6[[\u00e8\u00e8#\u00e6\u00e6\u0088\u00e1\u0091\u0003`\u00fa}d\u0017_O{\u00f5\u000afL\u00f2\u0003\u0001v%W\u00e2\u00b6\u008c\u009d\u0096\u00e1_\u00a0j)\u0001?\u000aN\u0008\u00b2_L91+\u00b4J\u0007Uw\u00d1\u00d5<\u00b7\u00a6", 43, 13))) {
        var length = firstLength
        // Index starts at -1 and is incremented before each chunk. The first chunk therefore
        // begins at 0, and each later chunk begins one past its length character. With a first
        // length of 4: chunk at 0..3, index becomes 4, the length is read from character 4, and
        // the next chunk starts at 5.
        var index = -1
        while (true) {
          index++
          val chunk = packed.substring(index, index + length).toCharArray()
          for (i in chunk.indices) {
            // The mask position restarts at 0 for every chunk and cycles through seven values. XOR
            // with the same value is its own inverse, so this step both encodes and decodes.
            chunk[i] = (chunk[i].code xor (key xor chunkMask(i % 7))).toChar()
          }
          result[count++] = String(chunk).intern()
          index += length
          // The last chunk ends exactly at the end of the text, with no length character after it;
          // that is what stops the loop.
          if (index >= packed.length) {
            break
          }
          // The character just past the chunk is not data; its code is the next chunk's length.
          length = packed[index].code
        }
      }
      return result
    }

    /**
     * Called only with i % 7, so positions 0..6 are the only inputs; position 6 takes the else
     * value.
     */
    private fun chunkMask(position: Int): Int = when (position) {
      0 -> 17; 1 -> 72; 2 -> 107; 3 -> 31; 4 -> 16; 5 -> 112
      else -> 121
    }

    /**
     * Maps the low byte of an entry's first character to the shift subtracted from both rolling
     * keys. The caller masks the input to 0..255, so only 255 reaches the else branch, giving 0.
     */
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
      // Only the low 16 bits of the combined numbers pick the entry; the result must fall in
      // 0..58, or the lookups below throw ArrayIndexOutOfBoundsException.
      val index = (first xor seed xor 0xffffcdbe.toInt()) and 0xffff
      // Returns the cached result on a hit, so each entry is decoded at most once per run.
      decryptedStrings[index]?.let { return it }
      // The selected slot must have been filled by unpackEncryptedStrings; !! throws if it is
      // null.
      val chars = encryptedStrings[index]!!.toCharArray()
      val shift = stringKeyShift(chars[0].code and 0xff)
      // Bits 0–7 of the mixed value seed the even-position key and bits 8–15 the odd-position key.
      val mixed = second xor seed
      // Subtracting the shift can go negative, so 256 is added to wrap back into 0..255: a low
      // byte of 10 with a shift of 17 gives -7, then 249.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        // Even and odd positions each keep their own key. After each character, its key is rotated
        // right by 3 within 8 bits and XORed with the just-decoded character, so every output
        // depends on all earlier characters of the same parity and decoding must run front to
        // back.
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and cached so repeat calls return the same String instance.
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }

  /**
   * Used when the command line gives no 'p' option; subclasses may override it.
   */
  open val defaultPort: PortNumber
    get() = RemoteDefaults.defaultPort

  /**
   * Utility setup runs before the base premain, so it is in place when platform startup begins.
   */
  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  override suspend fun start(args: List<String>) {
    if (isLegacy) {
      // The Long literal is cut to its low 32 bits by toInt; both decode calls share this seed.
      val key = 36384699207321L.toInt()
      logger.warn(decryptString(-2031254746, -2031250254, key) + commandNameFromExtension +
                  decryptString(-2031254747, -2031227508, key))
    }
    // Receives the same option set that processExternalCommandLine later parses with, before the
    // base start continues.
    UnattendedStarterUtil.start(defaultPort, args, cliOptions)
    super.start(args)
  }

  /**
   * Signals frame creation, records the start event, runs the launch command line, then either
   * calls the connection hook on success or schedules exit on failure.
   */
  override suspend fun openProjectIfNeeded(args: List<String>, app: Application, cs: CoroutineScope, publisher: AppLifecycleListener) {
    // appFrameCreated runs inside a telemetry span named by a decoded entry, so its duration is
    // recorded.
    span(decryptString(1131590704, -1131587795, 27297680554378L.toInt())) {
      publisher.appFrameCreated(args)
    }

    // Fire-and-forget in the given scope; nothing below waits for the usage event.
    cs.launch {
      LifecycleUsageTriggerCollector.onIdeStart()
    }

    // No current directory is passed, so relative project paths resolve against the process
    // working directory through ensureAbsolutePath.
    val cliResult = processExternalCommandLine(args, null)
    // The manager must report a direct link; !! throws NullPointerException if it is null.
    val tcpLink = UnattendedHostManager.getInstance().remoteDevDirectLink()!!
    if (cliResult.exitCode() == 0) {
      onConnectionInitialized(application.lifetime, tcpLink)
    }

    // For failures this carries the help text or the full exception text, so it goes to both the
    // log and stdout.
    val message = cliResult.message()
    if (message != null) {
      logger.info(message)
      println(message)
    }

    // Exit runs later on the event thread with force and exitConfirmed set and restart cleared, so
    // no confirmation is asked.
    if (cliResult.exitCode() != 0) {
      application.invokeLater({
                                application.exit(true, true, false)
                              })
    }

  }


  /**
   * Returning true lets the platform hand external command lines to processExternalCommandLine.
   */
  override fun canProcessExternalCommandLine(): Boolean {
    return true
  }

  /**
   * Returns a help error for bad options, CliResult(3, text) when connection setup, the reflective
   * check or project opening throws, and CliResult.OK otherwise. Positional argument 0 is skipped;
   * 1 is the project path and 2 the project link.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    // Writes the combined message and stack trace to stderr between two decoded banner lines, logs
    // the throwable by kind, and returns exit code 3 with the same text.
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
    // A ParseException returns a help error before any manager state is touched.
    val cli = try {
      parser.parse(cliOptions, args.toTypedArray())
    }
    catch (e: ParseException) {
      return printHelpAndExitWithError(decryptString(-1245205964, 1245210194, key), cliOptions)
    }

    // The presence of this option alone also ends in the help result, whatever else was given.
    if (cli.hasOption(decryptString(-1245205963, 1245195239, key))) {
      return printHelpAndExitWithError(decryptString(-1245205958, 1245208173, key), cliOptions)
    }

    logger.info(decryptString(-1245205957, 1245185998, key))

    val manager = UnattendedHostManager.getInstance()
    // Absent 'p' falls back to defaultPort; a non-numeric value throws NumberFormatException from
    // toInt, outside every catch here.
    val port: PortNumber = cli.getOptionValue('p')?.let { FixedPort(it.toInt()) } ?: defaultPort
    // Absent 'l' leaves listenOn null for initUnattendedMode; a given value may be a host name or
    // a literal address.
    val listenOn = cli.getOptionValue('l')?.let { InetAddress.getByName(it) }
    // Collects non-fatal notes from host, user and port detection; prettyPrintLinks receives them
    // with the links.
    val errors = arrayListOf<String>()
    val sshLinkHost = getSshLinkHost(cli)
    sshLinkHost.error?.let { errors.add(it) }
    val sshLinkUser = getSshLinkUser(cli)
    sshLinkUser.error?.let { errors.add(it) }

    // If the option is absent, the message is logged at trace level, added to errors, and the port
    // defaults to 22. If present, the else branch reads a value again under its own decoded option
    // name and asserts it non-null with !!.
    val sshPortOption = cli.getOptionValue(decryptString(-1245205960, -1245208816, key))?.let { Integer.parseInt(it) }
    val sshPort: Int
    if (sshPortOption == null) {
      val message = decryptString(-1245205959, 1245210429, key)
      logger.trace(message)
      errors.add(message)
      sshPort = 22
    }
    else {
      sshPort = cli.getOptionValue(decryptString(-1245205954, 1245200245, key))?.let { Integer.parseInt(it) }!!
    }

    // Headless when the flag is set or at most one positional argument exists: [cmd] is headless,
    // while [cmd, /p] is not unless the flag is given.
    val headless = cli.hasOption(decryptString(-1245205953, -1245215162, key)) || cli.args.size <= 1

    // error() throws IllegalStateException when more than three positional arguments are given; no
    // catch in this method covers it.
    if (cli.args.size > 3) {
      error(decryptString(-1245205956, -1245188477, key))
    }

    val projectPath = cli.args.getOrNull(1).ensureAbsolutePath()
    val projectLink = cli.args.getOrNull(2).ensureAbsolutePath()
    // A failure to open the listener becomes exit code 3 through reportStartupException.
    val connection = try {
      manager.initUnattendedMode(listenOn, port)
    }
    catch (e: Throwable) {
      return reportStartupException(e)
    }
    // The PID goes to stdout as well as the log.
    val selfPID = java.lang.ProcessHandle.current().pid()
    println(decryptString(-1245205981, -1245195598, key) + selfPID)
    logger.info(decryptString(-1245205984, -1245206657, key) + selfPID)
    logger.info(decryptString(-1245205983, 1245209308, key) + connection.address.second)
    // A fixed placeholder is logged here in place of a value.
    logger.info(decryptString(-1245205978, -1245187140, key) + "<hidden>")
    val tcpLink = manager.remoteDevDirectLink()!!
    logger.info(decryptString(-1245205977, 1245206283, key) + tcpLink)
    val homeDir = PathManager.getHomePath()
    logger.info(decryptString(-1245205979, -1245203394, key) + homeDir)
    // Without a project only the TCP link is printed; no HTTP or gateway links are built or
    // stored.
    if (projectPath == null) {
      logger.info(decryptString(-1245205975, 1245192413, key))
      prettyPrintLinks(tcpLink, null, null, errors)
    }
    else {
      logger.info(decryptString(-1245205974, 1245204798, key) + projectPath)
      // Home path, project path and SSH host, port and user form one parameter set that feeds both
      // the HTTP and the gateway URL.
      val connectionDetails = SshLinkConnectionDetails(homeDir, projectPath, sshLinkHost.value, sshPort, sshLinkUser.value)
      val httpLink = RemoteDevProtocolUtil.createHttpUrl(connectionDetails.toParams())
      logger.info(decryptString(-1245205973, -1245192132, key) + httpLink)
      val gatewayLink = RemoteDevProtocolUtil.createGatewayUrl(connectionDetails.toParams())
      logger.info(decryptString(-1245205976, 1245215239, key) + gatewayLink)
      // Both links are saved in LinkRegistry before being printed.
      LinkRegistry.instance.storage().saveGatewayAppLink(httpLink, gatewayLink)
      prettyPrintLinks(tcpLink, httpLink, gatewayLink, errors)
    }
    // Any Throwable from the reflective check, the dialog or project opening becomes exit code 3.
    try {
      val arguments = ReflectionHelper.packArguments(decryptString(-1245205970, 1245209960, key))
      // The two numbers identify the target to ReflectionHelper; it is called as a static method
      // with the packed arguments.
      val method = ReflectionHelper.resolveMethod(7255293126988604588L, 64271135827852L)
      val flagValue = try {
        method.invoke(null, *arguments) as String?
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
      // Only an explicit true opens the dialog; null or false skip it.
      if (UnattendedHostManager.toBooleanWithNumerics(flagValue) == true) {
        // invokeAndWait blocks this coroutine until the one-button modal dialog is dismissed on
        // the event thread.
        application.invokeAndWait {
          val dialogKey = 65005622158760L.toInt()
          val messagesService = MessagesService.getInstance()
          messagesService.showMessageDialog(
            null,
            message = decryptString(-1292130272, -1292118718, dialogKey),
            title = decryptString(-1292130271, -1292130356, dialogKey),
            options = arrayOf(decryptString(-1292130269, -1292140271, dialogKey)),
            icon = null,
            doNotAskOption = null,
          )
        }
      }
      // Either way, no project is opened in this branch; showing the welcome frame is postponed on
      // the event thread.
      if (headless || projectPath == null) {
        application.invokeLater({
                                  LuxHostService.getInstance().postponeWelcomeFrameShowing()
                                })
      }
      else {
        // Status renewal starts before the project opens.
        UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()
        val project = manager.openProject(projectPath)
        // Stores the absolute project link on the project, or null when none was given.
        project.putUserData(UnattendedHostManager.UNATTENDED_HOST_PROJECT_LINK_KEY, projectLink)
        logger.info(decryptString(-1245205969, -1245196008, key) + projectPath +
                    decryptString(-1245205972, 1245191800, key) + project.basePath)
      }
    }
    catch (e: Throwable) {
      return reportStartupException(e)
    }
    return CliResult.OK
  }

  /**
   * An explicit option wins and carries no error. Otherwise the host is detected, and a successful
   * detection still records an informational message naming the detected value. A failed detection
   * leaves the error null and falls back to a decoded default value. IllegalStateException is
   * logged as a warning, and any other Throwable as an error.
   */
  private fun getSshLinkHost(commandLine: CommandLine): OptionWithError {
    val key = 51171047510730L.toInt()
    var optionValue = commandLine.getOptionValue(decryptString(-807149738, 807142764, key))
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

  /**
   * Same flow as getSshLinkHost, with getUserName for detection and its own decoded option name,
   * messages and fallback.
   */
  private fun getSshLinkUser(commandLine: CommandLine): OptionWithError {
    val key = 17929029089989L.toInt()
    var optionValue = commandLine.getOptionValue(decryptString(-1835583661, 1835574924, key))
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

  /**
   * ProcessCanceledException is matched first. The platform's ProcessCanceledException is also a
   * ControlFlowException, so swapping the branches would send it to the second message. Only the
   * last branch logs the throwable itself.
   */
  private fun logStartupException(t: Throwable) {
    val key = 132308093814929L.toInt()
    when (t) {
      is ProcessCanceledException -> logger.error(decryptString(-1626274559, -1626269783, key))
      is ControlFlowException -> logger.error(decryptString(-1626274560, -1626274184, key))
      else -> logger.error(decryptString(-1626274529, -1626246591, key), t)
    }
  }

  /**
   * Called by openProjectIfNeeded only when the launch command line returned exit code 0, with the
   * application lifetime and the direct TCP link.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) {
    // Does nothing by default; subclasses may react to the initialized connection
  }
}
