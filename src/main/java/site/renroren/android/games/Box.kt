package site.renroren.android.games

/** An axis-aligned rectangle in float view or layout units, right and bottom exclusive. */
data class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    fun width() = right - left

    fun height() = bottom - top

    /** A box with no area (or inverted edges) is empty. */
    val isEmpty: Boolean get() = !(left < right && top < bottom)

    /** Left and top edges are inside, right and bottom are not, so neighbouring boxes never share a point. */
    fun contains(x: Float, y: Float) = !isEmpty && x >= left && x < right && y >= top && y < bottom

    companion object {
        val EMPTY = Box(0f, 0f, 0f, 0f)
    }
}
