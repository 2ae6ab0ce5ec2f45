/*
 * Builds a lookup keyed by track type and published name, then answers lookups against it; index
 * checks every source and name before adding it.
 */
package site.renroren.android

/** Resolves published HLS track names to canonical source-track IDs; names shared by different tracks map to null. */
object CastPublishedTrackNames {
    data class Source(val id: String, val type: String, val names: List<String>)

    fun index(sources: List<Source>): Map<Pair<String, String>, String?> = buildMap {
        sources.forEach { source ->
            require(source.id.isNotBlank() && source.type in listOf("audio", "subtitle")) {
                "Invalid canonical track identity"
            }
            source.names.forEach { name ->
                require(name.isNotBlank() && name.length <= 1024) { "Invalid published HLS track name" }
                val key = source.type to name
                // The first sighting of a key stores the id, and a later different id stores null,
                // which containsKey keeps from being overwritten; e.g. audio "English" from a1
                // then a2 maps to null.
                if (!containsKey(key)) this[key] = source.id else if (this[key] != source.id) this[key] = null
            }
        }
    }

    /**
     * Null or blank names give null without a lookup.
     */
    fun resolve(index: Map<Pair<String, String>, String?>, type: String, name: String?): String? =
        name?.takeIf(String::isNotBlank)?.let { index[type to it] }
}
