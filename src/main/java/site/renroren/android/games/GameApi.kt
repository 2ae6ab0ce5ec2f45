package site.renroren.android.games

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import site.renroren.android.ProfileConnection

/**
 * The server's games API, reached through the connection's loopback origin with the bridge
 * token. A non-2xx reply throws [GameApiFailure] with the server's `error` text.
 */
internal class GameApi(private val connection: ProfileConnection) {
    private val client = OkHttpClient.Builder().followRedirects(false).build()

    fun games(): List<GameSummary> = GameJson.summaries(JSONObject(call("api/games")))
    fun detail(id: String): GameDetail = GameJson.detail(JSONObject(call("api/games", id)))
    fun achievements(id: String): GameAchievements =
        GameJson.achievements(JSONObject(call("api/games", id, "achievements")))
    fun hosts(): List<GameHost> = GameJson.hosts(JSONArray(call("api/games/hosts")))
    fun claim(request: JSONObject): GameClaim = GameJson.claim(JSONObject(call("api/games/sessions", body = request)))
    fun invites(): List<GameInvite> = GameJson.invites(JSONObject(call("api/games/invites")))
    fun join(code: String): JoinTicket =
        GameJson.joinTicket(JSONObject(call("api/games/join", body = JSONObject().put("code", code))))
    fun accept(inviteId: String): JoinTicket =
        GameJson.joinTicket(JSONObject(call("api/games/invites", inviteId, "accept", body = JSONObject())))
    fun invite(sessionId: String, port: Int): CreatedInvite = GameJson.createdInvite(
        JSONObject(call("api/games/sessions", sessionId, "invites", body = JSONObject().put("port", port)))
    )

    /** GET, or POST when a body is given; [segments] after the first are escaped one by one. */
    private fun call(path: String, vararg segments: String, body: JSONObject? = null): String {
        val origin = connection.origin
        if (!ProfileConnection.isLoopbackOrigin(origin)) throw GameApiFailure(0, "Connect to your server first.")
        val url = origin.toHttpUrl().newBuilder().addPathSegments(path)
            .apply { segments.forEach { addPathSegment(it) } }.build()
        val request = Request.Builder().url(url).header("X-PB-Native-Bridge", connection.bridgeToken)
            .apply { body?.let { post(it.toString().toRequestBody("application/json".toMediaType())) } }
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty()
                throw GameApiFailure(response.code, message.ifBlank { "The server answered ${response.code}." })
            }
            return text
        }
    }

    companion object {
        private val work = Executors.newCachedThreadPool()
        private val main = Handler(Looper.getMainLooper())

        /** Runs [task] off the main thread and hands its result back on it. */
        fun <T> background(task: () -> T, done: (Result<T>) -> Unit) {
            work.execute {
                val result = runCatching(task)
                main.post { done(result) }
            }
        }

        /** The text shown for a failed call. */
        fun message(error: Throwable): String = when (error) {
            is GameApiFailure -> error.message.orEmpty()
            is java.io.IOException -> "The server couldn't be reached."
            else -> error.message ?: "Something went wrong."
        }
    }
}
