/*
 * Connects a JSON command channel to a Google Cast session on Android. handle validates each named
 * command, calls the CastSession or RemoteMediaClient, and answers through a reply callback, while
 * emit pushes state and session-ended events. Device selection, capability probing, media loading
 * and track changes each keep one pending request slot with a main-looper timeout.
 * finishSelection, finishProbe, finishLoad and finishTrackChange settle those slots when session
 * callbacks, media status updates, receiver messages or the one-second ticker see completion.
 * initialize registers the session listener and starts the ticker before any session command runs,
 * and close removes them.
 */
package site.renroren.android

import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.mediarouter.app.MediaRouteChooserDialog
import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Holds all Cast state for one activity. The activity is used for the Play services check, the UI
 * mode, the CastContext and the chooser dialog, and emit receives each pushed event object.
 */
internal class NativeCastSender(private val activity: FragmentActivity, private val emit: (JSONObject) -> Unit) {
  /**
   * Evaluated once, on first use. A television UI mode counts as unsupported even when Play
   * services is available, and the Play services result is not checked again later.
   */
  private val castingSupported by lazy { activity.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK != Configuration.UI_MODE_TYPE_TELEVISION && supported() }
  fun supportsCasting(): Boolean = castingSupported
  private fun supported() = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
  /**
   * attached is the session whose media callback and message receiver are registered. Only
   * connected sets it, and disconnected and close clear it. selectingSession is recorded only
   * while a selection is open, so onSessionStartFailed reacts only to that session.
   * receiverCapabilities is cleared for each new session and filled by a successful finishProbe.
   */
  private var context: CastContext? = null; internal var attached: CastSession? = null; private var selectingSession: CastSession? = null; private var selection: CastRequest<JSONObject>? = null; private var receiverCapabilities: JSONObject? = null
  /**
   * requestedUrl and requestedPlaybackId describe the pending load, and checkLoadReadiness
   * compares the receiver's contentId with requestedUrl. initialTrackParams keeps the castLoad
   * params so finishLoad can choose the requested audio and subtitle. initialTracksApplied is set
   * once that selection has started, so the next finishLoad call completes the load instead of
   * selecting again. probeId must match the requestId in the receiver's reply.
   */
  private var load: CastRequest<JSONObject>? = null; private val handler = Handler(Looper.getMainLooper()); private var requestedUrl = ""; private var requestedPlaybackId = ""; private var lastLoadTrackDiagnostics: JSONObject? = null; private var initialTrackParams: JSONObject? = null; private var initialTracksApplied = false; private val ownership = CastOwnership(); private var probe: CastRequest<JSONObject>? = null; private var probeId = ""
  /**
   * trackChange is a single slot for one track change at a time. expectedTrackIds holds the ids
   * the receiver must report as active before the change counts as confirmed. trackMappingError
   * holds the published-name index error from the most recent boundTracks call, or null.
   */
  private var trackChange: CastRequest<JSONObject>? = null; private var trackOwner = ""; private var expectedTrackIds = longArrayOf(); private val trackTimeout = Runnable { finishTrackChange("Chromecast did not confirm the selected tracks") }; private var trackMappingError: String? = null
  /**
   * Custom message namespace used both for the outgoing probe and for the incoming probe-result.
   * connected registers the receiver callback on it.
   */
  private val namespace = "urn:x-cast:site.renroren.capabilities"
  /**
   * Posted 15 s after castLoad. Diagnostics are captured first, so state keeps reporting the track
   * picture as it was at the deadline. The message depends on initialTracksApplied: if it is still
   * false, the receiver never exposed track metadata matching the requested stream indexes.
   * Because the error is non-null, finishLoad skips its track-selection phase and completes the
   * load directly.
   */
  private val loadTimeout = Runnable { lastLoadTrackDiagnostics = trackDiagnostics(); finishLoad(if (initialTracksApplied) "Chromecast did not confirm playback" else "Chromecast did not report the selected source track metadata before the playback deadline") }
  /**
   * castProbe requires a connected session with video-out capability, a requestId of 1 to 128
   * characters and 1 to 64 candidates. It sends them unchanged in a probe message and posts this
   * timeout 5 s later. If the send reports failure, the probe ends only while the same session is
   * attached and the slot still holds that request. The answer itself arrives through messages.
   */
  private val probeTimeout = Runnable { finishProbe(null, "Chromecast did not report its media capabilities") }
  /**
   * Reposts itself every 1000 ms until the handler callbacks are removed, which only close does.
   * With no session attached it only reschedules. Otherwise pending load and track checks run and
   * a state event is emitted, even when no status callback arrives.
   */
  private val ticker = object : Runnable { override fun run() { if (attached != null) { checkLoadReadiness(); checkTrackChange(); stateEvent() }; handler.postDelayed(this, 1000L) } }
  /**
   * Registered on the attached session's client by connected and unregistered when that session is
   * replaced, detached or closed.
   */
  private val mediaCallback = object : RemoteMediaClient.Callback() { override fun onStatusUpdated() { checkLoadReadiness(); checkTrackChange(); stateEvent() } }
  /**
   * Malformed JSON is dropped. Every other message is ignored unless four conditions hold: a probe
   * is pending on the attached session, the sender's device id equals that session's device, the
   * type is probe-result, and the requestId equals probeId.
   */
  private val messages = Cast.MessageReceivedCallback { device, _, message ->
    runCatching { JSONObject(message) }.getOrNull()?.let { payload ->
      val activeProbe = probe
      if (activeProbe?.session === attached && device.deviceId == attached?.castDevice?.deviceId && payload.optString("type") == "probe-result" && payload.optString("requestId") == probeId) finishProbe(payload, null)
    }
  }
  /**
   * Posted by castSelect for 2 × 60_000 = 120_000 ms, in case the chooser is neither used nor
   * cancelled.
   */
  private val selectionTimeout = Runnable { finishSelection(null, "Cast device selection did not complete") }
  /**
   * Only events for the attached session detach it. A suspension fails the pending load and probe
   * but keeps attached, so a pending track change or selection stays open.
   */
  private val sessions = object : SessionManagerListener<CastSession> {
    // A starting session is remembered only while a selection is open, so a failure of a session
    // started elsewhere does not end the selection.
    override fun onSessionStarting(session: CastSession) { if (selection != null) selectingSession = session }
    override fun onSessionStarted(session: CastSession, id: String) = connected(session)
    override fun onSessionResumed(session: CastSession, suspended: Boolean) = connected(session)
    // The Cast error code is put in the message, for example "Cast connection failed (15)" for
    // code 15.
    override fun onSessionStartFailed(session: CastSession, error: Int) { if (selectingSession === session) finishSelection(null, "Cast connection failed ($error)") }
    override fun onSessionEnding(session: CastSession) {}
    // Both an ended session and a failed resume detach only when they concern the attached
    // session. Other sessions are ignored.
    override fun onSessionEnded(session: CastSession, error: Int) { if (attached === session) disconnected() }
    override fun onSessionResumeFailed(session: CastSession, error: Int) { if (attached === session) disconnected() }
    override fun onSessionSuspended(session: CastSession, reason: Int) {
      if (attached !== session) return
      finishLoad("Cast connection interrupted")
      finishProbe(null, "Cast connection interrupted")
    }
    override fun onSessionResuming(session: CastSession, id: String) {}
  }

  /**
   * Returns false without a connected session and media client. With rejoin set, when the receiver
   * is playing or paused on a video whose custom data has a non-blank fileId and this
   * playbackSessionId, ownership is confirmed first, so a rejoining sender can take over that
   * playback. The final answer comes from ownership.canCommit, which gets the receiver's current
   * playbackSessionId and its playing and paused flags.
   */
  fun canCommitPlayback(playbackSessionId: String, rejoin: Boolean = false): Boolean {
    val session = attached?.takeIf(CastSession::isConnected)
    val client = session?.remoteMediaClient ?: return false
    if (rejoin && client.mediaInfo?.customData?.optString("mediaKind") == "video" &&
        client.mediaInfo?.customData?.optString("fileId").orEmpty().isNotBlank() &&
        client.mediaInfo?.customData?.optString("playbackSessionId") == playbackSessionId &&
        client.playerState in listOf(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.PLAYER_STATE_PAUSED))
      ownership.confirm(playbackSessionId)
    return ownership.canCommit(playbackSessionId, client.mediaInfo?.customData?.optString("playbackSessionId").orEmpty(), client.playerState == MediaStatus.PLAYER_STATE_PLAYING, client.playerState == MediaStatus.PLAYER_STATE_PAUSED)
  }
  /**
   * Idempotent after the first success. context is assigned before connected is called, because
   * connected compares against context's session manager. An already-current session is adopted
   * immediately, and the ticker is posted once here.
   */
  private fun initialize(): CastContext {
    context?.let { return it }
    if (!supportsCasting()) throw IllegalStateException("Google Cast requires Google Play services on this device")
    return CastContext.getSharedInstance(activity).also { context = it; it.sessionManager.addSessionManagerListener(sessions, CastSession::class.java); it.sessionManager.currentCastSession?.let(::connected); handler.post(ticker) }
  }

  /**
   * reply gets either a result with a null error or a null result with a message. Exceptions are
   * turned into error replies by the catch below.
   */
  fun handle(method: String, params: JSONObject, reply: (JSONObject?, String?) -> Unit) {
    try {
      // castState never fails on unsupported devices. It skips initialize and reports supported as
      // false alongside the disconnected state.
      if (method == "castState") {
        if (supportsCasting()) initialize()
        return reply(state().put("supported", supportsCasting()), null)
      }
      // Every other command initializes first, so on an unsupported device it fails with the Play
      // services message.
      val context = initialize()
      // Playback-control commands need the caller's playbackSessionId to pass
      // ownership.requireCurrent against the receiver's current one. A missing id is passed as an
      // empty string. castLoad, castProbe and castSelect skip this check.
      if (method in setOf("castPlay", "castPause", "castSeek", "castVolume", "castMute", "castStop", "castSelectTrack")) requireOwned(params)
      // castSeek converts seconds to milliseconds, so 12.5 becomes 12500 ms. Negative or
      // non-finite positions fail the require, which produces the message "Failed requirement.".
      // castVolume accepts 0.0 to 1.0 and castMute replies with state at once, without waiting for
      // the receiver. castStop ends the whole session with stopCasting set only after a successful
      // stop, and only while the receiver still shows the caller's playbackSessionId.
      when (method) {
        "castPlay" -> complete(requireClient().play(), reply)
        "castPause" -> complete(requireClient().pause(), reply)
        "castSeek" -> { val position = params.getDouble("position"); require(position.isFinite() && position >= 0.0); complete(requireClient().seek(MediaSeekOptions.Builder().setPosition((position * 1000).toLong()).build()), reply) }
        "castVolume" -> { params.getDouble("volume").let { require(it.isFinite() && it in 0.0..1.0); requireSession().setVolume(it) }; reply(state(), null) }
        "castMute" -> { requireSession().setMute(params.getBoolean("muted")); reply(state(), null) }
        "castSelectTrack" -> selectTrack(params, reply)
        "castStop" -> complete(requireClient().stop(), reply) { if (currentPlaybackId() == params.optString("playbackSessionId")) context.sessionManager.endCurrentSession(true) }
        "castSelect" -> {
          // Only one chooser may be open at a time. A second castSelect fails without touching the
          // first.
          if (selection != null) throw IllegalStateException("Cast selection is already open")
          // Already connected: the reply is the current state and no dialog is shown.
          if (attached?.isConnected == true) return reply(state(), null)
          // The reply waits for the first of four things: connected finishing the selection,
          // cancellation, a failed session start, or the two-minute timeout. The request is tied
          // to whatever session was attached before, which may be null.
          val request = CastRequest<JSONObject>(attached, reply).also { selection = it }
          MediaRouteChooserDialog(activity, androidx.appcompat.R.style.Theme_AppCompat_Dialog).apply {
            // If discovery is unavailable, this throws after selection is set. The catch then ends
            // that selection, so the slot does not stay occupied.
            routeSelector = context.mergedSelector ?: throw IllegalStateException("Cast discovery is unavailable")
            setOnCancelListener { if (selection === request) finishSelection(null, "Cast selection cancelled") }
            show()
          }
          // 2 * 60_000L = 120_000 ms.
          handler.postDelayed(selectionTimeout, 2 * 60_000L)
        }
        "castProbe" -> { if (probe != null) throw IllegalStateException("Cast capability probe is already running"); val session = requireSession(); if (session.castDevice?.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT) != true) throw IllegalStateException("Choose a video-capable Cast device"); probeId = params.getString("requestId"); require(probeId.length in 1..128); val candidates = params.getJSONArray("candidates").also { require(it.length() in 1..64) }; probe = CastRequest(session, reply); handler.postDelayed(probeTimeout, 5_000); session.sendMessage(namespace, JSONObject().put("type", "probe").put("requestId", probeId).put("candidates", candidates).toString()).setResultCallback { if (!it.status.isSuccess && attached === session) probe?.takeIf { current -> current.owns(session, reply) }?.let { finishProbe(null, "Cast capability request failed") } } }
        "castLoad" -> {
          // Only one load may be pending. The error is replied directly, because the pending load
          // was created by a different call.
          if (load != null) throw IllegalStateException("Cast is already loading")
          val url = params.getString("mediaUrl")
          val mediaContentType = params.getString("contentType")
          // Validation runs before any load state changes, so a rejected URL leaves the previous
          // load fields intact.
          validateMediaUrl(url, mediaContentType)
          // startAt is in seconds and defaults to 0. It is converted to milliseconds for
          // setCurrentTime, so 61.25 becomes 61250 ms.
          val startAt = params.optDouble("startAt", 0.0)
          require(startAt.isFinite() && startAt >= 0.0)
          val playbackSessionId = params.getString("playbackSessionId")
          // Both ids allow 1 to 128 letters, digits, underscores or hyphens, so later string
          // comparisons against custom data are exact.
          require(Regex("[A-Za-z0-9_-]{1,128}").matches(playbackSessionId))
          val fileId = params.getString("fileId")
          require(Regex("[A-Za-z0-9_-]{1,128}").matches(fileId))
          // The custom data carries playbackSessionId, fileId, mediaKind video, the stream
          // inventory and the validated HDR description. boundTracks, trackDiagnostics and
          // canCommitPlayback read these back from the receiver's media info, not from sender
          // fields. An invalid videoHdr throws here and aborts the load.
          val info = MediaInfo.Builder(url)
            .setContentType(mediaContentType)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setCustomData(JSONObject().put("playbackSessionId", playbackSessionId).put("fileId", fileId).put("mediaKind", "video").put("streamInventory", params.optJSONObject("streamInventory")).also { custom -> validatedVideoHdr(params.optJSONObject("videoHdr"))?.let { custom.put("videoHdr", it) } })
            .apply {
              // Side-loaded subtitle tracks are numbered from 1_000_000_000 plus their source index.
              NativeTrackInventory.parse(params.optJSONObject("streamInventory")).filter { it.url.isNotBlank() }.map { track ->
                validateSubtitleUrl(url, track.url)
                // Every inventory entry with a non-blank url becomes a text subtitle track. Its
                // sourceId custom data is the first key boundTracks matches on. A single failing
                // subtitle URL aborts the whole load, and a blank language is sent as "und".
                MediaTrack.Builder(1_000_000_000L + track.index, MediaTrack.TYPE_TEXT)
                  .setContentId(track.url)
                  .setContentType("text/vtt")
                  .setName(track.label)
                  .setLanguage(track.language.ifBlank { "und" })
                  .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                  .setCustomData(JSONObject().put("sourceId", track.id))
                  .build()
              }.takeIf(List<MediaTrack>::isNotEmpty)?.let(::setMediaTracks)
            }.build()
          // The session and client are resolved before any field changes. Without a connected
          // receiver the command fails with the previous load state untouched.
          val session = requireSession()
          requireClient().also {
            initialTrackParams = params
            initialTracksApplied = false
            lastLoadTrackDiagnostics = null
            // Earlier ownership confirmation is dropped. Only a successful finishLoad confirms the
            // new playbackSessionId.
            ownership.reset()
            requestedUrl = url
            requestedPlaybackId = playbackSessionId
            load = CastRequest(session, reply)
            // The 15_000 ms deadline covers both the receiver starting playback and the initial
            // track selection.
            handler.postDelayed(loadTimeout, 15_000)
            // A rejected load ends the request only while the same session is attached and the
            // slot still holds this call's request. A successful result completes nothing here:
            // completion waits for checkLoadReadiness to see PLAYING on requestedUrl.
            it.load(MediaLoadRequestData.Builder().setMediaInfo(info).setCurrentTime((startAt * 1000).toLong()).setAutoplay(true).build()).setResultCallback { result -> if (!result.status.isSuccess && attached === session) load?.takeIf { active -> active.owns(session, reply) }?.let { finishLoad("Chromecast rejected this presentation") } }
          }
        }
        else -> throw IllegalStateException("Unsupported Cast command")
      }
    } catch (error: Exception) {
      // A null exception message falls back to a generic text.
      val message = error.message ?: "Cast command failed"
      // For the three pending-slot commands, an error is routed through the finish method only
      // when the slot holds this same call's request, so its timeout and slot are cleared.
      // Otherwise the error is replied directly.
      if (method == "castLoad") load?.takeIf { it.owns(attached, reply) }?.let { finishLoad(message); return }
      if (method == "castProbe") probe?.takeIf { it.owns(attached, reply) }?.let { finishProbe(null, message); return }
      if (method == "castSelect") selection?.takeIf { it.owns(attached, reply) }?.let { finishSelection(null, message); return }
      reply(null, message)
    }
  }

  /**
   * The request is tied to the session attached when the command was issued. On completion it is
   * finished only if its owns check still passes against the session attached at that moment.
   * after runs only on success, before the state reply is built.
   */
  private fun complete(result: PendingResult<RemoteMediaClient.MediaChannelResult>, reply: (JSONObject?, String?) -> Unit, after: () -> Unit = {}) {
    val request = CastRequest(attached, reply)
    result.setResultCallback { callback -> if (!callback.status.isSuccess) { request.takeIf { it.owns(attached, reply) }?.finish(null, castStatusError(callback.status)); return@setResultCallback }; after(); request.takeIf { it.owns(attached, reply) }?.finish(state(), null) }
  }
  /**
   * When the status carries no message, the code is used instead, for example "Cast command failed
   * (2100)".
   */
  private fun castStatusError(status: Status) = status.statusMessage ?: "Cast command failed (${status.statusCode})"
  /**
   * Empty when there is no session, media or custom id. The ownership checks compare against this
   * value.
   */
  private fun currentPlaybackId() = attached?.remoteMediaClient?.mediaInfo?.customData?.optString("playbackSessionId").orEmpty()
  private fun requireOwned(params: JSONObject) = ownership.requireCurrent(params.optString("playbackSessionId"), currentPlaybackId())
  private fun requireSession() = attached?.takeIf(CastSession::isConnected) ?: throw IllegalStateException("No Cast receiver is connected")
  private fun requireClient() = requireSession().remoteMediaClient ?: throw IllegalStateException("Cast media controller unavailable")

  /**
   * Sessions that are not the session manager's current one are ignored. When the session is new,
   * capabilities are cleared and the media callback and message receiver move from the old session
   * to the new one. An open selection is completed and a state event is emitted on every accepted
   * call, including a resume of the same session.
   */
  private fun connected(session: CastSession) {
    if (context?.sessionManager?.currentCastSession !== session) return
    if (attached !== session) {
      receiverCapabilities = null
      attached?.remoteMediaClient?.unregisterCallback(mediaCallback)
      attached?.removeMessageReceivedCallbacks(namespace)
      attached = session
      session.setMessageReceivedCallbacks(namespace, messages)
      session.remoteMediaClient?.registerCallback(mediaCallback)
    }
    finishSelection(state(), null)
    stateEvent()
  }
  /**
   * The order matters. The track change fails and ownership is reset first, then the snapshot is
   * taken while attached is still set, so the session-ended event keeps the last receiver details
   * and position. finishLoad also needs attached to stop the receiver when a failed load still
   * shows requestedUrl. Only after that is the session detached.
   */
  private fun disconnected() { finishTrackChange("Cast session ended"); ownership.reset(); val ended = state(); finishLoad("Cast session ended"); finishProbe(null, "Cast session ended"); attached?.remoteMediaClient?.unregisterCallback(mediaCallback); attached = null; emit(ended.put("version", 1).put("type", "cast").put("event", "session-ended")) }
  /**
   * The timeout and slots are cleared before finish runs, so anything started from the reply sees
   * no open selection.
   */
  private fun finishSelection(result: JSONObject?, error: String?) { handler.removeCallbacks(selectionTimeout); val request = selection; selection = null; selectingSession = null; request?.finish(result, error) }
  /**
   * On success, receiverCapabilities keeps only a filtered copy of the result. That copy holds up
   * to the first 64 supported entries of 1 to 96 characters from letters, digits, dot, underscore
   * and hyphen, the two display booleans when present, a matching shakaVersion, and hdr and
   * dolbyVision defaulting to false. For example, ["hevc","bad format!"] keeps only "hevc". The
   * reply itself receives the unfiltered result.
   */
  private fun finishProbe(result: JSONObject?, error: String?) { handler.removeCallbacks(probeTimeout); val request = probe; probe = null; probeId = ""; if (error == null && result != null && request != null) { val supported = result.optJSONArray("supported"); val filteredSupported = JSONArray(); for (index in 0 until minOf(supported?.length() ?: 0, 64)) { val format = supported?.optString(index).orEmpty(); if (format.length in 1..96 && format.matches(Regex("[A-Za-z0-9._-]+"))) filteredSupported.put(format) }; val display = result.optJSONObject("displayEnvironment"); val displayResult = JSONObject(); if (display?.has("dynamicRangeHigh") == true) displayResult.put("dynamicRangeHigh", display.optBoolean("dynamicRangeHigh")); if (display?.has("p3Gamut") == true) displayResult.put("p3Gamut", display.optBoolean("p3Gamut")); display?.optString("shakaVersion")?.takeIf { it.matches(Regex("[A-Za-z0-9._+-]{1,64}")) }?.let { displayResult.put("shakaVersion", it) }; receiverCapabilities = JSONObject().put("hdr", result.optBoolean("hdr")).put("dolbyVision", result.optBoolean("dolbyVision")).put("supported", filteredSupported).put("displayEnvironment", displayResult) }; request?.finish(result, error) }
  /**
   * A successful call first applies the castLoad stream indexes. If a requested audio or subtitle
   * index has no bound receiver track yet, diagnostics are recorded and the load stays pending for
   * a later status update or the timeout. With audioStreamIndex 2 and a present null
   * subtitleStreamIndex, it waits for bound audio index 2, then selects it and passes a null
   * subtitle id. The track change's completion calls finishLoad again with initialTracksApplied
   * now true, and a failure recurses with an error, which skips this phase.
   */
  private fun finishLoad(error: String?) { val initialParams = initialTrackParams; if (error == null && !initialTracksApplied && initialParams != null) { val bound = boundTracks(); val audioMissing = !initialParams.isNull("audioStreamIndex") && bound.none { it.first.type == "audio" && it.first.index == initialParams.optInt("audioStreamIndex") }; val subtitleMissing = !initialParams.isNull("subtitleStreamIndex") && bound.none { it.first.type == "subtitle" && it.first.index == initialParams.optInt("subtitleStreamIndex") }; if (!audioMissing && !subtitleMissing) { initialTracksApplied = true; try { val identities = selectionIdentities(); var active = requireClient().mediaStatus?.activeTrackIds ?: longArrayOf(); if (!initialParams.isNull("audioStreamIndex")) active = CastTrackSelection.select(identities, active, "audio", bound.firstOrNull { it.first.type == "audio" && it.first.index == initialParams.getInt("audioStreamIndex") }?.first?.id ?: throw IllegalStateException("The selected source audio is unavailable on the receiver")); if (initialParams.has("subtitleStreamIndex")) active = CastTrackSelection.select(identities, active, "subtitle", initialParams.takeUnless { it.isNull("subtitleStreamIndex") }?.let { bound.firstOrNull { track -> track.first.type == "subtitle" && track.first.index == it.getInt("subtitleStreamIndex") }?.first?.id ?: throw IllegalStateException("The selected source subtitle is unavailable on the receiver") }); beginTrackChange(active, requestedPlaybackId) { _, trackError -> finishLoad(trackError) }; return } catch (error: Exception) { return finishLoad(error.message ?: "Receiver track selection failed") } }; lastLoadTrackDiagnostics = trackDiagnostics(); return }
    // The rest of the method completes the load, either with the track phase done or with an
    // error.
    handler.removeCallbacks(loadTimeout)
    val request = load.also { load = null }
    // Ownership is confirmed only on success and only when a load was actually pending.
    if (error == null && request != null) { ownership.confirm(requestedPlaybackId) }
    // On failure, the receiver is stopped only when the request belongs to the attached session
    // and the receiver still shows the requested URL. A different presentation on the receiver is
    // left alone.
    if (error != null && request?.session === attached && attached?.remoteMediaClient?.mediaInfo?.contentId == requestedUrl) attached?.remoteMediaClient?.stop()
    // A successful reply is the state snapshot with loaded set to true.
    request?.finish(if (error == null) state().put("loaded", true) else null, error)
  }
  /**
   * A null or blank id param passes a null id to CastTrackSelection.select. The resulting ids go
   * to beginTrackChange with the caller's playbackSessionId as owner, so the reply waits until the
   * receiver confirms the tracks.
   */
  private fun selectTrack(params: JSONObject, reply: (JSONObject?, String?) -> Unit) { boundTracks(); val ids = CastTrackSelection.select(selectionIdentities(), requireClient().mediaStatus?.activeTrackIds ?: longArrayOf(), params.getString("type"), params.takeUnless { it.isNull("id") }?.getString("id")?.takeIf(String::isNotBlank)); beginTrackChange(ids, params.getString("playbackSessionId"), reply) }
  /**
   * Builds the snapshot used by every reply and event from whatever session is attached. With
   * none, the defaults are connected false, paused true, volume 1.0, empty ids and zero times.
   */
  fun state(): JSONObject {
    val session = attached
    val client = session?.remoteMediaClient
    val status = client?.mediaStatus
    val bound = boundTracks()
    val active = status?.activeTrackIds?.toSet().orEmpty()
    // The object returned by NativeTrackInventory.selection is the base, so its keys sit alongside
    // the fields added below.
    val sourceSelection = NativeTrackInventory.selection(bound.map { (source, track) -> source to (track.id in active) })
    // Only bound tracks are listed, each marked supported. isExternal is true when the source id
    // starts with "external:".
    val tracks = JSONArray(); bound.forEach { (source, track) -> tracks.put(JSONObject().put("id", source.id).put("type", source.type).put("sourceIndex", source.index).put("receiverTrackId", track.id).put("label", source.label).put("language", source.language).put("forced", source.forced).put("isExternal", source.id.startsWith("external:")).put("selected", track.id in active).put("supported", true)) }
    // hdrType 1 to 4 map to the labels shown, and any other value is reported as "unknown".
    val quality = status?.videoInfo?.let { info -> JSONObject().put("width", info.width).put("height", info.height).put("hdrType", info.hdrType).put("hdrLabel", when (info.hdrType) { 2 -> "hdr10"; 3 -> "dv"; 4 -> "hdr"; 1 -> "sdr"; else -> "unknown" }) }
    // The receiver reports times in milliseconds and the snapshot gives seconds, so 90500 becomes
    // 90.5.
    return sourceSelection
      .put("receiverCapabilities", receiverCapabilities ?: JSONObject.NULL)
      .put("trackDiagnostics", lastLoadTrackDiagnostics ?: trackDiagnostics())
      .put("tracks", tracks)
      .put("activeTrackIds", JSONArray(status?.activeTrackIds?.toList().orEmpty()))
      .put("videoInfo", quality ?: JSONObject.NULL)
      .put("connected", session?.isConnected == true)
      .put("castSessionId", session?.sessionId.orEmpty())
      .put("receiverName", session?.castDevice?.friendlyName.orEmpty())
      .put("receiverAddress", session?.castDevice?.inetAddress?.hostAddress.orEmpty())
      .put("playbackSessionId", client?.mediaInfo?.customData?.optString("playbackSessionId").orEmpty())
      .put("fileId", client?.mediaInfo?.customData?.optString("fileId").orEmpty())
      .put("currentTime", (client?.approximateStreamPosition ?: 0L) / 1000.0)
      .put("duration", (client?.streamDuration ?: 0L) / 1000.0)
      .put("paused", client?.isPaused != false)
      .put("buffering", client?.isBuffering == true)
      .put("ended", status?.idleReason == MediaStatus.IDLE_REASON_FINISHED)
      .put("volume", session?.volume ?: 1.0)
      .put("muted", session?.isMute == true)
  }
  /**
   * Acts only when a load is pending on the attached session, no track change is running, and the
   * receiver's contentId equals requestedUrl. PLAYING calls finishLoad(null), which may start the
   * initial track selection instead of completing. IDLE with an error reason fails the load. Any
   * other state keeps waiting.
   */
  private fun checkLoadReadiness() {
    val client = attached?.remoteMediaClient ?: return
    load?.takeIf { it.session === attached && trackChange == null && client.mediaInfo?.contentId == requestedUrl } ?: return
    if (client.playerState == MediaStatus.PLAYER_STATE_PLAYING) finishLoad(null)
    else if (client.playerState == MediaStatus.PLAYER_STATE_IDLE && client.idleReason == MediaStatus.IDLE_REASON_ERROR) { lastLoadTrackDiagnostics = trackDiagnostics(); finishLoad("Chromecast could not play this presentation") }
  }
  /**
   * Output is bounded: at most 32 receiver tracks with names cut to 160 characters and languages
   * to 32, and at most 32 source tracks with 16 published names and 8 playlist paths each. URLs
   * are reduced with NativeTrackInventory.path. mappingError is whatever the last boundTracks call
   * left.
   */
  private fun trackDiagnostics(): JSONObject {
    val info = attached?.remoteMediaClient?.mediaInfo
    val receiverTracks = info?.mediaTracks.orEmpty()
    val declaredTracks = NativeTrackInventory.parse(info?.customData?.optJSONObject("streamInventory"))
    // Receiver tracks are listed in the receiver's order, so only the first 32 appear.
    val safe = JSONArray(receiverTracks.take(32).map {
      JSONObject().put("id", it.id).put("type", it.type).put("contentPath", NativeTrackInventory.path(it.contentId.orEmpty())).put("name", it.name.orEmpty().take(160)).put("language", it.language.orEmpty().take(32))
    })
    // Playlist paths come from the primary playlist, the url and the extra playlists in that
    // order, with blanks removed before the cap of eight.
    val source = JSONArray(declaredTracks.take(32).map { track ->
      JSONObject().put("id", track.id).put("sourceIndex", track.index).put("type", track.type).put("publishedNames", JSONArray(track.publishedNames.take(16))).put("playlistPaths", JSONArray((listOf(track.playlist, track.url) + track.playlists).filter(String::isNotBlank).take(8).map(NativeTrackInventory::path)))
    })
    return JSONObject().put("mappingError", trackMappingError ?: JSONObject.NULL).put("admittedVideoHdr", info?.customData?.optJSONObject("videoHdr") ?: JSONObject.NULL).put("contentPath", NativeTrackInventory.path(info?.contentId.orEmpty())).put("receiverTrackCount", receiverTracks.size).put("receiverTracks", safe).put("sourceTrackCount", declaredTracks.size).put("sourceTracks", source)
  }
  /**
   * Reads the inventory from the receiver's media custom data, so it works for any sender attached
   * to that media. Returns an empty list when no media is loaded.
   */
  private fun boundTracks(): List<Pair<SourceTrack, MediaTrack>> {
    val info = attached?.remoteMediaClient?.mediaInfo ?: return emptyList()
    val inventory = NativeTrackInventory.parse(info.customData?.optJSONObject("streamInventory"))
    val byPath = NativeTrackInventory.byPath(inventory)
    val byId = inventory.associateBy(SourceTrack::id)
    // A published-name conflict reported as IllegalArgumentException disables name matching and is
    // recorded for diagnostics. A successful build clears the earlier error.
    val publishedNames = try { CastPublishedTrackNames.index(inventory.map { CastPublishedTrackNames.Source(it.id, it.type, it.publishedNames) }).also { trackMappingError = null } } catch (error: IllegalArgumentException) { trackMappingError = error.message; emptyMap<Pair<String, String>, String?>() }
    // Match receiver tracks by source id, then full path, then file name, then published name.
    return info.mediaTracks.orEmpty().mapNotNull { track -> val type = when (track.type) { MediaTrack.TYPE_AUDIO -> "audio"; MediaTrack.TYPE_TEXT -> "subtitle"; else -> return@mapNotNull null }; val source = byId[track.customData?.optString("sourceId")] ?: byPath[NativeTrackInventory.path(track.contentId.orEmpty())] ?: byPath[NativeTrackInventory.path(track.contentId.orEmpty()).substringAfterLast('/')] ?: byId[CastPublishedTrackNames.resolve(publishedNames, type, track.name)] ?: return@mapNotNull null; if (source.type == "audio" && track.type != MediaTrack.TYPE_AUDIO || source.type == "subtitle" && track.type != MediaTrack.TYPE_TEXT) null else source to track }
  }
  /**
   * Every audio or text receiver track gets an identity. Unbound ones get an id of "receiver:"
   * plus the receiver id and index -1, so receiver track 7 without a source becomes "receiver:7".
   */
  private fun selectionIdentities(): List<CastTrackIdentity> {
    val bound = boundTracks()
    val sources = bound.associate { it.second.id to it.first }
    return attached?.remoteMediaClient?.mediaInfo?.mediaTracks.orEmpty().mapNotNull {
      val type = when (it.type) { MediaTrack.TYPE_AUDIO -> "audio"; MediaTrack.TYPE_TEXT -> "subtitle"; else -> return@mapNotNull null }
      val source = sources[it.id]
      CastTrackIdentity(source?.id ?: "receiver:${it.id}", type, source?.index ?: -1, it.id)
    }
  }
  /**
   * Allows one change at a time, and the owner must match the receiver's current
   * playbackSessionId. The request is stored and the 8_000 ms timeout posted before anything else,
   * so an immediate confirmation can finish it at once. A failed setActiveMediaTracks result fails
   * only the same session's same request, and success re-checks the active ids.
   */
  private fun beginTrackChange(ids: LongArray, owner: String, reply: (JSONObject?, String?) -> Unit) { if (trackChange != null) throw IllegalStateException("Chromecast is already selecting tracks"); val session = requireSession(); ownership.requireCurrent(owner, currentPlaybackId()); val request = CastRequest<JSONObject>(session, reply).also { trackChange = it; trackOwner = owner; expectedTrackIds = ids }; handler.postDelayed(trackTimeout, 8_000); if (CastTrackSelection.confirmed(ids, requireClient().mediaStatus?.activeTrackIds ?: longArrayOf())) return finishTrackChange(null); requireClient().setActiveMediaTracks(ids).setResultCallback { result -> if (attached === session && trackChange === request) if (!result.status.isSuccess) finishTrackChange("Chromecast rejected the selected tracks") else checkTrackChange() } }
  /**
   * The change fails when the session is replaced or the receiver's playbackSessionId no longer
   * equals trackOwner. It completes once the receiver's active ids confirm expectedTrackIds.
   */
  private fun checkTrackChange() { val active = trackChange ?: return; if (active.session !== attached || trackOwner != currentPlaybackId()) return finishTrackChange("Cast playback session changed during track selection"); if (CastTrackSelection.confirmed(expectedTrackIds, attached?.remoteMediaClient?.mediaStatus?.activeTrackIds ?: longArrayOf())) finishTrackChange(null) }
  /**
   * A successful reply carries a fresh state. The slot is cleared before finish runs.
   */
  private fun finishTrackChange(error: String?) { handler.removeCallbacks(trackTimeout); trackChange?.also { trackChange = null }?.finish(if (error == null) state() else null, error) }
  /**
   * Every state event carries version 1, type cast and event state, the same envelope as the
   * session-ended event.
   */
  private fun stateEvent() = emit(state().put("version", 1).put("type", "cast").put("event", "state"))
  /**
   * All handler callbacks are removed first, stopping the ticker and every timeout. Then each
   * pending request fails with the same message, and the callbacks and session listener are
   * detached.
   */
  fun close() { handler.removeCallbacksAndMessages(null); finishTrackChange("Cast sender closed"); finishLoad("Cast sender closed"); finishProbe(null, "Cast sender closed"); finishSelection(null, "Cast sender closed"); attached?.remoteMediaClient?.unregisterCallback(mediaCallback); attached?.removeMessageReceivedCallbacks(namespace); context?.sessionManager?.removeSessionManagerListener(sessions, CastSession::class.java); attached = null; ownership.reset() }

  companion object {
    /**
     * Copies only the known keys into a new object. A missing format, a wrong type or a value
     * outside the allowed sets or 0..255 throws, and require calls without text give "Failed
     * requirement.". A null input returns null. For example, a dolby_vision_profile of 300 throws.
     */
    @Throws(JSONException::class)
    internal fun validatedVideoHdr(value: JSONObject?): JSONObject? {
      if (value == null) return null
      val formats = setOf("", "hdr10", "hdr10_plus", "dolby_vision", "hlg")
      val result = JSONObject()
      result.put("format", value.getString("format").also { require(it in formats) { "Invalid admitted HDR format" } })
      if (value.has("base_format")) result.put("base_format", value.getString("base_format").also { require(it in formats) })
      listOf("dolby_vision_profile", "dolby_vision_compatibility_id").forEach { key -> if (value.has(key)) result.put(key, value.getInt(key).also { require(it in 0..255) }) }
      if (value.has("hdr10_plus_metadata")) result.put("hdr10_plus_metadata", value.getBoolean("hdr10_plus_metadata"))
      if (value.has("transform")) result.put("transform", value.getString("transform").also { require(it in setOf("", "preserve", "dolby_vision_profile_81", "dolby_vision_base_layer", "fel_composition_to_hdr10", "hlg_to_hdr10", "tone_map_sdr")) })
      value.optJSONObject("dolby_vision")?.let { source ->
        result.put("dolby_vision", JSONObject().apply {
          // A present dolby_vision object must contain all three integer keys and all four boolean
          // keys.
          listOf("profile", "level", "compatibility_id").forEach { key -> put(key, source.getInt(key).also { require(it in 0..255) }) }
          listOf("configuration_present", "base_layer_present", "enhancement_layer_present", "rpu_present").forEach { key -> put(key, source.getBoolean(key)) }
        })
      }
      return result
    }

    /**
     * The subtitle URL must share scheme, host, port and cast_grant with the media URL, have no
     * user info or fragment, and use the path /stream/subtitles/<id>. Its query keys must be
     * exactly cast_grant, subtitleStreamIndex and full, with full equal to 1. Any extra or missing
     * key fails.
     */
    internal fun validateSubtitleUrl(media: String, subtitle: String) {
      val mediaUri = Uri.parse(media)
      val subtitleUri = Uri.parse(subtitle)
      require(subtitleUri.scheme == mediaUri.scheme && subtitleUri.host == mediaUri.host && subtitleUri.port == mediaUri.port && subtitleUri.userInfo == null && subtitleUri.fragment == null && subtitleUri.path?.matches(Regex("/stream/subtitles/[A-Za-z0-9-]+")) == true && subtitleUri.getQueryParameter("cast_grant") == mediaUri.getQueryParameter("cast_grant") && subtitleUri.queryParameterNames == setOf("cast_grant", "subtitleStreamIndex", "full") && subtitleUri.getQueryParameter("full") == "1") { "Unsafe receiver subtitle URL" }
    }

    /** Rejects relay, dashboard and loopback hosts and requires a single cast grant on a known stream path. */
    internal fun validateMediaUrl(raw: String, contentType: String) {
      val uri = Uri.parse(raw)
      // Lowercased with the root locale, so host comparisons do not depend on the device language.
      val host = uri.host.orEmpty().lowercase(Locale.ROOT)
      require(uri.scheme in setOf("http", "https") && host.isNotBlank() && uri.userInfo == null && uri.fragment == null) { "Unsafe Cast media URL" }
      require(host !in setOf("relay.vendor.example", "dashboard.vendor.example", "cast.vendor.example", "invite.vendor.example") && !host.endsWith(".relay.vendor.example")) { "Cast media must come directly from the server" }
      require(host != "localhost" && host != "::1" && host != "[::1]" && !host.startsWith("127.") && host != "0.0.0.0") { "Cast receiver cannot fetch Android loopback media" }
      // The query must contain exactly one key, cast_grant, appearing once, with 43 characters
      // from letters, digits, underscore and hyphen.
      require(uri.queryParameterNames == setOf("cast_grant") && uri.getQueryParameters("cast_grant").size == 1 && uri.getQueryParameter("cast_grant")?.let { Regex("[A-Za-z0-9_-]{43}").matches(it) } == true) { "Cast media requires an opaque receiver grant" }
      val path = uri.path.orEmpty()
      // The content type decides the allowed path. HLS needs /stream/hls/<id>/index.m3u8, DASH
      // needs /stream/dash/<id>/manifest.mpd, and MP4 or WebM need /stream/direct/<id>. Any other
      // type is rejected.
      val publicRoute = when (contentType) { "application/vnd.apple.mpegurl" -> Regex("/stream/hls/[A-Za-z0-9-]+/index\\.m3u8").matches(path); "application/dash+xml" -> Regex("/stream/dash/[A-Za-z0-9-]+/manifest\\.mpd").matches(path); "video/mp4", "video/webm" -> Regex("/stream/direct/[A-Za-z0-9-]+").matches(path); else -> false }
      require(publicRoute) { "Unsupported Cast server media URL" }
    }
  }
}
