/*
 * Decides whether a path is a server media route by splitting it into segments and checking fixed
 * prefixes and segment counts.
 */
package site.renroren.android

/** Matches only exact server media routes. */
internal object NativeMediaPath {
    fun contains(path: String): Boolean {
        val parts = path.trim('/').split('/')
        // An empty second segment also matches, as in stream//a/b.
        if (parts.size >= 3 && parts[0] == "stream" && parts[1] in setOf("hls", "dash", "direct", "subtitles", "")) {
            return true
        }
        if (parts.size >= 4 && parts.take(3) == listOf("api", "play", "download")) return true
        if (parts.size == 4 && parts.take(3) == listOf("api", "music", "stream")) return true
        return parts.size == 5 && parts.take(3) == listOf("api", "media", "files") && parts[4] == "stream"
    }
}
