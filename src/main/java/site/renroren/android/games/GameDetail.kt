/*
 * Carries one game's descriptive fields and its ROM list, from which missing ROMs can be filtered
 * out.
 */
package site.renroren.android.games

/**
 * playable defaults to true and is not derived from roms, so it stays true even when playableRoms
 * is empty.
 */
data class GameDetail(
    val id: String,
    val title: String,
    val platform: String,
    val year: String,
    val synopsis: String,
    val genres: List<String>,
    val posterUrl: String,
    val roms: List<GameRom>,
    val playable: Boolean = true,
) {
    /** Only ROMs that are not marked missing. */
    val playableRoms: List<GameRom> get() = roms.filter { !it.missing }
}
