/*
 * Routes each media item to one of two Media3 factories. Items whose id PlaybackSource recognises
 * as a document go through a ContentDataSource, and all others go through a factory built on
 * LoopbackDataSource with the origin and token suppliers. Before a document load opens, its URI
 * scheme is checked against PlaybackSource's allowed document schemes. Supported types, the DRM
 * provider and the load error policy come from or go to the server factory only, so document
 * sources keep their defaults.
 */
package site.renroren.android

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.datasource.ContentDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException

class PlaybackMediaSourceFactory(
    context: Context,
    origin: () -> String,
    token: () -> String,
    private val server: DefaultMediaSourceFactory = DefaultMediaSourceFactory(
        LoopbackDataSource.Factory(origin, token),
    ),
) : MediaSource.Factory {
    /**
     * Each data source this factory hands out wraps a fresh ContentDataSource bound to the
     * constructor's context.
     */
    private val documents = DefaultMediaSourceFactory(
        DataSource.Factory { documentDataSource(context) },
    )

    override fun createMediaSource(mediaItem: MediaItem): MediaSource =
        if (PlaybackSource.isDocumentId(mediaItem.mediaId)) {
            documents.createMediaSource(mediaItem)
        } else {
            server.createMediaSource(mediaItem)
        }

    override fun getSupportedTypes(): IntArray = server.supportedTypes

    override fun setDrmSessionManagerProvider(
        drmSessionManagerProvider: DrmSessionManagerProvider,
    ): MediaSource.Factory = apply { server.setDrmSessionManagerProvider(drmSessionManagerProvider) }

    /**
     * The policy reaches only server-backed sources; document loads keep
     * DefaultMediaSourceFactory's own policy.
     */
    @Suppress("DEPRECATION")
    override fun setLoadErrorHandlingPolicy(
        loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    ): MediaSource.Factory = apply { server.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy) }

    private fun documentDataSource(context: Context): DataSource =
        ResolvingDataSource(ContentDataSource(context)) { spec -> resolveDocumentSpec(spec) }

    /**
     * ResolvingDataSource calls this before every open. The thrown IOException fails that load
     * instead of letting ContentDataSource read the URI.
     */
    private fun resolveDocumentSpec(spec: DataSpec): DataSpec {
        if (!PlaybackSource.allowsDocumentResource(spec.uri.scheme)) {
            throw IOException("A provider document cannot load network or filesystem media")
        }
        return spec
    }
}
