/*
 * Relays Media3 player callbacks to MainActivity, which owns all playback state. Most callbacks
 * refresh sizing or picture-in-picture first and then emit playback state when the player is
 * visible. Errors are turned into a user message and a response before they are emitted.
 */
package site.renroren.android

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/** Forwards player transitions back to their owning Activity. */
internal class MainActivityPlayerListener(private val activity: MainActivity) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        activity.videoSizing?.update()
        activity.updatePictureInPicture()
        // Sizing and picture-in-picture update even while hidden; source selection, handoff and
        // emission happen only when the player is visible.
        if (!activity.playerVisible) return
        activity.applySourceSelection()
        activity.completeLocalHandoff()
        activity.emitPlayback()
    }

    override fun onRenderedFirstFrame() {
        activity.firstFrameRendered = true
        activity.completeLocalHandoff()
        activity.emitPlayback()
    }

    override fun onPlayerError(error: PlaybackException) {
        if (!activity.playerVisible) return
        // While the service reports recovery for this session, the error is emitted as ordinary
        // playback state, with no message or dialog.
        if (PlaybackService.recovering(activity.activeSessionId)) {
            activity.emitPlayback()
            return
        }
        // A failure recorded by PlaybackService is used only when its sessionId matches the active
        // source id; otherwise one is captured from this error, with an empty id when no source is
        // active.
        val failure = PlaybackService.lastFailure?.takeIf { it.sessionId == activity.activeSourceId }
            ?: PlaybackFailure.capture(activity.activeSourceId ?: "", error)
        val message = if (activity.activeSource is PlaybackSource.Document) {
            activity.documentPlaybackFailure(error)
        } else failure.userMessage
        activity.completeReturnResponse(message)
        // The error dialog is shown only when no cast controls are present.
        if (activity.castControls == null) activity.showPlaybackError(message)
        activity.emitPlayback("error", message)
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        // Only seeks set seekPending; discontinuities for any other reason leave it unchanged.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) activity.seekPending = true
    }
}
