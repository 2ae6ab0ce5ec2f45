/*
 * Defines each button as a single-bit mask, so a pressed set is their bitwise OR: A with START
 * gives 1 or 32 = 33.
 */
package site.renroren.android.games

/** Bit positions of the buttons in the input packet. */
object WireButton {
    const val A = 1 shl 0
    const val B = 1 shl 1
    const val X = 1 shl 2
    const val Y = 1 shl 3
    const val SELECT = 1 shl 4
    const val START = 1 shl 5
    const val L = 1 shl 6
    const val R = 1 shl 7
    const val UP = 1 shl 8
    const val DOWN = 1 shl 9
    const val LEFT = 1 shl 10
    const val RIGHT = 1 shl 11
    const val L3 = 1 shl 12
    const val R3 = 1 shl 13
    /**
     * L2 and R2 sit at bits 16 and 17, so bits 14 and 15 have no named button.
     */
    const val L2 = 1 shl 16
    const val R2 = 1 shl 17

    /**
     * Face and shoulder buttons come first, then system, direction and stick-press buttons.
     */
    val all = listOf(
        A, B, X, Y, L, R, L2, R2,
        SELECT, START, UP, DOWN, LEFT, RIGHT, L3, R3,
    )

    /** Human label for a button bit; "?" for unknown bits. */
    fun label(bit: Int): String = when (bit) {
        // Matching is on the whole value, so a combined mask such as A or B = 3 returns "?".
        A -> "A"; B -> "B"; X -> "X"; Y -> "Y"
        SELECT -> "Select"; START -> "Start"
        // L2 and R2 are shown as ZL and ZR.
        L -> "L"; R -> "R"; L2 -> "ZL"; R2 -> "ZR"
        UP -> "Up"; DOWN -> "Down"; LEFT -> "Left"; RIGHT -> "Right"
        L3 -> "Left stick press"; R3 -> "Right stick press"
        else -> "?"
    }
}
