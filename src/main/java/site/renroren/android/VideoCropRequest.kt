/*
 * Fetches a play session's metadata from a loopback server and turns it into a source key and an
 * optional client-side crop aperture. load cancels any earlier request, bumps the generation
 * counter and enqueues an OkHttp call. The callback parses the JSON on an OkHttp thread, then
 * posts the Result to the main looper, where it is dropped if a later load or cancel has changed
 * the generation. deliver reads generation and clears call on the main thread. A non-loopback
 * origin, an I/O error, a bad response or a changed origin each yields a null source with status
 * "unavailable".
 */
package site.renroren.android

import android.os.Handler
import android.os.Looper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

internal class VideoCropRequest(
    private val connection: ProfileConnection,
) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * A 3xx reply is not followed, so it fails the isSuccessful check and the bridge token header
     * is not sent to another host.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Each cancel increments this; a callback whose captured ticket no longer matches discards its
     * result.
     */
    private var generation = 0
    private var call: Call? = null

    fun cancel() {
        generation++
        call?.cancel()
        call = null
    }

    fun close() {
        cancel()
        main.removeCallbacksAndMessages(null)
        // The client is not rebuilt afterwards, so close ends this instance's use.
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    fun load(sessionId: String, receive: (Result) -> Unit) {
        cancel()
        val ticket = generation
        // Captured so deliver can reject a result if the connection's origin changed while the
        // call was in flight.
        val origin = connection.origin
        if (!ProfileConnection.isLoopbackOrigin(origin)) {
            // Delivered synchronously here, not posted to the main looper.
            receive(Result(null, null, "unavailable"))
            return
        }
        val url = origin.toHttpUrl().newBuilder()
            .addPathSegments("api/play/session")
            .addPathSegment(sessionId)
            .build()
        val request = Request.Builder()
            .url(url)
            .header("X-PB-Native-Bridge", connection.bridgeToken)
            .build()
        val newCall = client.newCall(request)
        newCall.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                deliver(Result(null, null, "unavailable"))
            }

            override fun onResponse(call: Call, response: Response) {
                // Any exception inside, such as a non-2xx status, a missing body, bad JSON or a
                // different sessionId, ends at the getOrElse fallback below.
                val result = response.use {
                    runCatching {
                        check(response.isSuccessful)
                        val json = JSONObject(requireNotNull(response.body).string())
                        require(json.getString("sessionId") == sessionId)
                        // optString gives "" for a missing key, so a missing or blank fileId
                        // leaves source null; fileId "42" gives "server:" + serverId + "/file:42".
                        val fileId = json.optString("fileId").takeIf { it.isNotBlank() }
                        val source = fileId?.let {
                            "server:" + connection.serverId + "/file:" + it
                        }
                        val framing = json.optJSONObject("clientPresentationCrop")
                        val status = json.optString("presentationCropStatus", "unavailable")
                        val crop = json.optJSONObject("presentationCrop")?.takeIf {
                            it.optBoolean("detected")
                        }
                        // True only with no client crop, status "complete" and a detected server
                        // crop with some edge above zero, e.g. top=140, bottom=140 and the others
                        // 0.
                        val serverCropped = framing == null &&
                            status == "complete" &&
                            crop != null &&
                            listOf("left", "right", "top", "bottom").any { key ->
                                crop.optInt(key) > 0
                            }
                        // A malformed client crop keeps the source but reports the crop as unavailable.
                        runCatching {
                            // With no client crop, or detected false, this yields a null aperture
                            // and the server status is kept. Otherwise x must equal left, y must
                            // equal top, some edge must be positive and fromPixels must return
                            // non-null. Any failed check keeps the source but drops the aperture.
                            framing?.takeIf { it.optBoolean("detected") }?.let { detected ->
                                require(
                                    detected.getInt("x") == detected.getInt("left") &&
                                        detected.getInt("y") == detected.getInt("top"),
                                )
                                require(
                                    listOf("left", "right", "top", "bottom").any { key ->
                                        detected.getInt(key) > 0
                                    },
                                )
                                requireNotNull(
                                    VideoAperture.fromPixels(
                                        detected.getInt("left"),
                                        detected.getInt("top"),
                                        detected.getInt("right"),
                                        detected.getInt("bottom"),
                                        detected.getInt("width"),
                                        detected.getInt("height"),
                                    ),
                                )
                            }
                        }.fold(
                            onSuccess = { aperture -> Result(source, aperture, status, serverCropped) },
                            onFailure = { Result(source, null, "unavailable") },
                        )
                    }.getOrElse {
                        Result(null, null, "unavailable")
                    }
                }
                deliver(result)
            }

            private fun deliver(result: Result) {
                main.post {
                    if (generation != ticket) {
                        return@post
                    }
                    call = null
                    // A result parsed for an older origin is replaced with an unavailable one.
                    receive(
                        if (connection.origin == origin) result
                        else Result(null, null, "unavailable"),
                    )
                }
            }
        })
        call = newCall
    }

    data class Result(
        val source: String?,
        val aperture: VideoAperture?,
        val status: String,
        val serverCropped: Boolean = false,
    )
}
