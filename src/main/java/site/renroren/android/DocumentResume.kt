package site.renroren.android

/** Where a local document starts again: where it was left, unless it was played (nearly) to the end. */
internal object DocumentResume {
    /** From this fraction of a known duration on, a document counts as finished. */
    private const val FINISHED_FRACTION = 0.95

    /**
     * Zero (start over) when completed, at or before the start, or within the last 5% of a known
     * duration; otherwise the position, kept inside the duration. A duration of zero or less
     * (C.TIME_UNSET included) is unknown.
     */
    fun position(positionMs: Long, durationMs: Long, completed: Boolean): Long {
        if (completed || positionMs <= 0L) return 0L
        if (durationMs > 0L && positionMs >= durationMs * FINISHED_FRACTION) return 0L
        return positionMs
    }
}
