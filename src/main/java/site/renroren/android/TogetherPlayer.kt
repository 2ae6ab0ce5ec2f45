/*
 * Wraps a Media3 player so that each playback command goes to a callback first, and the wrapped
 * player acts only when the callback returns false. Skip and default-position requests are turned
 * into absolute seeks, so they reach the same callback.
 */
package site.renroren.android

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player

internal class TogetherPlayer(
    player: Player,
    private val consume: (action: String, position: Long?) -> Boolean,
) : ForwardingPlayer(player) {
    override fun play() {
        if (!consume("play", null)) super.play()
    }

    override fun pause() {
        if (!consume("pause", null)) super.pause()
    }

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        // The flag is mapped to the same action names that play() and pause() use.
        if (!consume(if (playWhenReady) "play" else "pause", null)) super.setPlayWhenReady(playWhenReady)
    }

    override fun seekTo(positionMs: Long) {
        // Only the callback's copy of the position is clamped at zero; the wrapped player still
        // gets the raw value.
        if (!consume("seek", positionMs.coerceAtLeast(0L))) super.seekTo(positionMs)
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        if (!consume("seek", positionMs.coerceAtLeast(0L))) super.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekBack() {
        seekTo((currentPosition - seekBackIncrement).coerceAtLeast(0L))
    }

    override fun seekForward() {
        val target = currentPosition + seekForwardIncrement
        // Position 9000, increment 15000 and duration 20000 give 20000; a duration of zero or less
        // leaves the target uncapped.
        seekTo(if (duration > 0L) target.coerceAtMost(duration) else target)
    }

    override fun seekToDefaultPosition() = seekTo(0L)

    override fun seekToDefaultPosition(mediaItemIndex: Int) = seekTo(mediaItemIndex, 0L)
}
