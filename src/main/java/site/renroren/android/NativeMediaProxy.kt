/*
 * Serves media requests that a WebView makes to the profile's own origin by fetching them from a
 * separate media origin with OkHttp, which is allowed only when that media origin is a loopback
 * address. Requests are forwarded as-is, and the reply streams back unchanged. A request outside
 * the media path, with a method other than GET or HEAD, or aimed at a different origin yields null
 * and is not handled here. Redirects, a missing body and I/O failures all become the same 502
 * response. The upstream OkHttp response stays open until the WebView closes the returned stream.
 */
package site.renroren.android

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

internal class NativeMediaProxy(private val connection: ProfileConnection) {
    // Redirects are not followed; a 3xx answer is reported as unavailable.
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        if (!NativeMediaPath.contains(request.url.path ?: "")) return null
        if (request.method !in listOf("GET", "HEAD")) return null
        if (!ProfileConnection.sameOrigin(request.url.toString(), connection.origin)) return null

        val mediaOrigin = connection.mediaOrigin
        // A non-loopback media origin returns a 502 rather than null, so the request is never
        // passed on to be loaded some other way.
        if (!ProfileConnection.isLoopbackOrigin(mediaOrigin)) return unavailable()

        return try {
            // Path and query stay percent-encoded as received. For example, /media/a.mp4 with t=1
            // becomes "$mediaOrigin/media/a.mp4?t=1".
            val query = request.url.encodedQuery?.let { "?$it" } ?: ""
            val upstream = Request.Builder()
                .url("$mediaOrigin${request.url.encodedPath}$query")
                .method(request.method, null)
                .header("X-PB-Native-Bridge", connection.bridgeToken)
                // Ask the media server for an uncompressed body.
                .header("Accept-Encoding", "identity")
            // Only range, if-range, accept and cache-control are copied, matched without regard to
            // case, so byte-range requests keep working. Every other WebView header is dropped.
            request.requestHeaders
                .filterKeys {
                    it.lowercase() in setOf("range", "if-range", "accept", "cache-control")
                }
                .forEach { upstream.header(it.key, it.value) }
            val response = http.newCall(upstream.build()).execute()
            // Closing the redirect response frees its connection before the 502 is returned.
            if (response.code in 300..399) {
                response.close()
                return unavailable()
            }
            val body = response.body ?: run {
                response.close()
                return unavailable()
            }
            val contentType = body.contentType()
            // The MIME type drops its parameters because the charset is passed separately.
            // Repeated response headers are joined with ", ".
            WebResourceResponse(
                contentType?.let { "${it.type}/${it.subtype}" } ?: "application/octet-stream",
                contentType?.charset()?.name(),
                response.code,
                response.message.ifBlank { "Media response" },
                response.headers.toMultimap().mapValues { it.value.joinToString(", ") },
                object : FilterInputStream(body.byteStream()) {
                    // Closing the stream also closes the OkHttp response, which releases the
                    // connection only when the WebView has finished reading.
                    override fun close() {
                        try {
                            super.close()
                        } finally {
                            response.close()
                        }
                    }
                },
            )
        } catch (_: IOException) {
            // Connect and read timeouts are IOExceptions too, so they also end up here.
            unavailable()
        }
    }

    /**
     * The fallback is marked no-store so a failed media fetch is not cached.
     */
    private fun unavailable() = WebResourceResponse(
        "text/plain",
        "UTF-8",
        502,
        "Media unavailable",
        mapOf("Cache-Control" to "no-store"),
        ByteArrayInputStream("The direct media connection is unavailable".toByteArray()),
    )
}
