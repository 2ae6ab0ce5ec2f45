package site.renroren.android.games

import kotlin.math.floor

/**
 * How the two screens of a dual-screen guest are arranged, and where a
 * touch on the bottom one lands.
 */
object DualScreenGeometry {
    /** The layout name for this arrangement. */
    const val LAYOUT = "3ds-large-screen"

    /** Each screen's picture is twice as wide as it is high. */
    const val PICTURE_ASPECT = 2.0

    /** The top screen, in the space the two screens share, 0..1. */
    val top = Box(0f, 0f, 250f / 300f, 1f)

    /** The bottom screen, in the same space. */
    val bottom = Box(250f / 300f, 180f / 240f, 1f, 1f)

    /** The gap between the two screens, as a fraction of a screen's height. */
    const val GAP = 1.0 / 24

    /** The bottom screen's size in console pixels. */
    private const val BOTTOM_PIXELS_WIDE = 320
    private const val BOTTOM_PIXELS_HIGH = 240

    /** The picture's real width-to-height ratio on each screen. */
    val topAspect: Double get() = PICTURE_ASPECT * top.width() / top.height()
    /**
     * These getters recompute from top and bottom on every read.
     */
    val bottomAspect: Double get() = PICTURE_ASPECT * bottom.width() / bottom.height()

    /**
     * NaN passes through coerceIn unchanged, so non-finite values become 0 before clamping.
     */
    private fun finite(value: Double): Double = if (value.isFinite()) value else 0.0

    // The centre of the console pixel that a 0..1 position falls on.
    private fun pointerCentre(value: Double, pixels: Int): Double {
        val clamped = finite(value).coerceIn(0.0, 1.0)
        // The result stays inside the last pixel: with 320 pixels, 1.0 gives min(319, 320) + 0.5 =
        // 319.5, then 319.5 / 320 ≈ 0.998. 0.0 gives 0.5 / 320.
        return (minOf((pixels - 1).toDouble(), floor(clamped * pixels)) + 0.5) / pixels
    }

    /**
     * Where a screen-relative position on the bottom screen lands, as
     * pointer coordinates from -1 to 1 over the shared space, with y 1
     * at the top.
     */
    fun pointer(u: Double, v: Double): ControllerSample.Pointer {
        val px = bottom.left + pointerCentre(u, BOTTOM_PIXELS_WIDE) * bottom.width()
        val py = bottom.top + pointerCentre(v, BOTTOM_PIXELS_HIGH) * bottom.height()
        // Maps 0..1 to -1..1 and flips y, so py 0 becomes 1.
        return ControllerSample.Pointer(
            (px * 2.0 - 1.0).toFloat(),
            (1.0 - py * 2.0).toFloat(),
            true,
        )
    }
}
