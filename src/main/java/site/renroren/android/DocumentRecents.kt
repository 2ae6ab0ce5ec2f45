package site.renroren.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Recently played local documents, newest first, kept only on this device. A document picked again
 * gets a new id, so its older entry (same uri) is replaced rather than listed twice.
 */
internal class DocumentRecents(context: Context) {
    private val preferences = context.getSharedPreferences("document-recents", Context.MODE_PRIVATE)

    @Synchronized
    fun list(): List<RecentDocument> = read().map { entry ->
        RecentDocument(
            id = entry.getString("id"),
            uri = entry.getString("uri"),
            title = entry.optString("title"),
            mimeType = entry.optString("mimeType").ifEmpty { null },
            positionMs = entry.optLong("positionMs"),
            durationMs = entry.optLong("durationMs"),
            completed = entry.optBoolean("completed"),
        )
    }

    /** Moves the document to the front with its latest position; negative values count as zero. */
    @Synchronized
    fun checkpoint(source: PlaybackSource.Document, positionMs: Long, durationMs: Long, completed: Boolean) {
        val uri = source.uri.toString()
        val entry = JSONObject()
            .put("id", source.id)
            .put("uri", uri)
            .put("title", source.title)
            .put("mimeType", source.mimeType.orEmpty())
            .put("positionMs", positionMs.coerceAtLeast(0L))
            .put("durationMs", durationMs.coerceAtLeast(0L))
            .put("completed", completed)
        val kept = read().filter { it.getString("id") != source.id && it.getString("uri") != uri }
        write((listOf(entry) + kept).take(LIMIT))
    }

    @Synchronized
    fun remove(id: String) {
        write(read().filter { it.getString("id") != id })
    }

    /** An unreadable list reads as empty, so one bad write never blocks playback. */
    private fun read(): List<JSONObject> = runCatching {
        val array = JSONArray(preferences.getString(KEY, "[]"))
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            .filter { it.has("id") && it.has("uri") }
    }.getOrDefault(emptyList())

    private fun write(entries: List<JSONObject>) {
        preferences.edit().putString(KEY, JSONArray(entries).toString()).apply()
    }

    private companion object {
        const val KEY = "documents"
        const val LIMIT = 20
    }
}
