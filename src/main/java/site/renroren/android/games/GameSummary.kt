/*
 * Holds one game's listing row, including ROM and missing counts.
 */
package site.renroren.android.games

data class GameSummary(
    val id: String,
    val title: String,
    val platform: String,
    val year: String,
    val posterUrl: String,
    val romCount: Int,
    val missingCount: Int,
)
