/*
 * Turns a Media3 PlaybackException into a snapshot of the failure: the error code and name, a
 * short text list of the cause chain, any HTTP status with a truncated response body, and flags
 * for socket-level failures and a server-reported transport outage. capture builds the snapshot by
 * walking the cause chain. The computed properties then decide from these fields whether a retry
 * is worthwhile and which message to show. diagnostic() exposes the raw fields as JSON.
 */
package site.renroren.android

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject

data class PlaybackFailure(
    val sessionId: String,
    val code: Int,
    val codeName: String,
    val causes: List<String>,
    val httpStatus: Int?,
    val responseBody: String?,
    val connectionFailure: Boolean = false,
    val transportUnavailable: Boolean = false,
) {
    /**
     * Checks run in order. Decoder errors are never retried, and 401/403/404/410 are final. Any
     * other HTTP status is retryable only when the body reported the transport as unavailable.
     * With no status, a socket-level cause or a Media3 connection failure or timeout code makes it
     * retryable. Example: status 502 with transportUnavailable false gives false; no status with
     * connectionFailure true gives true.
     */
    val recoverableConnectionFailure: Boolean
        get() {
            if (code in listOf(
                    PlaybackException.ERROR_CODE_DECODING_FAILED,
                    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
                    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                )
            ) {
                return false
            }
            if (httpStatus in listOf(401, 403, 404, 410)) {
                return false
            }
            if (httpStatus != null) {
                return transportUnavailable
            }
            return connectionFailure ||
                code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
        }

    /**
     * The body is parsed again here so its failure detail can outrank the status. Example: a 503
     * whose body names the transport error with failure "timeout" gets the timeout message, not
     * the generic server message.
     */
    val userMessage: String
        get() {
            val server = responseBody?.let { raw ->
                runCatching { JSONObject(raw) }.getOrNull()
            }
            // A body that is not JSON, or was cut short at capture, names no error, so transport
            // stays empty and only the status and code decide.
            val transport = if (server?.optString("error") == "iroh_transport_unavailable") {
                server.optString("failure")
            } else {
                ""
            }
            return when {
                transport == "direct_media_unavailable" ->
                    "A direct connection to this server is unavailable. Check your network and try again."
                transport == "timeout" ->
                    "The connection to this server timed out. Check your network and try again."
                httpStatus == 504 ->
                    "The connection to this server timed out. Check your network and try again."
                server?.optString("error") == "iroh_transport_unavailable" ->
                    "The media connection to this server is unavailable. Check your network and try again."
                httpStatus == 401 || httpStatus == 403 ->
                    "The server denied access to this video. Close the player and reconnect your profile."
                httpStatus == 404 || httpStatus == 410 ->
                    "This video is no longer available. Close the player and choose it again."
                httpStatus != null ->
                    "The server could not deliver this video right now. Try again in a moment."
                code == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                    code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ||
                    code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ->
                    "This device could not decode this video. Try again or choose another version."
                else -> "This video could not play. Check your connection and try again."
            }
        }

    /**
     * sessionId and both flags are left out. A null httpStatus or responseBody omits that key,
     * since org.json's put with null removes the name.
     */
    fun diagnostic(): JSONObject = JSONObject()
        .put("code", code)
        .put("name", codeName)
        .put("causes", JSONArray(causes))
        .put("httpStatus", httpStatus)
        .put("responseBody", responseBody)

    companion object {
        fun capture(sessionId: String, error: PlaybackException): PlaybackFailure {
            // Takes the exception itself plus at most five causes, so a long or self-referencing
            // cause chain stays bounded.
            val chain = generateSequence<Throwable>(error) { it.cause }.take(6).toList()
            // Only the first HTTP status error in the chain supplies the status and body.
            val response = chain
                .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                .firstOrNull()
            // Keeps at most the first 256 bytes. decodeToString replaces a character split at the
            // cut instead of throwing.
            val responseBody = response?.responseBody?.let {
                it.decodeToString(0, it.size.coerceAtMost(256))
            }
            val transport = responseBody?.let {
                runCatching { JSONObject(it) }.getOrNull()
            }?.optString("error") == "iroh_transport_unavailable"
            return PlaybackFailure(
                sessionId = sessionId,
                code = error.errorCode,
                codeName = error.errorCodeName,
                causes = chain.map { "${it::class.java.simpleName}: ${it.message.orEmpty().take(160)}" },
                httpStatus = response?.responseCode,
                responseBody = responseBody,
                connectionFailure = chain.any {
                    // SocketTimeoutException is not a SocketException, so both are tested. An
                    // unspecified IO error counts as a connection failure too when the chain holds
                    // an HTTP read failure.
                    it is SocketException ||
                        it is SocketTimeoutException ||
                        it is UnknownHostException
                } || (
                    error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED &&
                        chain.any {
                            it is HttpDataSource.HttpDataSourceException &&
                                it.type == HttpDataSource.HttpDataSourceException.TYPE_READ
                        }
                ),
                transportUnavailable = transport,
            )
        }
    }
}
