/*
 * Computes where a video surface sits in a canvas and which part of it stays visible under a
 * sizing mode. calculate scales the picture, cropped by the aperture when removeBars is set, to
 * fit or cover a target rectangle and centers it there. It then places the full uncropped surface
 * so that the crop lands at that spot, and clips the visible part to the target. It returns null
 * for non-positive sizes, a NaN, infinite or non-positive pixel ratio, or an empty clear area.
 */
package site.renroren.android

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

data class VideoSizingLayout(
    val surface: PictureRect,
    val visiblePicture: PictureRect,
    val pictureAspect: Double,
) {
    companion object {
        internal fun calculate(
            canvasWidth: Int,
            canvasHeight: Int,
            videoWidth: Int,
            videoHeight: Int,
            pixelRatio: Float,
            settings: VideoSizingSettings,
            aperture: VideoAperture = VideoAperture(),
            clear: PictureRect = PictureRect(
                0.0,
                0.0,
                canvasWidth.toDouble(),
                canvasHeight.toDouble(),
            ),
        ): VideoSizingLayout? {
            // The negated comparison is false for NaN and infinity, so both return null.
            if (
                minOf(canvasWidth, canvasHeight, videoWidth, videoHeight) <= 0 ||
                !(abs(pixelRatio) <= Float.MAX_VALUE) ||
                pixelRatio <= 0F ||
                clear.width <= 0.0 ||
                clear.height <= 0.0
            ) return null
            // The pixel ratio stretches width only: 720x480 at 1.185 becomes 853.2x480.
            val fullWidth = videoWidth * pixelRatio.toDouble()
            val fullHeight = videoHeight.toDouble()
            val appliedAperture = if (settings.removeBars) aperture else VideoAperture()
            val visibleWidth = fullWidth * appliedAperture.width
            val visibleHeight = fullHeight * appliedAperture.height
            val full = PictureRect(
                0.0,
                0.0,
                canvasWidth.toDouble(),
                canvasHeight.toDouble(),
            )
            // FILL sizes against the whole canvas; other modes size against the clear area.
            val fillTarget = if (settings.mode == VideoSizingMode.FILL) full else clear
            // E.g. target 1920x1080 and visible 1440x1080 give fit = min(1.333, 1) = 1, while the
            // max below gives 1.333.
            val fit = min(
                fillTarget.width / visibleWidth,
                fillTarget.height / visibleHeight,
            )
            val scale = when (settings.mode) {
                VideoSizingMode.FIT -> fit
                VideoSizingMode.SMART_FILL, VideoSizingMode.FILL ->
                    max(
                        fillTarget.width / visibleWidth,
                        fillTarget.height / visibleHeight,
                    )
                // Fit 0.5 at zoom 150 gives 0.75; zoom outside 100 to 300 is clamped.
                VideoSizingMode.ZOOM -> fit * settings.zoomPercent.coerceIn(100, 300) / 100.0
            }
            // Area the visible picture is clipped to.
            val target = if (settings.mode == VideoSizingMode.SMART_FILL) clear else full
            val visibleLeft =
                fillTarget.left + (fillTarget.width - visibleWidth * scale) / 2
            val visibleTop =
                fillTarget.top + (fillTarget.height - visibleHeight * scale) / 2
            // Shifted left and up by the scaled cropped margins: aperture left 0.1, full width
            // 1000 and scale 2 put the surface 200 px left of visibleLeft.
            val surface = PictureRect(
                visibleLeft - appliedAperture.left * fullWidth * scale,
                visibleTop - appliedAperture.top * fullHeight * scale,
                fullWidth * scale,
                fullHeight * scale,
            )
            // Intersection of the scaled visible area with the target.
            val visiblePicture = PictureRect(
                max(target.left, visibleLeft),
                max(target.top, visibleTop),
                min(target.right, visibleLeft + visibleWidth * scale) - max(target.left, visibleLeft),
                min(target.bottom, visibleTop + visibleHeight * scale) - max(target.top, visibleTop),
            )
            return VideoSizingLayout(
                surface = surface,
                visiblePicture = visiblePicture,
                pictureAspect = visibleWidth / visibleHeight,
            )
        }
    }
}
