/*
 * Maps each GamePlatform to the touch controls shown for it: face and shoulder buttons as
 * WireButton bit masks, plus flags for a stick, C buttons and a Select button. The when has no
 * else branch, so as an expression it must cover every GamePlatform value, and a new platform
 * needs its own branch here.
 */
package site.renroren.android.games

import site.renroren.android.games.WireButton.A
import site.renroren.android.games.WireButton.B
import site.renroren.android.games.WireButton.L
import site.renroren.android.games.WireButton.L2
import site.renroren.android.games.WireButton.R
import site.renroren.android.games.WireButton.R2
import site.renroren.android.games.WireButton.X
import site.renroren.android.games.WireButton.Y

/**
 * Touch controls a platform actually uses, derived from its buttons — a
 * platform without L2/R2 gets no trigger buttons, one without a stick gets no
 * stick.
 */
data class TouchLayout(
    val face: List<Int>,
    val shoulders: List<Int>,
    val stick: Boolean,
    val cButtons: Boolean,
    val select: Boolean,
) {
    companion object {
        /**
         * The lists hold bit masks, not indexes: for GBA, face is [B, A] = [2, 1] and shoulders is
         * [L, R] = [64, 128].
         */
        fun of(platform: GamePlatform): TouchLayout = when (platform) {
            GamePlatform.NES, GamePlatform.GB, GamePlatform.GBC ->
                TouchLayout(listOf(B, A), emptyList(), stick = false, cButtons = false, select = true)
            GamePlatform.GBA ->
                TouchLayout(listOf(B, A), listOf(L, R), stick = false, cButtons = false, select = true)
            // OTHER falls back to the same four-face, two-shoulder layout as SNES.
            GamePlatform.SNES, GamePlatform.OTHER -> TouchLayout(
                listOf(Y, X, B, A), listOf(L, R), stick = false, cButtons = false, select = true,
            )
            // N64 mixes L2 into its shoulders next to L and R, and turns Select off.
            GamePlatform.N64 -> TouchLayout(
                listOf(B, A), listOf(L, L2, R), stick = true, cButtons = true, select = false,
            )
            // GameCube has no plain L, only L2, R2 and R.
            GamePlatform.GAMECUBE -> TouchLayout(
                listOf(Y, X, B, A), listOf(L2, R2, R), stick = true, cButtons = true, select = false,
            )
            GamePlatform.WII ->
                TouchLayout(listOf(Y, X, B, A), listOf(L, R), stick = true, cButtons = false, select = true)
            // N3DS lists L and R before L2 and R2, an order no other branch uses.
            GamePlatform.N3DS ->
                TouchLayout(listOf(Y, X, B, A), listOf(L, R, L2, R2), stick = true, cButtons = false, select = true)
        }
    }
}
