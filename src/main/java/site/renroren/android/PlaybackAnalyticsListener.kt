package site.renroren.android

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSourceException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import java.io.IOException

/**
 * Records load outcomes of the current server item for PlaybackService's stall check: a load error
 * (the player retries before it gives up) becomes failedLoad, and any completed load shows the
 * connection works again, clearing it and a network disruption. Also notes the first frame.
 */
internal class PlaybackAnalyticsListener(
    private val player: ExoPlayer,
    private val service: () -> PlaybackService,
) : AnalyticsListener {
    override fun onLoadError(
        eventTime: EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
    ) {
        if (wasCanceled) return
        val service = service()
        // Documents never recover, and loads of an item no longer playing do not count.
        val source = service.activeSource as? PlaybackSource.Server ?: return
        if (player.currentMediaItem?.mediaId != source.id) return
        val code = (error as? DataSourceException)?.reason ?: PlaybackException.ERROR_CODE_IO_UNSPECIFIED
        service.failedLoad = PlaybackFailure.capture(source.id, PlaybackException(error.message, error, code))
    }

    override fun onLoadCompleted(
        eventTime: EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
    ) {
        val service = service()
        service.failedLoad = null
        service.networkDisruption = false
    }

    override fun onRenderedFirstFrame(eventTime: EventTime, output: Any, renderTimeMs: Long) {
        PlaybackService.renderedSessionId = player.currentMediaItem?.mediaId
        PlaybackService.renderedFirstFrame = true
    }
}
