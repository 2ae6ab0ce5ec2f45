package site.renroren.android.games

/** Which point the emulated console starts from. */
sealed class GameStart(val wire: String) {
    /** A brand-new run. */
    object Fresh : GameStart("")
    /** Resume the suspend point. */
    object Suspended : GameStart("suspend")
    /** Start from a manual state (1..10). */
    class Slot(slot: Int) : GameStart(slot.checked().toString())
}

/**
 * A slot outside 1..10 throws IllegalArgumentException when the Slot is built.
 */
private fun Int.checked(): Int {
    require(this in 1..10)
    return this
}
