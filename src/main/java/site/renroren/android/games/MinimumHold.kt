package site.renroren.android.games

import android.os.SystemClock

/**
 * Stretches a short quick-tap so the button stays down for at least [holdMs]. Buttons should call
 * [press] on finger-down and send UP only when [remaining] has elapsed.
 */
class MinimumHold(
    private val holdMs: Long = 80L,
    private val now: () -> Long = { SystemClock.uptimeMillis() },
) {
    private val pressedAt = HashMap<Int, Long>()

    // A repeat press restarts the timer.
    fun press(bit: Int) { pressedAt[bit] = now() }

    /** Milliseconds the bit should still be held before its UP may be sent (0 = already ≥ hold). */
    fun remaining(bit: Int): Long {
        // Removing makes each press answer once; unknown bits return 0.
        val t0 = pressedAt.remove(bit) ?: return 0L
        val held = now() - t0
        // With holdMs 80: held 30 → 50, held 100 → 0.
        return (holdMs - held).coerceAtLeast(0L)
    }
}
