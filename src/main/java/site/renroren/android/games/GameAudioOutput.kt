/*
 * Wraps a native audio pipeline behind a long handle, which the companion's open() gets from
 * native code. Callers feed packets through decode(), may call reset(), and poll statistics().
 * Every instance method is synchronized and treats a zero handle as closed. close() releases the
 * native side and zeroes the handle, so later decode calls return -1 and statistics returns null.
 */
package site.renroren.android.games

import java.nio.ByteBuffer

class GameAudioOutput private constructor(
    private var handle: Long
) : AutoCloseable {
    data class Statistics(
        val decodedPackets: Long,
        val concealedPackets: Long,
        val decodeFailures: Long,
        val underruns: Long,
        val underrunFrames: Long,
        val trimmedFrames: Long,
        val occupancyFrames: Long,
        val reserveFrames: Long,
        val framesPerBurst: Long,
        val bufferFrames: Long,
        val exclusive: Boolean,
        val lowLatency: Boolean,
        val outputLatencyMs: Double,
        val peak: Double,
        val generation: Long,
        val recentPeak: Double = 0.0,
    )

    @Synchronized
    fun decode(packet: ByteBuffer, lostBefore: Int): Int {
        val activeHandle = handle
        if (activeHandle == 0L) return -1
        /**
         * Passes the buffer's position and remaining count as offset and length, and this method
         * itself does not advance the buffer's position.
         */
        return nativeDecode(
            activeHandle,
            packet,
            packet.position(),
            packet.remaining(),
            lostBefore
        )
    }

    @Synchronized
    fun reset() {
        val activeHandle = handle
        if (activeHandle != 0L) nativeReset(activeHandle)
    }

    @Synchronized
    fun statistics(): Statistics? {
        val activeHandle = handle
        if (activeHandle == 0L) return null
        // The size matches the sixteen indexes read below, and the index order decides which field
        // each slot fills. For example, a scaled latency of 12500 becomes 12.5 ms, while -7
        // becomes -1.0.
        val values = LongArray(16)
        nativeStatistics(activeHandle, values)
        // Native side reports latency and peak values scaled by 1000; a negative latency means unknown.
        return Statistics(
            values[0],
            values[1],
            values[2],
            values[3],
            values[4],
            values[5],
            values[6],
            values[7],
            values[8],
            values[9],
            values[10] != 0L,
            values[11] != 0L,
            if (values[12] < 0) -1.0 else values[12] / 1000.0,
            values[13] / 1000.0,
            values[14],
            values[15] / 1000.0,
        )
    }

    @Synchronized
    override fun close() {
        val activeHandle = handle
        if (activeHandle != 0L) nativeClose(activeHandle)
        // Zeroing after release makes a repeated close do nothing.
        handle = 0
    }

    companion object {
        init {
            // Runs when the companion is first initialized, before any external function is used.
            System.loadLibrary("renroren_game_audio")
        }

        fun open(): GameAudioOutput? {
            val created = nativeOpen()
            // A zero handle from native code means opening failed, reported as null.
            return if (created == 0L) null else GameAudioOutput(created)
        }

        internal fun encodeForTest(pcm: FloatArray): Array<ByteArray> =
            nativeEncodeForTest(pcm)

        @JvmStatic
        private external fun nativeEncodeForTest(pcm: FloatArray): Array<ByteArray>

        @JvmStatic
        private external fun nativeOpen(): Long

        @JvmStatic
        private external fun nativeClose(handle: Long)

        @JvmStatic
        private external fun nativeDecode(
            handle: Long,
            packet: ByteBuffer,
            offset: Int,
            length: Int,
            lostPacketsBefore: Int
        ): Int

        @JvmStatic
        private external fun nativeReset(handle: Long)

        @JvmStatic
        private external fun nativeStatistics(handle: Long, output: LongArray)
    }
}
