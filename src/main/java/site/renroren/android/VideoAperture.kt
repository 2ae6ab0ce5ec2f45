/*
 * Holds a visible video region as fractions of the full frame, built from pixel crop margins and
 * rotatable in quarter turns.
 */
package site.renroren.android

internal data class VideoAperture(
    val left: Double = 0.0,
    val top: Double = 0.0,
    val width: Double = 1.0,
    val height: Double = 1.0,
) {
    fun rotated(degrees: Int): VideoAperture =
        when ((degrees % 360 + 360) % 360) {
            90 -> copy(left = 1 - top - height, top = left, width = height, height = width)
            180 -> copy(left = 1 - left - width, top = 1 - top - height)
            270 -> copy(left = top, top = 1 - left - width, width = height, height = width)
            else -> this
        }

    companion object {
        fun fromPixels(left: Int, top: Int, right: Int, bottom: Int, width: Int, height: Int): VideoAperture? {
            // A negative margin or an empty size gives null.
            if (left < 0 || top < 0 || right < 0 || bottom < 0 || width <= 0 || height <= 0) return null
            // The sum is widened to Long so large pixel values cannot overflow; margins of 10 left
            // and 30 right with width 60 give left 0.1 and width 0.6.
            val displayWidth = (left.toLong() + width + right).toDouble()
            val displayHeight = (top.toLong() + height + bottom).toDouble()
            return VideoAperture(left / displayWidth, top / displayHeight, width / displayWidth, height / displayHeight)
        }
    }
}
