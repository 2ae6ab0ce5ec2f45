/*
 * Immutable record of one media track in a source: identity, type, language, playlist links, and
 * whether it is supported.
 */
package site.renroren.android

internal data class SourceTrack(
    val id: String,
    val type: String,
    val index: Int,
    val label: String,
    val language: String,
    val forced: Boolean,
    val playlist: String,
    val url: String,
    val externalId: String?,
    val supported: Boolean,
    val playlists: List<String>,
    val publishedNames: List<String>,
)
