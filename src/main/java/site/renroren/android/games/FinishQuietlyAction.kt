package site.renroren.android.games

/** Forwards to the player's finishQuietly(). */
private class FinishQuietlyAction(private val target: GamePlayerActivity) : () -> Unit {
    /**
     * Keeps a strong reference to the activity for as long as this action lives.
     */
    override fun invoke() = target.finishQuietly()
}
