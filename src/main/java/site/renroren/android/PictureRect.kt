package site.renroren.android

/** A rectangle in view pixels, kept as doubles so layout maths is not rounded until placement. */
data class PictureRect(
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double,
) {
    val right: Double get() = left + width

    val bottom: Double get() = top + height

    companion object {
        /**
         * The largest rectangle of a width x height view that overlaps none of the cutout areas.
         * Each edge of a maximal clear rectangle lies on the view's edge or on a cutout edge, so
         * only those coordinates are tried. Areas without size or outside the view are ignored;
         * with none left the whole view is clear. Equal areas keep the first found.
         */
        fun cutoutClear(width: Int, height: Int, areas: List<PictureRect>): PictureRect {
            val w = width.coerceAtLeast(0).toDouble()
            val h = height.coerceAtLeast(0).toDouble()
            val blocks = areas.filter {
                it.width > 0.0 && it.height > 0.0 && it.right > 0.0 && it.bottom > 0.0 && it.left < w && it.top < h
            }
            val full = PictureRect(0.0, 0.0, w, h)
            if (blocks.isEmpty()) return full
            val xs = (blocks.flatMap { listOf(it.left, it.right) } + listOf(0.0, w)).map { it.coerceIn(0.0, w) }.distinct().sorted()
            val ys = (blocks.flatMap { listOf(it.top, it.bottom) } + listOf(0.0, h)).map { it.coerceIn(0.0, h) }.distinct().sorted()
            var best = PictureRect(0.0, 0.0, 0.0, 0.0)
            for (i in xs.indices) for (j in i + 1 until xs.size) for (k in ys.indices) for (l in k + 1 until ys.size) {
                val candidate = PictureRect(xs[i], ys[k], xs[j] - xs[i], ys[l] - ys[k])
                if (candidate.width * candidate.height <= best.width * best.height) continue
                val blocked = blocks.any {
                    it.left < candidate.right && it.right > candidate.left &&
                        it.top < candidate.bottom && it.bottom > candidate.top
                }
                if (!blocked) best = candidate
            }
            return best
        }
    }
}
