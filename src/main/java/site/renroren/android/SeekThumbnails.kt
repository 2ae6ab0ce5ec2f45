/*
 * Fetches and caches scrub-preview bitmaps for one playback session from a loopback server.
 * Positions round to two-second buckets, which key both the cache and the request. load serves the
 * cache first and otherwise keeps a single request in flight. A generation counter, bumped by
 * cancel and begin, lets stale replies drop themselves. A 4xx reply disables requests until the
 * next begin.
 */
package site.renroren.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToLong
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Scrub previews keyed by two-second buckets. */
class SeekThumbnails internal constructor(private val connection: ProfileConnection) {
    private val main = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Holds up to 32 frames keyed by bucket start in seconds; entries are counted, since sizeOf is
     * not overridden.
     */
    private val frames = LruCache<Long, Bitmap>(32)
    private var sessionId: String? = null
    private var generation = 0
    private var call: Call? = null
    private var unsupported = false

    val available get() = sessionId != null && !unsupported

    /** Starting a new timeline makes every older response observably dead. */
    fun begin(session: String?) {
        cancel()
        frames.evictAll()
        sessionId = session
        unsupported = false
    }

    fun cancel() {
        // Bumping the generation first makes any reply already in flight fail its ticket check,
        // even if cancelling comes too late.
        generation++
        call?.cancel()
        call = null
    }

    fun close() {
        begin(null)
        main.removeCallbacksAndMessages(null)
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    fun cached(positionMs: Long): Bitmap? {
        sessionId ?: return null
        return frames[bucket(positionMs)]
    }

    fun load(positionMs: Long, receive: (Bitmap) -> Unit) {
        val session = sessionId ?: return
        val second = bucket(positionMs)
        frames[second]?.let(receive)?.also { return }
        if (unsupported) return
        // Starting a request cancels the previous one and takes the new generation as its ticket.
        cancel()
        val ticket = generation
        val origin = connection.origin
        // For any non-loopback origin, load returns without fetching.
        if (!ProfileConnection.isLoopbackOrigin(origin)) return

        val url = origin.toHttpUrl().newBuilder()
            .addPathSegments("api/play/session")
            .addPathSegment(session)
            .addPathSegment("thumbnail")
            .addQueryParameter("t", second.toString())
            .addQueryParameter("w", WIDTH.toString())
            .build()
        val request = Request.Builder()
            .url(url)
            .header("X-PB-Native-Bridge", connection.bridgeToken)
            .build()
        val created = client.newCall(request)
        created.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                deliver(null, false)
            }

            override fun onResponse(call: Call, response: Response) {
                val frame = response.use {
                    if (!it.isSuccessful) null else runCatching {
                        BitmapFactory.decodeStream(it.body!!.byteStream())
                    }.getOrNull()
                }
                // A 4xx code marks the session refused, while 5xx, network or decode failures just
                // drop this frame.
                deliver(frame, response.code in 400..499)
            }

            private fun deliver(frame: Bitmap?, refused: Boolean): Boolean = main.post {
                // This runs on the main thread, so the state is only changed there; replies from
                // an older generation or session are ignored.
                if (generation != ticket || sessionId != session) return@post
                call = null
                if (refused) unsupported = true
                frame?.let {
                    frames.put(second, it)
                    receive(it)
                }
            }
        })
        call = created
    }

    companion object {
        const val WIDTH = 480

        /**
         * For example, 4,999 ms gives 2.4995 buckets, which rounds to 2, so 4 s; 5,000 ms gives
         * 2.5, which rounds to 3, so 6 s. Negative positions clamp to 0.
         */
        fun bucket(positionMs: Long): Long =
            max(0L, (positionMs / 1_000.0 / BUCKET_SECONDS).roundToLong() * BUCKET_SECONDS)
        const val BUCKET_SECONDS = 2L
    }
}
