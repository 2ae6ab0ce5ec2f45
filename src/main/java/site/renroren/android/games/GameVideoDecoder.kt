/*
 * Feeds compressed H.264 or HEVC frames into a MediaCodec that draws straight onto a Surface, and
 * counts what happens to each frame. submit runs under one lock and does three things: it rebuilds
 * the codec from a key frame's config bytes, drops frames until a key frame arrives, and queues
 * the input. Each configured codec gets its own output thread, which renders decoded buffers and
 * times each frame by matching its presentation timestamp. On errors the codec is torn down and a
 * key frame is requested from the sender, at most once every 200 ms. close stops further submits
 * and releases the codec.
 */
package site.renroren.android.games

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * requestKeyFrame and failed are called on the thread that calls submit, while the lock is held.
 * sizeChanged is called on the output thread.
 */
internal class GameVideoDecoder(
    private val surface: Surface,
    private val requestKeyFrame: () -> Unit,
    private val sizeChanged: (Int, Int) -> Unit,
    private val failed: (String) -> Unit,
) {
    /**
     * A snapshot of the counters. Average decode time is decodeTimeNs / decodeSamples. queueAgeMs
     * is the age of the oldest frame still inside the decoder, clamped to 0..1000.
     */
    data class Statistics(
        val submitted: Long,
        val rendered: Long,
        val dropped: Long,
        val failures: Long,
        val decodeSamples: Long,
        val decodeTimeNs: Long,
        val queueAgeMs: Long,
        val decoder: String,
        val lowLatency: Boolean,
        val hardware: Boolean,
    )

    private val lock = Any()
    private var codec: MediaCodec? = null
    private var outputThread: Thread? = null
    private var codecName = ""
    private var codecKind = ""
    private var hardware = false
    private var lowLatency = false
    /**
     * While this is true, non-key frames are dropped, because they would reference frames the
     * codec never got.
     */
    private var awaitingKey = true
    private var lastKeyRequest = 0L
    @Volatile private var running = true
    private val submitted = AtomicLong()
    private val rendered = AtomicLong()
    private val dropped = AtomicLong()
    private val failures = AtomicLong()
    private val decodeSamples = AtomicLong()
    private val decodeTimeNs = AtomicLong()
    /**
     * Zero means no frame is pending.
     */
    @Volatile private var oldestPendingNs = 0L
    /**
     * Maps a presentation time in microseconds to the moment its frame was queued. A repeated
     * timestamp overwrites the earlier entry.
     */
    private val submittedAt = ConcurrentHashMap<Long, Long>()

    fun submit(data: ByteBuffer, config: ByteBuffer?, kind: String, ptsUs: Long, flags: Int) {
        synchronized(lock) {
            if (!running) return
            val key = flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
            // Reconfigures only on a key frame that carries config bytes, and only when there is
            // no codec yet, the frame is flagged as config, or the codec kind changed.
            if (key && config != null && (codec == null || flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0 || kind != codecKind)) {
                val bytes = ByteArray(config.remaining())
                // duplicate() leaves the caller's buffer position untouched.
                config.duplicate().get(bytes)
                if (!configure(kind, bytes)) return
            }
            // An end-of-stream flag on a non-key frame makes this frame and later ones wait for
            // the next key frame.
            if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 && !key) awaitingKey = true
            val decoder = codec
            if (decoder == null || (awaitingKey && !key)) {
                dropped.incrementAndGet()
                askForKeyFrame()
                return
            }
            try {
                // Waits at most 4 ms for a free input slot. On timeout the frame is lost, so
                // decoding restarts from a key frame.
                val input = decoder.dequeueInputBuffer(4_000L)
                if (input < 0) {
                    dropped.incrementAndGet()
                    awaitingKey = true
                    askForKeyFrame()
                    return
                }
                val buffer = checkNotNull(decoder.getInputBuffer(input))
                buffer.clear()
                // A frame that does not fit is dropped; the empty buffer is handed back to the codec.
                if (data.remaining() > buffer.capacity()) {
                    // Hands the slot back with size 0 and no flags.
                    decoder.queueInputBuffer(input, 0, 0, ptsUs, 0)
                    dropped.incrementAndGet()
                    awaitingKey = true
                    askForKeyFrame()
                    return
                }
                // After the put, buffer.position() is the number of bytes copied, which
                // queueInputBuffer uses as the size.
                buffer.put(data.duplicate())
                val now = SystemClock.elapsedRealtimeNanos()
                submittedAt[ptsUs] = now
                if (oldestPendingNs == 0L) oldestPendingNs = now
                // Only the key-frame flag is forwarded; config and end-of-stream flags are not
                // passed to the codec.
                decoder.queueInputBuffer(input, 0, buffer.position(), ptsUs,
                    if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                submitted.incrementAndGet()
                if (key) awaitingKey = false
            } catch (e: MediaCodec.CodecException) {
                recover(e)
            } catch (_: IllegalStateException) {
                recover(null)
            }
        }
    }

    /**
     * Throttles requests: if one is sent at 1000 ms, a call at 1150 ms is skipped and a call at
     * 1200 ms goes out.
     */
    private fun askForKeyFrame() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastKeyRequest >= 200L) {
            lastKeyRequest = now
            requestKeyFrame()
        }
    }

    private fun recover(error: MediaCodec.CodecException?) {
        failures.incrementAndGet()
        releaseCodec()
        awaitingKey = true
        askForKeyFrame()
        // The counter is never reset here, so once the total exceeds 20 every later recovery calls
        // failed again.
        if (failures.get() > 20L) failed("The video decoder keeps failing${error?.diagnosticInfo?.let { ": $it" } ?: "."}")
    }

    private fun configure(kind: String, config: ByteArray): Boolean {
        releaseCodec()
        // Any kind other than "hevc" is handled as H.264.
        val hevc = kind == "hevc"
        val selected = GameDecoderSupport.choose(kind)
        if (selected == null) {
            failed("This device can't decode ${if (hevc) "HEVC" else "H.264"} video.")
            return false
        }
        val initialization = AnnexB.codecSpecificData(config, hevc)
        // The 1920x1080 size is only a starting value; the real size arrives through the output
        // format.
        val format = MediaFormat.createVideoFormat(GameDecoderSupport.mime(kind), 1920, 1080)
        for (i in initialization.indices) format.setByteBuffer("csd-$i", ByteBuffer.wrap(initialization[i]))
        format.setInteger(MediaFormat.KEY_MAX_WIDTH, 3840)
        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, 2160)
        // A priority of 0 asks for realtime operation.
        format.setInteger(MediaFormat.KEY_PRIORITY, 0)
        // KEY_LOW_LATENCY is only available from API level 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && selected.lowLatency) {
            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
        }
        // Vendor-specific low-latency switches, picked by the codec's name.
        if (selected.name.contains("qcom", true) || selected.name.contains("qti", true)) {
            format.setInteger("vendor.qti-ext-dec-low-latency.enable", 1)
        } else if (selected.name.contains("mtk", true)) {
            format.setInteger("vendor.rtc-ext-dec-low-latency.enable", 1)
        } else if (selected.name.contains("exynos", true)) {
            format.setInteger("vendor.low-latency.enable", 1)
        } else if (selected.name.contains("amlogic", true)) {
            format.setInteger("vendor.low-latency.enable", 1)
        }
        // Declared outside the try so that a codec which was created but failed to start is
        // released in the catch.
        var next: MediaCodec? = null
        return try {
            next = MediaCodec.createByCodecName(selected.name)
            next.configure(format, surface, null, 0)
            next.start()
            codec = next
            codecName = selected.name
            codecKind = kind
            hardware = selected.hardware
            lowLatency = selected.lowLatency
            awaitingKey = true
            // The output thread is bound to this codec instance, not to the codec field.
            startOutput(next)
            true
        } catch (error: Exception) {
            runCatching { next?.release() }
            failures.incrementAndGet()
            failed("The video decoder could not start: ${error.message ?: error.javaClass.simpleName}")
            false
        }
    }

    private fun startOutput(decoder: MediaCodec) {
        outputThread = Thread({
            val info = MediaCodec.BufferInfo()
            while (running) {
                val output = try {
                    // The 20 ms timeout lets the loop recheck running regularly.
                    decoder.dequeueOutputBuffer(info, 20_000L)
                } catch (error: IllegalStateException) {
                    break
                }
                if (output >= 0) {
                    // For example, a frame queued at 100,000,000 ns and output at 108,000,000 ns
                    // adds 8,000,000 ns to decodeTimeNs.
                    val submittedNs = submittedAt.remove(info.presentationTimeUs)
                    val completedNs = SystemClock.elapsedRealtimeNanos()
                    if (submittedNs != null) {
                        decodeSamples.incrementAndGet()
                        decodeTimeNs.addAndGet(completedNs - submittedNs)
                    }
                    // Rescans all pending frames to find the oldest one still waiting.
                    oldestPendingNs = submittedAt.values.minOrNull() ?: 0L
                    try {
                        // Renders to the surface unless the buffer carries end-of-stream.
                        decoder.releaseOutputBuffer(output, info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0)
                    } catch (_: IllegalStateException) { break }
                    rendered.incrementAndGet()
                } else if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    runCatching {
                        val format = decoder.outputFormat
                        // Crop bounds are inclusive, so crop-left 0 and crop-right 1919 give a
                        // width of 1920.
                        val width = if (format.containsKey("crop-right")) format.getInteger("crop-right") - format.getInteger("crop-left") + 1 else format.getInteger(MediaFormat.KEY_WIDTH)
                        val height = if (format.containsKey("crop-bottom")) format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1 else format.getInteger(MediaFormat.KEY_HEIGHT)
                        sizeChanged(width, height)
                    }
                }
            }
        }, "game-video-output").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    private fun releaseCodec() {
        val decoder = codec ?: return
        codec = null
        runCatching { decoder.stop() }
        runCatching { decoder.release() }
        // Waits at most 500 ms for the old output thread to leave its loop.
        outputThread?.join(500L)
        outputThread = null
        submittedAt.clear()
        oldestPendingNs = 0L
    }

    /**
     * Reads the atomics and fields without taking the lock, so the values may come from slightly
     * different moments.
     */
    fun statistics() = Statistics(submitted.get(), rendered.get(), dropped.get(), failures.get(),
        decodeSamples.get(), decodeTimeNs.get(),
        oldestPendingNs.takeIf { it > 0L }
            ?.let { ((SystemClock.elapsedRealtimeNanos() - it) / 1_000_000L).coerceIn(0L, 1_000L) } ?: 0L,
        codecName, lowLatency, hardware)

    fun close() = synchronized(lock) {
        // Cleared first so that later submits return at once and the output loop ends.
        running = false
        releaseCodec()
    }
}
