/*
 * Turns a run of remote seek presses into one absolute target. Each press moves the stored target
 * by a step that grows with the repeat count. The run restarts from the current position on a
 * direction change or when repeat is zero. finish hands back the target only for the direction in
 * progress and then clears the run.
 */
package site.renroren.android

/** Coalesces repeated seek steps in one direction into one absolute seek target. */
internal class RemoteSeekGesture {
    private var direction = 0
    var originMs = 0L
        private set
    var targetMs: Long? = null
        private set

    fun advance(direction: Int, repeat: Int, positionMs: Long, durationMs: Long): Long {
        require(direction == -1 || direction == 1)
        val newGesture = targetMs == null || this.direction != direction || repeat == 0
        if (newGesture) {
            val origin = positionMs.coerceAtLeast(0L)
            originMs = origin
            targetMs = origin
            this.direction = direction
        }
        // Repeats 0 to 4 step 10 s, 5 to 14 step 30 s, and 15 or more step 60 s. For example,
        // starting fresh at 100 s forward with repeat 5 gives 130 s.
        val step = when {
            repeat >= 15 -> 60_000L
            repeat >= 5 -> 30_000L
            else -> 10_000L
        }
        var next = checkNotNull(targetMs)
        next = if (direction < 0) {
            (next - step).coerceAtLeast(0L)
        } else {
            // The step is capped at the remaining headroom so the sum cannot overflow Long.
            next + step.coerceAtMost(Long.MAX_VALUE - next)
        }
        if (durationMs > 0L) next = next.coerceAtMost(durationMs)
        targetMs = next
        return next
    }

    fun finish(direction: Int): Long? {
        if (this.direction != direction) return null
        val target = targetMs
        cancel()
        return target
    }

    fun cancel() {
        targetMs = null
        direction = 0
    }
}
