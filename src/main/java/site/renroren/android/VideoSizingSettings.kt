/*
 * Bundles video sizing choices, defaulting to FIT mode, 125 percent zoom and bar removal.
 */
package site.renroren.android

data class VideoSizingSettings(
    val mode: VideoSizingMode = VideoSizingMode.FIT,
    val zoomPercent: Int = 125,
    val removeBars: Boolean = true
)
