/*
 * Splits H.264 or HEVC Annex B byte streams into NAL units and extracts parameter sets as
 * codec-specific data. units finds start codes and reads each unit's type from its header byte.
 * codecSpecificData filters those units by type and concatenates their bytes, start codes
 * included.
 */
package site.renroren.android.games

internal object AnnexB {
    /**
     * start is where the start code begins and end is exclusive.
     */
    data class Nal(val type: Int, val start: Int, val end: Int)

    // Splits an Annex B stream at its 3- or 4-byte start codes; each unit runs to the next start code.
    fun units(bytes: ByteArray, hevc: Boolean): List<Nal> {
        val starts = ArrayList<Int>()
        var index = 0
        while (index + 3 <= bytes.size) {
            if (bytes[index] == 0.toByte() && bytes[index + 1] == 0.toByte() &&
                (bytes[index + 2] == 1.toByte() ||
                    (index + 4 <= bytes.size && bytes[index + 2] == 0.toByte() && bytes[index + 3] == 1.toByte()))
            ) {
                starts.add(index)
                // Skipping the whole start code stops its zero bytes from being matched again.
                index += if (bytes[index + 2] == 1.toByte()) 3 else 4
            } else index++
        }
        return starts.mapIndexed { startIndex, start ->
            val headerIndex = start + if (bytes[start + 2] == 1.toByte()) 3 else 4
            Nal(
                if (headerIndex >= bytes.size) -1 else if (hevc) (bytes[headerIndex].toInt() shr 1) and 0x3F else bytes[headerIndex].toInt() and 0x1F,
                start,
                starts.getOrElse(startIndex + 1) { bytes.size }
            )
        }
    }

    fun codecSpecificData(config: ByteArray, hevc: Boolean): List<ByteArray> {
        val nals = units(config, hevc)

        fun join(items: List<Nal>): ByteArray = items.fold(byteArrayOf()) { acc, item ->
            acc + config.copyOfRange(item.start, item.end)
        }

        return if (hevc) {
            // Types 32 to 34 are joined into a single buffer.
            val parameterSets = nals.filter { it.type in 32..34 }
            parameterSets.takeIf(List<Nal>::isNotEmpty)?.let { listOf(join(it)) } ?: emptyList()
        } else {
            val sequence = nals.filter { it.type == 7 }
            val picture = nals.filter { it.type == 8 }
            // H.264 yields two buffers, type 7 units then type 8 units; if either is missing,
            // nothing is returned.
            if (sequence.isEmpty() || picture.isEmpty()) emptyList() else listOf(sequence, picture).map(::join)
        }
    }
}
