package site.renroren.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * The dashboard's stream inventory of one source: its audio and subtitle tracks, as sent with a
 * play or castLoad command. Shape: {"tracks": [{id, type ("audio" | "subtitle"), index, label,
 * language, forced, playlist, url, externalId, supported, playlists: [..], publishedNames: [..]}]}.
 * index is the source stream index that audioStreamIndex / subtitleStreamIndex name.
 */
internal object NativeTrackInventory {
    /** Entries without an id or with another type are skipped; a null inventory has no tracks. */
    fun parse(inventory: JSONObject?): List<SourceTrack> {
        inventory ?: return emptyList()
        val array = inventory.optJSONArray("tracks") ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.mapNotNull { entry ->
            val id = entry.optString("id").trim()
            val type = entry.optString("type")
            if (id.isEmpty() || type !in setOf("audio", "subtitle")) return@mapNotNull null
            SourceTrack(
                id = id,
                type = type,
                index = entry.optInt("index", -1),
                label = entry.optString("label"),
                language = entry.optString("language"),
                forced = entry.optBoolean("forced"),
                playlist = entry.optString("playlist"),
                url = entry.optString("url"),
                externalId = entry.optString("externalId").ifBlank { null },
                supported = entry.optBoolean("supported", true),
                playlists = strings(entry.optJSONArray("playlists")),
                publishedNames = strings(entry.optJSONArray("publishedNames")),
            )
        }.distinctBy { it.id }
    }

    /**
     * Tracks by the normalised path of each playlist they are published under (playlist, url and
     * playlists). A path two tracks share names neither, so it never picks the wrong one.
     */
    fun byPath(tracks: List<SourceTrack>): Map<String, SourceTrack> {
        val result = HashMap<String, SourceTrack?>()
        tracks.forEach { track ->
            (listOf(track.playlist, track.url) + track.playlists).filter(String::isNotBlank).map(::path).distinct()
                .forEach { key ->
                    if (!result.containsKey(key)) result[key] = track else if (result[key]?.id != track.id) result[key] = null
                }
        }
        @Suppress("UNCHECKED_CAST")
        return result.filterValues { it != null } as Map<String, SourceTrack>
    }

    /**
     * The path of a URL or path, for comparing playlists: scheme, authority, query and fragment
     * are dropped, "." segments removed and ".." applied. A relative path stays relative.
     */
    fun path(value: String): String {
        var rest = value.trim().substringBefore('#').substringBefore('?')
        val scheme = Regex("^[A-Za-z][A-Za-z0-9+.-]*://").find(rest)
        if (scheme != null) {
            rest = rest.substring(scheme.range.last + 1)
            rest = if ('/' in rest) "/" + rest.substringAfter('/') else "/"
        } else if (rest.startsWith("//")) {
            rest = "/" + rest.removePrefix("//").substringAfter('/', "")
        }
        val absolute = rest.startsWith("/")
        val segments = ArrayList<String>()
        rest.split('/').forEach { segment ->
            when (segment) {
                "", "." -> Unit
                ".." -> if (segments.isNotEmpty()) segments.removeAt(segments.size - 1)
                else -> segments += segment
            }
        }
        return (if (absolute) "/" else "") + segments.joinToString("/")
    }

    /**
     * The source selection as the dashboard reads it from castState: the source index of the
     * selected audio and subtitle, JSON null when none of that type is selected.
     */
    fun selection(tracks: List<Pair<SourceTrack, Boolean>>): JSONObject {
        val result = JSONObject()
        listOf("audio", "subtitle").forEach { type ->
            val selected = tracks.firstOrNull { (track, on) -> on && track.type == type }?.first
            result.put("${type}StreamIndex", selected?.index ?: JSONObject.NULL)
            result.put("${type}TrackId", selected?.id ?: JSONObject.NULL)
        }
        return result
    }

    private fun strings(array: JSONArray?): List<String> =
        array?.let { (0 until it.length()).map(it::optString).filter(String::isNotBlank) }.orEmpty()
}
