/*
 * Keeps the port forwarding tab's row lists in step with port events reported for client sessions.
 * Each listener callback first drops ports that ForwardedPortUtil classes as non-user TCP ports.
 * It then finds the matching row in the tab-state list chosen by the port's configuration kind,
 * and either adds or removes a row or pushes the new value into that row's properties. Log
 * messages are stored packed in the companion, unpacked into a table when the class loads, then
 * decoded on first use and cached per slot.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import javax.swing.Icon

/**
 * The lifetime is handed to every row built in portAdded. The state supplies the three row lists
 * and the isSaving flag.
 */
internal class PortForwardingTabStateUpdater(
    private val lifetime: Lifetime,
    private val state: PortForwardingTabState,
) : PerClientPortListener {

    /**
     * Declaration order matters here: blobKeys and substitution must be set before encodedStrings
     * runs unpackBlob, and decodedStrings before any decodeString call.
     */
    companion object {
        // Per-position XOR keys used when unpacking the packed string blobs
        private val blobKeys = intArrayOf(119, 73, 15, 94, 42, 121, 77)

        // Substitution table selecting the initial keys for decoding a string
        private val substitution = intArrayOf(
            222, 123, 161, 80, 29, 28, 107, 221, 163, 48,
            253, 128, 89, 192, 100, 16, 213, 134, 147, 81,
            226, 173, 141, 38, 31, 124, 224, 13, 179, 149,
            66, 47, 20, 229, 95, 184, 97, 119, 33, 17,
            93, 205, 25, 159, 117, 114, 32, 18, 82, 223,
            73, 230, 91, 53, 74, 58, 143, 196, 96, 1,
            167, 216, 55, 71, 243, 155, 242, 108, 191, 9,
            238, 85, 217, 208, 133, 8, 136, 153, 94, 220,
            137, 87, 7, 234, 231, 255, 45, 41, 244, 118,
            162, 247, 210, 250, 218, 111, 241, 125, 170, 237,
            26, 206, 177, 194, 37, 57, 126, 101, 106, 115,
            105, 251, 183, 103, 86, 104, 197, 148, 188, 186,
            145, 189, 39, 157, 113, 61, 76, 90, 172, 225,
            44, 112, 51, 75, 88, 15, 49, 65, 185, 198,
            138, 140, 204, 92, 12, 24, 235, 27, 78, 245,
            207, 42, 36, 99, 169, 166, 132, 22, 120, 122,
            150, 151, 5, 252, 248, 180, 63, 4, 154, 146,
            77, 175, 178, 144, 62, 102, 3, 60, 233, 209,
            176, 70, 130, 84, 54, 193, 195, 199, 160, 72,
            35, 56, 158, 215, 6, 43, 79, 239, 174, 10,
            168, 50, 254, 219, 211, 232, 98, 135, 187, 246,
            212, 2, 182, 64, 202, 165, 227, 0, 142, 240,
            46, 190, 201, 171, 129, 11, 214, 156, 236, 164,
            200, 249, 110, 69, 67, 203, 68, 127, 34, 59,
            139, 181, 19, 121, 152, 83, 21, 23, 116, 52,
            40, 14, 131, 228, 30, 109,
        )

        /**
         * Both blobs fill the same 13-slot table. The first writes from slot 0 and returns the
         * next free slot, and the second continues from there.
         */
        private val encodedStrings: Array<String?> = arrayOfNulls<String>(13).also { strings ->
            val next = unpackBlob("<!\u0002L\u001d\u00ad\u00b4\u00e9\u0001\u000b\u0001n\u0001A\u0001\u00a4\u0001\u00ff\u001ev\u00d4\u009f\u008eKAx\u005c\u00b2\u00e4\u00e8dv\u00d2\u0004\u001b\u00d7\u009a#\u0086:\u0007\u0006\u0013>\u00f3\u00f5\u000ef|,`Y\u0000o\u0012\u0014\u00c3\u0084L\u00d9\u00a3tN\u00eb6p\u0002\u0007\u000f\u00ca\u0081\u00a4\u0092V\u000e\u001ew1\u0024g\u00d3\u0015\u00a3w*9\u0004\u00d4~\u000b\u00fd\u0011g\u009f", 8, 76, strings, 0)
            unpackBlob("\u00d5\u0088\u00ebU\u00044\u001d\u0000\u00d3\u00b6\u0082\u00c9\u007f\u0001\u0022\u000b&\u001cr\u00b4\u0096\u000b\u00ec\u00de\u009a46\u000b\u00f2\u0099\u00b6\u00a3i\u00c8\u00c5\u00a6\u00f8o\u00d8\u0001\u00bd", 13, 13, strings, next)
        }

        /**
         * This cache runs parallel to encodedStrings. A slot stays null until its first decode.
         */
        private val decodedStrings = arrayOfNulls<String>(13)

        private val logger = logger<Companion>()

        // A blob holds length-prefixed segments; the first segment's length is passed in separately
        private fun unpackBlob(blob: String, firstLength: Int, key: Int, strings: Array<String?>, start: Int): Int {
            // count is the next slot to write. Each segment is XORed char by char with key xor
            // blobKeys[j % 7], and j restarts at 0 for every segment. The char after a segment
            // holds the length of the next one; for example, firstLength 8 makes chars 0 to 7 one
            // slot and char 8 the next length. The loop ends once offset reaches the end of the
            // blob.
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                // If a stored length runs past the end of the blob, substring throws here.
                val chars = blob.substring(offset, offset + length).toCharArray()
                for (j in chars.indices) {
                    chars[j] = (chars[j].code xor (key xor blobKeys[j % 7])).toChar()
                }
                strings[count++] = String(chars).intern()
                offset += length
                if (offset >= blob.length) return count
                length = blob[offset].code
                offset++
            }
        }

        /**
         * The slot is index xor seed xor a fixed constant, cut to 16 bits. It must land in 0 to
         * 12, or the array access throws.
         */
        private fun decodeString(index: Int, mask: Int, seed: Int): String {
            val slot = (index xor seed xor 0xffff95b5.toInt()) and 0xffff
            // Later calls for the same slot return the cached interned string without decoding
            // again.
            decodedStrings[slot]?.let { return it }
            val chars = encodedStrings[slot]!!.toCharArray()
            // The first char's low byte picks a shift from the substitution table. The low and
            // second bytes of mask xor seed, each minus that shift, give the starting keys. For
            // example, a byte of 10 with a shift of 30 gives -20, which wraps to 236.
            val shift = substitution[chars[0].code and 0xff]
            val keys = mask xor seed
            var evenKey = (keys and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((keys and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            // Even and odd positions keep separate running keys. After each char, its key is
            // rotated right by 3 within 8 bits and XORed with the decoded char, so every output
            // depends on earlier decoded chars of the same parity.
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            decodedStrings[slot] = decoded
            return decoded
        }
    }

    /**
     * Adds are ignored while the state is saving. A port that already has a row is skipped, so
     * repeated add events never create duplicate rows.
     */
    override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) return
        if (state.isSaving) return
        findForwardedPortUiDataForPort(port)?.let { return /* Already present in the list */ }
        state.addForwardedPort(ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port))
    }

    /**
     * A removal with no matching row is only logged, and the lists stay unchanged.
     */
    override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) return
        val uiData = findForwardedPortUiDataForPort(port)
        if (uiData == null) {
            // The three arguments are constant integer expressions, and decodeString folds them
            // into a slot number.
            logger.info(decodeString(-1011991470 - -2151, 1011991470 - 9980, 69596662059274L.toInt()))
            return
        }
        state.removeForwardedPort(uiData)
    }

    /**
     * A null name is shown as an empty string, and so is a null description below.
     */
    override fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) return
        val uiData = findForwardedPortUiDataForPort(port) ?: return
        uiData.nameProperty.set(newName ?: "")
    }

    override fun descriptionChanged(
        session: ClientAppSession,
        port: ForwardedPort,
        oldDescription: String?,
        newDescription: String?,
    ) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) return
        val uiData = findForwardedPortUiDataForPort(port) ?: return
        uiData.descriptionProperty.set(newDescription ?: "")
    }

    override fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
        // A null new icon leaves the current icon in place instead of clearing it.
        if (ForwardedPortUtil.isNonUserTcpPort(port) || newIcon == null) return
        val uiData = findForwardedPortUiDataForPort(port) ?: return
        uiData.statusProperty.icon.set(newIcon)
    }

    override fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) return
        val uiData = findForwardedPortUiDataForPort(port) ?: return
        // The tooltip is passed through as it is, so null clears it.
        uiData.tooltipProperty.set(newTooltip)
    }

    /**
     * The row becomes read-only and its tooltip is replaced by the reason, which may be null.
     */
    override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) return
        val uiData = findForwardedPortUiDataForPort(port)
        if (uiData == null) {
            logger.info(decodeString(-1279243200 + -(-3859).toChar().code, 1279374270 - (-12581).toChar().code, 44991061741281L.toInt()))
            return
        }
        uiData.isReadOnlyProperty.set(true)
        uiData.tooltipProperty.set(reason)
    }

    /**
     * For exposed ports, the URL is shown in the local port column.
     */
    override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) return
        val uiData = findForwardedPortUiDataForPort(port) ?: return
        uiData.localPortValueProperty.set(newUrl)
    }

    /**
     * A state change for a port with no row is ignored without logging.
     */
    override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) return
        val uiData = findForwardedPortUiDataForPort(port)
        uiData?.updateStateDependentData(newState)
    }

    /**
     * Per-client reversed ports are checked before exposed ones, so a configuration that is both
     * goes to reverseForwardPorts.
     */
    private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
        val list = when {
            port.configuration.isPerClientReversedForwardedPort -> state.reverseForwardPorts
            port.configuration.isExposedPort -> state.exposedPorts
            else -> state.directForwardPorts
        }
        // A row matches on its forwarded port's target number, or on its remote port text parsed
        // as an integer. Non-numeric text parses to null and never matches, and the first matching
        // row wins.
        val uiData = list.find {
            it.forwardedPortProperty.value?.targetPortNumber == port.targetPortNumber ||
                it.remotePortValueProperty.value.toIntOrNull() == port.targetPortNumber
        }

        // Every lookup is logged, misses included, in which case the name and port print as null.
        logger.info("${decodeString(571203060 + 17540, -571203060 - 25569, 79185740806087L.toInt())}${uiData?.name}${decodeString(571203060 + 17541, -571203060 + -(-30491).toChar().code, 79185740806087L.toInt())}${uiData?.forwardedPortProperty?.value}")
        return uiData
    }

}
