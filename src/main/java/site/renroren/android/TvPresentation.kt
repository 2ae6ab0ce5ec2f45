/*
 * Decides, from the result of a page-side script reading a meta tag, whether TV presentation is
 * supported.
 */
package site.renroren.android

internal object TvPresentation {
    const val SCRIPT = "document.querySelector('meta[name=\"renroren-tv-presentation\"]')?.content ?? null"

    /**
     * Only a quoted integer of at least 1 passes: "2" gives true, while null, unquoted,
     * non-numeric or "0" give false.
     */
    fun supported(evaluated: String?): Boolean =
        evaluated
            ?.takeIf { it.length >= 2 && it.first() == '"' && it.last() == '"' }
            ?.let { it.substring(1, it.length - 1) }
            ?.toIntOrNull()
            ?.let { it >= 1 } == true
}
