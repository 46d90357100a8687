/*
 * Opens an IDE dialog named by a command-line request. The invoke operator compares the requested
 * name with strings returned by the companion's decryptString. On a match it opens the plugin
 * manager or the full settings dialog for the default project, or it passes an action id to the
 * ShowDialogStarter. A null or unmatched name shows an error dialog and returns exit code 1. The
 * companion's init block fills encryptedStrings when the companion is first used, and
 * decryptString decodes each entry on demand and caches it.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application

internal class ShowDialogStarterProcessExternalCommandLine2(
  private val requestedDialog: String?,
  private val dialogStarter: ShowDialogStarter,
) {
    /**
     * Each matching branch returns CliResult.OK only after its dialog call returns, so reaching
     * the code after the when means no name matched.
     */
    suspend operator fun invoke(): CliResult {
        // Every decryptString call receives this value as its mask, and the mask feeds both the
        // table index and the per-character seed.
        val stringKey = 49762030192190L.toInt()
        // The when tests equality against each decoded string, so a null requestedDialog matches
        // no branch and falls through to the error path.
        when (requestedDialog) {
            decryptString(-539129677, 539107928, stringKey) -> {
                // serviceAsync suspends until the ProjectManager service is available, and the
                // default project gives the settings call a project without needing an open one.
                val project = application.serviceAsync<ProjectManager>().defaultProject
                val configurable = PluginManagerConfigurable()
                try {
                    ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
                } finally {
                    // Because this runs in finally, the configurable's UI resources are released
                    // even when editConfigurable throws.
                    configurable.disposeUIResources()
                }
                return CliResult.OK
            }
            decryptString(-539129680, 539109325, stringKey) -> {
                // The action-based branches pass the starter a second decoded entry as the action
                // id, so the name being compared and the id being passed are separate table
                // entries.
                dialogStarter.invokeAction(decryptString(-539129675, -539110151, stringKey))
                return CliResult.OK
            }
            decryptString(-539129678, -539114536, stringKey) -> {
                val project = application.serviceAsync<ProjectManager>().defaultProject
                // The returned groups are spread into the vararg of showSettingsDialog, so all of
                // them appear in one dialog.
                val configurableGroups = ShowSettingsUtilImpl.getConfigurableGroups(project, true)
                ShowSettingsUtil.getInstance().showSettingsDialog(project, *configurableGroups)
                return CliResult.OK
            }
            decryptString(-539129679, 539113662, stringKey) -> {
                dialogStarter.invokeAction(decryptString(-539129670, -539120632, stringKey))
                return CliResult.OK
            }
            decryptString(-539129674, -539113390, stringKey) -> {
                dialogStarter.invokeAction(decryptString(-539129669, -539108196, stringKey))
                return CliResult.OK
            }
        }
        // When requestedDialog is null, a decoded fallback string takes its place, so the message
        // argument is never null.
        val message = CodeWithMeUnattendedHostBundle.message(decryptString(-539129672, 539125096, stringKey), requestedDialog ?: decryptString(-539129671, -539128052, stringKey))
        Messages.showErrorDialog(message, CommonBundle.message(decryptString(-539129666, 539117210, stringKey)))
        // The non-zero exit code and the same message text let the command-line caller see the
        // failure apart from the dialog.
        return CliResult(1, message)
    }

  companion object {
    /**
     * The init block fills this with 15 table entries, indexed by the value that decryptString
     * derives from its position and mask.
     */
    private val encryptedStrings: Array<String?>
    /**
     * This is a per-index cache of decoded results; entries start null and are filled on first
     * request.
     */
    private val decryptedStrings: Array<String?>

    // Unpacks two length-prefixed string tables, each char xor-ed with a table key and a 7-step salt.
    init {
      // The two tables together must yield at most 15 entries, or the write at count goes out of
      // bounds.
      val strings = arrayOfNulls<String>(15)
      var count = 0
      var rawValues = "\u00ba\u0096P\u0005\u0081\u00c0\u0081Z\u0007\u0003F\u0005\u0024\u000a\u0095\u00e4\u0005\u00ee\u00a4\u0091\u00a5\u00dc\u0007A\u0099\u00f9F\u00bb\u0014l\u0006\u001c\u00ed@q\u00a2!\u0001\u00f4\u0001\u00d9\u0009lY\u00b5Sme9e\u00fc\u000f\u00bb\u007fW\u0083P\u00cd\u00f1\u00d7\u00c4\u00d8i\u001cE9\u00b3\u000d\u0084fz:E\u0024\u00e9\u00a6\u00c2\u00ad\u00a7\u0087\u00f1\u000e\u0007\u0022\u0007\u0006\u00da\u00b2e:\u0004\u0099'B\u00c46\u0006\u0003#\u00da\u00c3\u00a4\u0011\u000b\u00902\u00f2\u0004\u00d9\u00bb\u0005|6\u00b2\u00e2"
      var rawLength = rawValues.length
      var segmentLength = 8
      var xorKey = 127
      // Offset starts at -1 because the loop increments it before each substring. For later
      // entries, the same increment steps over the length-prefix character.
      var offset = -1
      var secondTable = false
      while (true) {
        ++offset
        // For example, offset -1 becomes 0 and the loop reads chars 0..7. Offset then becomes 8,
        // the char at 8 gives the next length, and the increment moves to 9, where that entry
        // starts.
        val chars = rawValues.substring(offset, offset + segmentLength).toCharArray()
        var i = 0
        do {
          // The salt cycles with period 7 over the character position and restarts at 0 for each
          // entry.
          val salt = when (i % 7) {
            0 -> 79
            1 -> 84
            2 -> 23
            3 -> 112
            4 -> 106
            5 -> 106
            else -> 79
          }
          // Xor is its own inverse, so the same key-and-salt pair both encodes and decodes.
          chars[i] = (chars[i].code xor (xorKey xor salt)).toChar()
          ++i
        } while (i < chars.size)
        strings[count++] = String(chars).intern()
        offset += segmentLength
        // If characters remain, the char at offset holds the next entry's length; otherwise the
        // current table is finished.
        if (offset < rawLength) {
          segmentLength = rawValues[offset].code
          continue
        }
        if (secondTable) {
          break
        }
        // Switching to the second table resets the text, the length, the fixed first length (2),
        // the key (55) and the offset, then reuses the same loop; after this table, the loop
        // breaks.
        rawValues = "\u00c0\u00b6\u0001i"
        rawLength = rawValues.length
        segmentLength = 2
        xorKey = 55
        offset = -1
        secondTable = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(15)
    }

    private fun rethrowIllegalState(e: IllegalStateException): IllegalStateException {
      return e
    }

    /**
     * Returns the entry at the index derived from position and mask, decoding it on first request.
     * Size and mask seed the per-character keys, so each caller must pass the exact triple that
     * belongs to its entry.
     */
    private fun decryptString(position: Int, size: Int, mask: Int): String {
      // The index keeps the low 16 bits of the xor and must fall in 0..14, or the array access
      // throws.
      val l = (position xor mask xor 0xffff8e8c.toInt()) and 0xffff
      if (decryptedStrings[l] == null) {
        val cs = encryptedStrings[l]!!.toCharArray()
        // The low byte of the still-encoded first character selects a shift from a fixed map; a
        // value of 255 takes the else branch.
        val shift = when (cs[0].code and 0xff) {
          0 -> 45
          1 -> 127
          2 -> 225
          3 -> 8
          4 -> 146
          5 -> 246
          6 -> 213
          7 -> 130
          8 -> 198
          9 -> 252
          10 -> 60
          11 -> 68
          12 -> 161
          13 -> 63
          14 -> 172
          15 -> 7
          16 -> 1
          17 -> 11
          18 -> 174
          19 -> 242
          20 -> 249
          21 -> 91
          22 -> 114
          23 -> 82
          24 -> 192
          25 -> 131
          26 -> 220
          27 -> 228
          28 -> 212
          29 -> 159
          30 -> 194
          31 -> 5
          32 -> 207
          33 -> 144
          34 -> 137
          35 -> 9
          36 -> 185
          37 -> 113
          38 -> 245
          39 -> 188
          40 -> 183
          41 -> 150
          42 -> 134
          43 -> 136
          44 -> 43
          45 -> 28
          46 -> 151
          47 -> 230
          48 -> 102
          49 -> 179
          50 -> 99
          51 -> 35
          52 -> 209
          53 -> 29
          54 -> 17
          55 -> 3
          56 -> 104
          57 -> 90
          58 -> 2
          59 -> 218
          60 -> 158
          61 -> 65
          62 -> 57
          63 -> 229
          64 -> 115
          65 -> 196
          66 -> 26
          67 -> 81
          68 -> 69
          69 -> 85
          70 -> 226
          71 -> 141
          72 -> 95
          73 -> 132
          74 -> 201
          75 -> 231
          76 -> 221
          77 -> 109
          78 -> 155
          79 -> 133
          80 -> 232
          81 -> 240
          82 -> 121
          83 -> 30
          84 -> 214
          85 -> 111
          86 -> 89
          87 -> 233
          88 -> 191
          89 -> 80
          90 -> 125
          91 -> 216
          92 -> 184
          93 -> 162
          94 -> 199
          95 -> 187
          96 -> 0
          97 -> 222
          98 -> 37
          99 -> 97
          100 -> 200
          101 -> 36
          102 -> 84
          103 -> 22
          104 -> 44
          105 -> 93
          106 -> 79
          107 -> 193
          108 -> 178
          109 -> 46
          110 -> 53
          111 -> 20
          112 -> 164
          113 -> 124
          114 -> 24
          115 -> 206
          116 -> 61
          117 -> 175
          118 -> 34
          119 -> 147
          120 -> 248
          121 -> 42
          122 -> 54
          123 -> 25
          124 -> 173
          125 -> 156
          126 -> 251
          127 -> 236
          128 -> 181
          129 -> 119
          130 -> 128
          131 -> 244
          132 -> 59
          133 -> 182
          134 -> 50
          135 -> 23
          136 -> 105
          137 -> 118
          138 -> 237
          139 -> 110
          140 -> 247
          141 -> 143
          142 -> 112
          143 -> 186
          144 -> 47
          145 -> 169
          146 -> 64
          147 -> 163
          148 -> 145
          149 -> 157
          150 -> 165
          151 -> 21
          152 -> 138
          153 -> 39
          154 -> 135
          155 -> 31
          156 -> 253
          157 -> 108
          158 -> 215
          159 -> 167
          160 -> 208
          161 -> 154
          162 -> 75
          163 -> 38
          164 -> 152
          165 -> 210
          166 -> 241
          167 -> 100
          168 -> 86
          169 -> 149
          170 -> 170
          171 -> 78
          172 -> 148
          173 -> 202
          174 -> 12
          175 -> 70
          176 -> 32
          177 -> 116
          178 -> 101
          179 -> 6
          180 -> 177
          181 -> 239
          182 -> 15
          183 -> 195
          184 -> 197
          185 -> 129
          186 -> 120
          187 -> 103
          188 -> 83
          189 -> 254
          190 -> 106
          191 -> 98
          192 -> 189
          193 -> 168
          194 -> 74
          195 -> 142
          196 -> 49
          197 -> 140
          198 -> 160
          199 -> 56
          200 -> 71
          201 -> 48
          202 -> 123
          203 -> 234
          204 -> 73
          205 -> 107
          206 -> 67
          207 -> 27
          208 -> 171
          209 -> 41
          210 -> 96
          211 -> 117
          212 -> 94
          213 -> 243
          214 -> 55
          215 -> 77
          216 -> 203
          217 -> 76
          218 -> 10
          219 -> 40
          220 -> 139
          221 -> 235
          222 -> 52
          223 -> 250
          224 -> 19
          225 -> 58
          226 -> 223
          227 -> 211
          228 -> 176
          229 -> 219
          230 -> 92
          231 -> 72
          232 -> 88
          233 -> 4
          234 -> 153
          235 -> 87
          236 -> 238
          237 -> 14
          238 -> 33
          239 -> 66
          240 -> 205
          241 -> 16
          242 -> 227
          243 -> 18
          244 -> 190
          245 -> 51
          246 -> 204
          247 -> 255
          248 -> 217
          249 -> 224
          250 -> 180
          251 -> 122
          252 -> 166
          253 -> 126
          254 -> 62
          else -> 13
        }
        // The seed's low byte starts the even-position key and its second byte starts the
        // odd-position key, each reduced by the shift.
        val seed = size xor mask
        var i3 = (seed and 0xff) - shift
        // A negative result wraps into 0..255; for example, a low byte of 10 with shift 45 gives
        // -35, which becomes 221.
        if (i3 < 0) {
          i3 += 256
        }
        var i4 = ((seed and 0xffff) ushr 8) - shift
        if (i4 < 0) {
          i4 += 256
        }
        var i5 = 0
        while (i5 < cs.size) {
          // Even and odd positions use separate key streams, so each interleaved half decodes
          // independently of the other.
          when (i5 % 2) {
            0 -> {
              cs[i5] = (cs[i5].code xor i3).toChar()
              // The key is rotated right by 3 within 8 bits and mixed with the decoded char, so
              // each key depends on the previous output of the same parity; for example, a key of
              // 1 becomes 32 before the xor.
              i3 = (((i3 ushr 3) or (i3 shl 5)) xor cs[i5].code) and 0xff
            }

            else -> {
              cs[i5] = (cs[i5].code xor i4).toChar()
              i4 = (((i4 ushr 3) or (i4 shl 5)) xor cs[i5].code) and 0xff
            }
          }
          
          ++i5
        }
        // The decoded text is interned and cached, so later calls with the same index skip
        // decoding and return the same instance.
        decryptedStrings[l] = String(cs).intern()
      }
      return decryptedStrings[l]!!
    }
  }
}
