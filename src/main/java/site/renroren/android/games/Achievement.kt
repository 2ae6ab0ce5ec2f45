/*
 * Holds one game achievement's text, points, badge images and unlock status, including hardcore.
 */
package site.renroren.android.games

data class Achievement(
    val id: String,
    val title: String,
    val description: String,
    val points: Int,
    val badgeUrl: String,
    val badgeLockedUrl: String,
    val unlocked: Boolean,
    val unlockedAt: String,
    val hardcore: Boolean
)
