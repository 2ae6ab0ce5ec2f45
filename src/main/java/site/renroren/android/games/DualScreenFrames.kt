package site.renroren.android.games

/** The two screen rectangles for the rotated layout, as draw frames. */
data class DualScreenFrames(val top: Box, val bottom: Box) {
    /**
     * The touch position of a view coordinate, or null when the finger
     * is off the bottom screen.
     */
    fun touch(x: Float, y: Float): ControllerSample.Pointer? = when {
        // The empty and containment checks come first, so the division below never runs on a
        // zero-sized box or an outside point.
        bottom.isEmpty || !bottom.contains(x, y) -> null
        else -> DualScreenGeometry.pointer(
            ((x - bottom.left) / bottom.width()).toDouble(),
            ((y - bottom.top) / bottom.height()).toDouble(),
        )
    }

    companion object {
        /**
         * Fit the two screens at their aspect ratios, with the gap
         * between them, either side by side or stacked, whichever gives
         * the larger screens, centred in the given space.
         */
        fun fit(width: Float, height: Float): DualScreenFrames {
            // Non-positive space gives empty frames, and touch then always answers null.
            if (width <= 0 || height <= 0) {
                return DualScreenFrames(Box.EMPTY, Box.EMPTY)
            }
            val topAspect = DualScreenGeometry.topAspect.toFloat()
            val bottomAspect = DualScreenGeometry.bottomAspect.toFloat()
            val gap = DualScreenGeometry.GAP.toFloat()
            val bothWide = topAspect + gap + bottomAspect
            // The screen height each arrangement allows, limited by both
            // the height and the width available.
            val sideBySide = minOf(height, width / bothWide)
            // Stacked, the height holds two screens and a gap, 2 + GAP screen heights, and the
            // wider screen limits the width.
            val stacked = minOf(width / maxOf(topAspect, bottomAspect), height / (2f + gap))
            // scale is one screen's height in view units; each width is its aspect times scale,
            // and the gap is GAP times scale.
            val scale = maxOf(sideBySide, stacked)

            if (sideBySide >= stacked) {
                val topWidth = topAspect * scale
                val bottomWidth = bottomAspect * scale
                val groupWidth = topWidth + gap * scale + bottomWidth
                // Leftover space is split evenly on both sides to centre the group.
                val groupLeft = (width - groupWidth) / 2f
                val groupTop = (height - scale) / 2f
                return DualScreenFrames(
                    top = Box(groupLeft, groupTop, groupLeft + topWidth, groupTop + scale),
                    bottom = Box(
                        groupLeft + (topWidth + gap * scale),
                        groupTop,
                        groupLeft + groupWidth,
                        groupTop + scale,
                    ),
                )
            }
            // Stacking gives the larger screens, so the bottom one goes
            // below the top.
            val totalHeight = 2 * scale + gap * scale
            val groupTop = (height - totalHeight) / 2f
            val topWidth = topAspect * scale
            val topLeft = (width - topWidth) / 2f
            val bottomWidth = bottomAspect * scale
            val bottomLeft = (width - bottomWidth) / 2f
            return DualScreenFrames(
                top = Box(topLeft, groupTop, topLeft + topWidth, groupTop + scale),
                bottom = Box(
                    bottomLeft,
                    groupTop + scale + gap * scale,
                    bottomLeft + bottomWidth,
                    groupTop + totalHeight,
                ),
            )
        }
    }
}
