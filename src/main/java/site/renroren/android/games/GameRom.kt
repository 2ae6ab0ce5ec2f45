/*
 * Holds one ROM file of a game, with its saved states and whether a resume point exists.
 */
package site.renroren.android.games

data class GameRom(
    val id: String,
    val fileName: String,
    val relativePath: String,
    val libraryId: String,
    val region: String,
    val missing: Boolean,
    val sourceRevision: String,
    val states: List<SavedState>,
    val resumeAvailable: Boolean,
    val resumeUpdatedAt: String,
)
