// Stand-in (tests only) for the server's video files: muxes H.264 Annex B access units into an MPEG transport
// stream (PAT, PMT, one video PES per frame with its PTS, PCR on the video PID, 188-byte packets).
package site.renroren.stubs

import java.io.ByteArrayOutputStream

object TsMuxer {
    private const val PMT_PID = 0x1000
    private const val VIDEO_PID = 0x100

    /** A transport stream of [frames] (each one access unit) at [fps] frames per second. */
    fun mux(frames: List<ByteArray>, fps: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val counters = HashMap<Int, Int>()
        fun packets(pid: Int, payload: ByteArray, pcr: Long? = null) {
            var offset = 0
            while (offset < payload.size) {
                var field: ByteArray? = if (offset == 0 && pcr != null) {
                    // PCR flag, then base (33 bits), 6 reserved bits and a zero extension.
                    byteArrayOf(0x10, (pcr shr 25).toByte(), (pcr shr 17).toByte(), (pcr shr 9).toByte(),
                        (pcr shr 1).toByte(), ((pcr and 1) shl 7 or 0x7E).toByte(), 0)
                } else null
                val room = 184 - (field?.let { it.size + 1 } ?: 0)
                val chunk = minOf(room, payload.size - offset)
                if (chunk < room) {
                    // The last packet is filled with adaptation-field stuffing.
                    field = when {
                        field != null -> field + ByteArray(room - chunk) { -1 }
                        room - chunk == 1 -> ByteArray(0)
                        else -> byteArrayOf(0) + ByteArray(room - chunk - 2) { -1 }
                    }
                }
                val counter = counters.getOrDefault(pid, 0)
                counters[pid] = (counter + 1) and 15
                out.write(0x47)
                out.write((if (offset == 0) 0x40 else 0) or (pid shr 8))
                out.write(pid and 0xFF)
                out.write((if (field != null) 0x30 else 0x10) or counter)
                field?.let { out.write(it.size); out.write(it) }
                out.write(payload, offset, chunk)
                offset += chunk
            }
        }
        fun section(pid: Int, table: Int, id: Int, body: ByteArray) {
            val length = 5 + body.size + 4
            val head = byteArrayOf(table.toByte(), (0xB0 or (length shr 8)).toByte(), length.toByte(),
                (id shr 8).toByte(), id.toByte(), 0xC1.toByte(), 0, 0)
            val crc = crc(head + body)
            val bytes = byteArrayOf(0) + head + body + ByteArray(4) { (crc shr (24 - 8 * it)).toByte() }
            packets(pid, bytes + ByteArray(184 - bytes.size) { -1 })
        }
        val pat = byteArrayOf(0, 1, (0xE0 or (PMT_PID shr 8)).toByte(), PMT_PID.toByte())
        val pmt = byteArrayOf((0xE0 or (VIDEO_PID shr 8)).toByte(), VIDEO_PID.toByte(), 0xF0.toByte(), 0,
            0x1B, (0xE0 or (VIDEO_PID shr 8)).toByte(), VIDEO_PID.toByte(), 0xF0.toByte(), 0)
        frames.forEachIndexed { index, frame ->
            if (index % fps == 0) {
                section(0, 0, 1, pat)
                section(PMT_PID, 2, 1, pmt)
            }
            val pts = 90_000L + index * 90_000L / fps
            val header = byteArrayOf(0, 0, 1, 0xE0.toByte(), 0, 0, 0x80.toByte(), 0x80.toByte(), 5,
                (0x21 or ((pts shr 29) and 0x0E).toInt()).toByte(), (pts shr 22).toByte(),
                ((pts shr 14) or 1).toByte(), (pts shr 7).toByte(), ((pts shl 1) or 1).toByte())
            // Each access unit starts with an access unit delimiter.
            packets(VIDEO_PID, header + byteArrayOf(0, 0, 0, 1, 9, 0xF0.toByte()) + frame, pts - 9_000)
        }
        return out.toByteArray()
    }

    /** CRC-32/MPEG-2 of a PSI section. */
    private fun crc(bytes: ByteArray): Int {
        var crc = -1
        for (byte in bytes) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }
}
