package site.renroren.android.games

// The Android picture of the game's achievements: show what is real;
// show nothing when there is nothing to show.

data class GameAchievements(
    val linked: Boolean,
    val available: Boolean,
    val reason: String,
    val points: Int,
    val unlocked: Int,
    val total: Int,
    val achievements: List<Achievement>,
) {
    /**
     * There is something to show only when the account is linked, the
     * achievements are available, and there is at least one.
     */
    val worthShowing: Boolean get() = linked && available && total > 0

    /**
     * Recomputed on every read. earnedPoints sums only the unlocked achievements in the list and
     * is separate from points.
     */
    val earned: List<Achievement> get() = achievements.filter { it.unlocked }
    val earnedPoints: Int get() = earned.sumOf { it.points }
}
