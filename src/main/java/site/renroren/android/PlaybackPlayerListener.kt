package site.renroren.android

import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Keeps PlaybackService's per-item state in step with its player: the active source and document
 * progress on each item change, a fresh recovery for each server item, seeks in flight, document
 * checkpoints at load, pause and end, and recovery for a failed server item.
 */
internal class PlaybackPlayerListener(
    private val player: ExoPlayer,
    private val service: () -> PlaybackService,
) : Player.Listener {
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        val service = service()
        val document = service.documentSource(mediaItem)
        val server = mediaItem?.mediaId?.takeIf { document == null && PlaybackSource.permitsServerRecovery(it) }
        service.activeSource = document ?: server?.let { PlaybackSource.Server(it) }
        service.previousDocumentProgress = service.documentProgress
        // Every start, a repeat or a replay of the same document included, gets a new record, so
        // an earlier completion does not stick to a new play.
        service.documentProgress = document?.let { PlaybackService.DocumentProgress(it.id) }
        service.checkDocumentResume = document != null
        if (server != null) {
            service.recovery.reset(server)
            service.recoveryCount = 0
            service.transportFailureMessage = null
        }
        // Nothing observed for the previous item may start a recovery of this one.
        service.failedLoad = null
        service.networkDisruption = false
        service.seekInFlight = false
        service.lastPosition = player.currentPosition
        service.lastProgressAt = SystemClock.elapsedRealtime()
        PlaybackService.lastFailure = null
        PlaybackService.renderedFirstFrame = false
        PlaybackService.renderedSessionId = null
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        val service = service()
        if (playbackState != Player.STATE_BUFFERING) service.seekInFlight = false
        when (playbackState) {
            // The first ready state of a document records it in recents with its duration.
            Player.STATE_READY -> if (service.checkDocumentResume) {
                service.checkDocumentResume = false
                service.checkpointDocument()
            }
            // Marks the document completed.
            Player.STATE_ENDED -> service.checkpointDocument()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (!isPlaying) service().checkpointDocument()
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        // Cleared once the player leaves buffering; a stalled seek may then start recovery.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) service().seekInFlight = true
    }

    /**
     * The failure is kept for the screen; for a server item a recoverable one (e.g. a load that
     * lost its connection) starts recovery at once, so the activity sees recovery, not an error.
     */
    override fun onPlayerError(error: PlaybackException) {
        val service = service()
        val failure = PlaybackFailure.capture(player.currentMediaItem?.mediaId.orEmpty(), error)
        PlaybackService.lastFailure = failure
        if (service.activeSource is PlaybackSource.Server) service.beginRecovery(failure)
    }
}
