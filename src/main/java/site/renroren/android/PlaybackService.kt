/*
 * Plays media through an ExoPlayer exposed by a MediaSession, and runs a second session for web
 * music. It also saves positions for local documents and restarts network streams that have
 * stalled. A one-second `observe` loop on the main handler tracks position and saves document
 * progress. It clears failure state once `recovery` reports presentation available, and calls
 * `beginRecovery` after ten seconds of buffering without progress following a load failure or
 * network disruption. `beginRecovery` posts `queueRecovery`, which re-prepares the transport and
 * then stops, seeks and re-prepares the player; a generation number read before the asynchronous
 * callback lets the callback discard stale results. Companion functions reach this state through
 * `activeService`, which is set at the end of `onCreate` and cleared in `onDestroy`.
 */
package site.renroren.android

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import org.json.JSONObject

class PlaybackService : MediaSessionService() {
    /**
     * Built in onCreate and nulled in onDestroy; every reader returns early or skips its work
     * while it is null.
     */
    private var engine: ExoPlayer? = null

    /**
     * Handed to controllers by onGetSession; onDestroy releases its player before the session
     * itself.
     */
    private var session: MediaSession? = null

    /**
     * Session with id "web-music" around webMusic's session player, registered through addSession
     * rather than returned from onGetSession.
     */
    private var musicSession: MediaSession? = null

    private var webMusic: WebMusicPlayer? = null

    /**
     * The observe loop and recovery retries are posted here, so onDestroy can cancel all of them
     * with one call.
     */
    internal val main = Handler(Looper.getMainLooper())

    internal val recovery = PlaybackRecovery()

    /**
     * Incremented once for each recovery whose transport step succeeded; companion readers report
     * it only while the recovery session id matches.
     */
    internal var recoveryCount = 0

    internal var activeSource: PlaybackSource? = null

    /**
     * Progress applies only to the document whose id equals sourceId; checkpointDocument ignores
     * it otherwise.
     */
    internal var documentProgress: DocumentProgress? = null

    internal var previousDocumentProgress: DocumentProgress? = null

    internal var checkDocumentResume = false

    /**
     * Elapsed-realtime stamp that observe uses to throttle checkpoints to one every five seconds
     * while playing.
     */
    internal var lastDocumentCheckpointAt = 0L

    /**
     * Non-null means recovery gave up; observe then starts no new recovery, and recoveryFailed and
     * recoveryMessage report it.
     */
    internal var transportFailureMessage: String? = null

    internal var failedLoad: PlaybackFailure? = null

    /**
     * Set by defaultNetworkChanged while an item is loaded, so observe can treat a stall as a
     * connection failure even without failedLoad.
     */
    internal var networkDisruption = false

    /**
     * Lets a paused player that is waiting on a seek still count as stalled in observe.
     */
    internal var seekInFlight = false

    internal var lastPosition = 0L

    /**
     * Stall clock: it advances only when currentPosition changes.
     */
    internal var lastProgressAt = 0L

    internal val documentRecents: DocumentRecents
        get() = (application as RenroRenApplication).documentRecents

    internal data class DocumentProgress(
        val sourceId: String,
        var durationMs: Long = 0L,
        var completed: Boolean = false,
    )

    /**
     * Returns null when the item is null, has no local configuration, or its id is not a document
     * id; persisted is false when the extras or the key are missing.
     */
    internal fun documentSource(item: MediaItem?): PlaybackSource.Document? {
        val configuration = item?.localConfiguration ?: return null
        if (!PlaybackSource.isDocumentId(item.mediaId)) return null
        val id = item.mediaId
        val uri = configuration.uri
        val title = item.mediaMetadata.title?.toString().orEmpty()
        val mime = configuration.mimeType
        val persisted = item.mediaMetadata.extras?.getBoolean("documentPersisted") == true
        return PlaybackSource.Document(id, uri, title, mime, persisted)
    }

    /**
     * Writes only when the active source is a document, the player's current item has that id, and
     * the progress entry belongs to the same id, so one document's position is never saved under
     * another.
     */
    internal fun checkpointDocument() {
        val player = engine ?: return
        val source = activeSource as? PlaybackSource.Document ?: return
        if (player.currentMediaItem?.mediaId != source.id) return
        val progress = documentProgress?.takeIf { it.sourceId == source.id } ?: return
        // A non-positive duration means it is not yet known, so the last known duration is kept.
        if (player.duration > 0) progress.durationMs = player.duration
        // Completion is only ever set here, never cleared.
        if (player.playbackState == Player.STATE_ENDED) progress.completed = true
        documentRecents.checkpoint(source, player.currentPosition, progress.durationMs, progress.completed)
        // Checkpoints started elsewhere also restart observe's five-second throttle.
        lastDocumentCheckpointAt = SystemClock.elapsedRealtime()
    }

    // Polls once a second to checkpoint documents and to detect playback stalled by the network.
    private val observe = object : Runnable {
        override fun run() {
            val player = engine ?: return
            val now = SystemClock.elapsedRealtime()
            // With the last checkpoint at 6_500 and now at 12_000, 5_500 ≥ 5_000, so it
            // checkpoints; paused playback is never checkpointed from here.
            if (now - lastDocumentCheckpointAt >= 5_000 && player.isPlaying) {
                checkpointDocument()
            }
            // A player stuck at one position keeps the old lastProgressAt, so now minus
            // lastProgressAt grows toward the ten-second stall limit.
            if (player.currentPosition != lastPosition) {
                lastPosition = player.currentPosition
                lastProgressAt = now
            }
            // Once recovery reports playback presentable, all three failure records are cleared,
            // which also removes the failure the stall check below needs.
            if (
                recovery.presentationAvailable(
                    ready = player.playbackState == Player.STATE_READY,
                    ended = player.playbackState == Player.STATE_ENDED,
                    positionMs = player.currentPosition,
                    playing = player.playWhenReady,
                )
            ) {
                transportFailureMessage = null
                failedLoad = null
                lastFailure = null
            }
            // A recorded load failure takes precedence; otherwise a network disruption yields a
            // synthetic connection failure carrying the recovery session id, or an empty one if
            // there is none.
            val loadFailure = failedLoad ?: if (networkDisruption) {
                PlaybackFailure(
                    sessionId = recovery.sessionId.orEmpty(),
                    code = PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    codeName = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED",
                    causes = emptyList(),
                    httpStatus = null,
                    responseBody = null,
                    connectionFailure = true,
                )
            } else {
                null
            }
            // Example: buffering with playWhenReady set, position 30_000, buffered 30_250 (within
            // the 250 ms margin) and no progress for 10 s, so recovery begins; a buffer at 30_300
            // would keep waiting.
            if (
                !recovery.recovering &&
                transportFailureMessage == null &&
                loadFailure != null &&
                player.playbackState == Player.STATE_BUFFERING &&
                (player.playWhenReady || seekInFlight) &&
                player.bufferedPosition <= player.currentPosition + 250L &&
                now - lastProgressAt >= 10_000L
            ) {
                beginRecovery(loadFailure)
            }
            // Reschedules itself; the loop ends when engine is null, since that path returns
            // first, or when onDestroy removes the handler's callbacks.
            main.postDelayed(this, 1_000)
        }
    }

    /**
     * Ignores documents and failures that are not recoverable connection failures, and stops if
     * recovery.begin declines the current position and play intent.
     */
    internal fun beginRecovery(failure: PlaybackFailure) {
        val player = engine ?: return
        if (
            playingDocument() ||
            !failure.recoverableConnectionFailure ||
            !recovery.begin(player.currentPosition, player.playWhenReady)
        ) {
            return
        }
        // Kept so a later failRecovery can show this failure's user message.
        lastFailure = failure
        // Posted rather than called, so queueRecovery runs after the current callback returns.
        main.post { queueRecovery() }
    }

    /**
     * After this, observe starts no new recovery because transportFailureMessage is set.
     */
    private fun failRecovery(message: String) {
        recovery.failed()
        transportFailureMessage = message
    }

    internal fun queueRecovery() {
        val player = engine ?: return
        val app = application as RenroRenApplication
        if (playingDocument() || !recovery.recovering) return
        if (recovery.checkingTransport || recovery.prepared) return
        // Returns quietly while offline; defaultNetworkChanged calls this again when a network
        // becomes available.
        if (!app.networks.available) return
        // Captured before the asynchronous transport call so its callback can detect that recovery
        // moved on.
        val generation = recovery.generation
        val sessionId = recovery.sessionId
        // Gives up when the player moved to another item or recovery.attempt refuses, using the
        // last failure's message when there is one.
        if (player.currentMediaItem?.mediaId != sessionId || !recovery.attempt()) {
            failRecovery(lastFailure?.userMessage ?: "The connection to this server could not be restored. Try again.")
            return
        }
        // Re-establish the transport before preparing playback again.
        app.networks.prepareTransport(app.connection.handle) { error ->
            if (engine !== player || recovery.generation != generation) return@prepareTransport
            if (player.currentMediaItem?.mediaId != sessionId) return@prepareTransport
            if (!recovery.transportChecked(generation)) return@prepareTransport
            if (error != null) {
                // Retries after one second only while runtime retry is allowed and fewer than two
                // attempts were made; the posted retry checks the generation again.
                if (app.connection.canRetryRuntime() && recovery.attempts < 2) {
                    main.postDelayed({ if (recovery.generation == generation) queueRecovery() }, 1_000)
                } else {
                    failRecovery("The server connection could not be restored. Close this video and reconnect your profile.")
                }
                return@prepareTransport
            }
            // Seek target and play intent are set before prepare, so the new load starts at the
            // saved position.
            recoveryCount++
            recovery.preparePlayback()
            failedLoad = null
            transportFailureMessage = null
            if (player.playbackState != Player.STATE_IDLE) player.stop()
            player.seekTo(recovery.targetMs)
            player.playWhenReady = recovery.playWhenReady
            player.prepare()
        }
    }

    /**
     * The companion's lastFailure outlives service instances, so it is cleared for the new one.
     */
    override fun onCreate() {
        super.onCreate()
        lastFailure = null
        val app = application as RenroRenApplication
        val connection = app.connection
        // Origin and token are supplied as lambdas, so each load reads the connection's current
        // values.
        val factory: MediaSource.Factory = PlaybackMediaSourceFactory(
            context = this,
            origin = { connection.mediaOrigin },
            token = { connection.bridgeToken },
        )
        // Media audio attributes with focus handling enabled, pausing on noisy-audio events, and
        // 10-second seek steps.
        val player = ExoPlayer.Builder(
            this,
            DefaultRenderersFactory(this).setEnableAudioFloatOutput(true),
        )
            .setMediaSourceFactory(factory)
            .setSeekBackIncrementMs(10_000L)
            .setSeekForwardIncrementMs(10_000L)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        engine = player
        diagnostics = PlaybackDiagnostics(player)
        player.addAnalyticsListener(PlaybackAnalyticsListener(player) { this })
        player.addListener(PlaybackPlayerListener(player) { this })

        // The session player forwards actions to togetherIntent and reports false when none is
        // installed.
        session = MediaSession.Builder(this, TogetherPlayer(player) { action, position ->
            togetherIntent?.invoke(action, position) ?: false
        })
            .setCallback(
                object : MediaSession.Callback {
                    override fun onConnect(
                        session: MediaSession,
                        controller: MediaSession.ControllerInfo,
                    ): MediaSession.ConnectionResult {
                        // Only this app's own package or trusted controllers may connect.
                        if (controller.packageName == packageName || controller.isTrusted) {
                            return super.onConnect(session, controller)
                        }
                        return MediaSession.ConnectionResult.reject()
                    }

                    // Document items are accepted only from this app with an accepted URI, and
                    // other items only from the connection's media origin; one rejected item fails
                    // the whole batch.
                    override fun onAddMediaItems(
                        session: MediaSession,
                        controller: MediaSession.ControllerInfo,
                        mediaItems: MutableList<MediaItem>,
                    ): ListenableFuture<MutableList<MediaItem>> {
                        for (item in mediaItems) {
                            val uri = item.localConfiguration?.uri
                            val localDocument = PlaybackSource.isDocumentId(item.mediaId)
                            val accepted = if (localDocument) {
                                controller.packageName == packageName &&
                                    uri != null && PlaybackSource.acceptsDocumentUri(
                                        uri.scheme,
                                        uri.authority,
                                        uri.path,
                                    )
                            } else ProfileConnection.sameOrigin(
                                uri.toString(),
                                connection.mediaOrigin,
                            )
                            if (!accepted) return Futures.immediateFailedFuture(
                                SecurityException("Untrusted media URL"),
                            )
                        }
                        // Saves the current document's position before the new items replace it.
                        checkpointDocument()
                        return Futures.immediateFuture(mediaItems)
                    }
                },
            )
            .build()
        val native = WebMusicPlayer()
        val nativeSession = MediaSession.Builder(this, native.sessionPlayer)
            .setId("web-music")
            .setCallback(
                object : MediaSession.Callback {
                    override fun onConnect(
                        session: MediaSession,
                        controller: MediaSession.ControllerInfo,
                    ): MediaSession.ConnectionResult {
                        if (controller.packageName == packageName || controller.isTrusted) {
                            return super.onConnect(session, controller)
                        }
                        return MediaSession.ConnectionResult.reject()
                    }
                },
            )
            .build()
        addSession(nativeSession)
        musicSession = nativeSession
        webMusic = native
        // Published only after both sessions exist; then the observe loop starts.
        activeService = this
        main.post(observe)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    /**
     * Saves the document position, stops both players, empties the playlist and stops the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        checkpointDocument()
        webMusic?.stop()
        engine?.run {
            stop()
            clearMediaItems()
        }
        stopSelf()
    }

    override fun onDestroy() {
        // Runs before engine is nulled, because checkpointDocument needs the player.
        checkpointDocument()
        main.removeCallbacksAndMessages(null)
        // Clears the reference only if no newer instance replaced it.
        if (activeService === this) activeService = null
        session?.run {
            player.release()
            release()
        }
        musicSession?.release()
        webMusic?.release()
        musicSession = null
        webMusic = null
        session = null
        engine = null
        activeSource = null
        diagnostics = null
        super.onDestroy()
    }

    companion object {
        private var activeService: PlaybackService? = null

        internal var togetherIntent: ((action: String, positionMs: Long?) -> Boolean)? = null

        @Volatile
        internal var lastFailure: PlaybackFailure? = null

        @Volatile
        internal var renderedFirstFrame = false

        @Volatile
        internal var renderedSessionId: String? = null

        @Volatile
        internal var diagnostics: PlaybackDiagnostics? = null
            private set

        /**
         * Throws IllegalArgumentException when no service instance is running.
         */
        internal fun updateWebMusic(value: JSONObject, owner: (JSONObject) -> Unit) {
            val player = activeService?.webMusic
                ?: throw IllegalArgumentException("Native media service is unavailable")
            player.update(value, owner)
        }

        internal fun detachWebMusic(owner: (JSONObject) -> Unit) {
            activeService?.webMusic?.detach(owner)
        }

        /**
         * Acts only on the player's current item id; a null or negative seek becomes 0, and an
         * unknown kind returns false.
         */
        internal fun applyTogetherIntent(
            id: String,
            kind: String,
            positionMs: Long? = null,
        ): Boolean {
            val player = activeService?.engine ?: return false
            if (player.currentMediaItem?.mediaId != id) return false
            when (kind) {
                "play", "resume" -> player.play()
                "pause" -> player.pause()
                "seek" -> player.seekTo((positionMs ?: 0L).coerceAtLeast(0L))
                else -> return false
            }
            return true
        }

        /**
         * Maps each audio and subtitle rendition's format id to its URL, skipping renditions that
         * lack either; a subtitle with the same id as an audio rendition overwrites it.
         */
        internal fun trackRenditions(): Map<String, String> {
            check(Looper.myLooper() == Looper.getMainLooper()) { "Read track renditions on the main thread" }
            val manifest = activeService?.engine?.currentManifest as? HlsManifest
                ?: return emptyMap()
            val result = mutableMapOf<String, String>()
            listOf(manifest.multivariantPlaylist.audios, manifest.multivariantPlaylist.subtitles)
                .forEach { group: List<HlsMultivariantPlaylist.Rendition> ->
                    group.forEach { rendition: HlsMultivariantPlaylist.Rendition ->
                        val id = rendition.format.id ?: return@forEach
                        val url = rendition.url ?: return@forEach
                        result[id] = url.toString()
                    }
                }
            return result
        }

        internal fun resetFailure() {
            lastFailure = null
        }

        internal fun recovering(id: String?): Boolean {
            val service = activeService ?: return false
            return id != null &&
                service.recovery.sessionId == id &&
                service.recovery.recovering
        }

        /**
         * Returns 0 when no service is running or the id is not the recovery session's.
         */
        internal fun recoveryCount(id: String?) =
            activeService?.takeIf { it.recovery.sessionId == id }?.recoveryCount ?: 0

        internal fun recoveryFailed(id: String?) =
            activeService?.takeIf { it.recovery.sessionId == id }
                ?.transportFailureMessage != null

        internal fun recoveryPosition(id: String?): Long? {
            val service = activeService
                ?.takeIf { it.recovery.sessionId == id && it.recovery.recovering }
                ?: return null
            return service.recovery.targetMs
        }

        /**
         * Outside recovery this returns the failure message, which may be null; during recovery it
         * reports whether a network is available.
         */
        internal fun recoveryMessage(id: String?): String? {
            val service = activeService?.takeIf { it.recovery.sessionId == id }
                ?: return null
            if (!service.recovery.recovering) return service.transportFailureMessage
            val app = service.application as RenroRenApplication
            return if (app.networks.available) {
                "Reconnecting to this server…"
            } else {
                "Waiting for a network connection…"
            }
        }

        /**
         * Returns true whenever this id is recovering, even if recovery.seek declines, so callers
         * treat the seek as handled; the player seeks only when it is accepted.
         */
        internal fun seekDuringRecovery(id: String, targetMs: Long): Boolean {
            val service = activeService ?: return false
            if (!recovering(id)) return false
            if (service.recovery.seek(targetMs)) {
                service.engine?.seekTo(targetMs)
            }
            return true
        }

        /**
         * The active source counts only while the player's current item still has its id.
         */
        internal fun currentDocument(): PlaybackSource.Document? {
            val source = activeService?.activeSource as? PlaybackSource.Document ?: return null
            return source.takeIf { activeService?.engine?.currentMediaItem?.mediaId == it.id }
        }

        internal fun checkpointCurrentDocument(uri: Uri? = null) {
            check(Looper.myLooper() == Looper.getMainLooper())
            val service = activeService ?: return
            // With a uri, saves only when it matches the current document.
            if (uri != null && currentDocument()?.uri != uri) return
            service.checkpointDocument()
        }

        internal fun currentDocumentResumePosition(uri: Uri): Long? {
            check(Looper.myLooper() == Looper.getMainLooper())
            val service = activeService ?: return null
            if (currentDocument()?.uri != uri) return null
            val player = service.engine ?: return null
            // The resume position is derived by DocumentResume from the live position, duration
            // and ended state.
            return DocumentResume.position(
                positionMs = player.currentPosition,
                durationMs = player.duration,
                completed = player.playbackState == Player.STATE_ENDED,
            )
        }

        internal fun playingDocument() = currentDocument() != null

        /**
         * Documents are ignored; any loaded item is marked disrupted, and during recovery an error
         * without runtime retry fails it, while an available network queues another attempt.
         */
        internal fun defaultNetworkChanged(available: Boolean, error: Throwable? = null) {
            if (playingDocument()) return
            val service = activeService ?: return
            if (service.engine?.currentMediaItem != null) service.networkDisruption = true
            if (!service.recovery.recovering) return
            if (error != null) {
                val app = service.application as RenroRenApplication
                if (!app.connection.canRetryRuntime()) {
                    service.failRecovery(
                        "The server connection could not be restored. Close this video and reconnect your profile.",
                    )
                    return
                }
            }
            if (available) service.queueRecovery()
        }
    }
}
