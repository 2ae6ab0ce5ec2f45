/*
 * Sizing modes handled by VideoSizingLayout.calculate.
 */
package site.renroren.android

enum class VideoSizingMode { FIT, SMART_FILL, FILL, ZOOM }
