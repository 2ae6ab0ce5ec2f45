/*
 * Robolectric tests drive MainActivity through clicks, typed connection codes, chosen documents
 * and JSON posted into the dashboard web view, then check connection state, cookies, saved
 * servers, document recents and the media players. Each test starts with StandIns.install and a
 * PlaybackService built in start and destroyed in stop, so service.sessions holds only the players
 * made during that test. launch builds and sets up an activity; connected then enters a code from
 * ServerStandIn and waits in awaitDashboard until the dashboard has loaded the connection origin
 * and a transport handle exists. post hands a message to the dashboard and parses the reply from
 * the last script the activity evaluated, after idling the main looper.
 */
package site.renroren.android

import android.graphics.SurfaceTexture
import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.webkit.CookieManager
import android.widget.RadioGroup
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import site.renroren.stubs.DocumentsStandIn
import site.renroren.stubs.ServerStandIn
import site.renroren.stubs.StandIns
import site.renroren.stubs.TransportStandIn
import site.renroren.stubs.User.await
import site.renroren.stubs.User.click
import site.renroren.stubs.User.enterCode
import site.renroren.stubs.User.find
import site.renroren.stubs.User.postMessage
import site.renroren.stubs.User.text
import site.renroren.stubs.User.view

/** The jobs of MainActivity, run by clicks and typing against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter rather than a stored value, so each read casts whatever application Robolectric
     * holds for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as RenroRenApplication
    /**
     * Kept so stop can destroy the service that start created.
     */
    private lateinit var running: ServiceController<PlaybackService>
    /**
     * The running service instance; tests read its sessions to reach the players behind the
     * activity's views.
     */
    private lateinit var service: PlaybackService

    @Before
    fun start() {
        // Runs before the service is built and before any activity in the test is launched.
        StandIns.install()
        running = StandIns.playbackService()
        service = running.get()
    }

    /** Sessions are registered process-wide by id, so each test's service ends with it. */
    @After
    fun stop() {
        // If start failed before running was assigned, reading it would throw
        // UninitializedPropertyAccessException and hide the original failure.
        if (::running.isInitialized) running.destroy()
    }

    /**
     * setup takes the activity through create, start, postCreate, resume and visible before it is
     * returned.
     */
    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * A hard cast, unlike the safe cast in awaitDashboard, so it belongs only where the dashboard
     * must already exist.
     */
    private fun MainActivity.dashboard(): DashboardWebView = find(window.decorView) { it is DashboardWebView } as DashboardWebView

    /**
     * The wait succeeds once the web view's last loaded URL is the connection origin followed by a
     * slash and the handle is non-zero, zero meaning no transport is open.
     */
    private fun MainActivity.awaitDashboard() = await("dashboard") {
        // Once the status reports a failure, check throws with the status text as its message
        // instead of letting the condition stay false.
        check(!text(R.id.native_connection_status).startsWith("Could not")) { text(R.id.native_connection_status) }
        (find(window.decorView) { it is DashboardWebView } as? DashboardWebView)?.let { shadowOf(it).lastLoadedUrl } == "${app.connection.origin}/" && app.connection.handle != 0L
    }

    /** Calls the page's interface as the dashboard does and returns the next message sent back. */
    private fun MainActivity.post(message: String): JSONObject {
        dashboard().postMessage(message)
        return lastMessage()
    }

    private fun MainActivity.lastMessage(): JSONObject {
        // Idling the main looper runs posted work first, so the reply has been evaluated before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Only the last evaluated script is read, so an earlier message sent during the same idle
        // is not seen.
        val script = shadowOf(dashboard()).lastEvaluatedJavascript
        // For a script of the form receiver({"id":1}), everything up to the first opening
        // parenthesis and one trailing closing parenthesis are stripped, leaving {"id":1} for
        // JSONObject.
        return JSONObject(script.substringAfter("${MainActivity.RECEIVER}(").removeSuffix(")"))
    }

    /**
     * Used by tests that need an open connection before doing anything else.
     */
    private fun connected(): MainActivity = launch().get().apply {
        enterCode(ServerStandIn.connectionCode())
        awaitDashboard()
    }

    @Test
    fun requestAccessEnrolsOnApprovalAndOpensTheDashboard() {
        val activity = launch().get()
        activity.click(R.id.native_request_access)
        await("waiting") { activity.text(R.id.native_connection_status) == activity.getString(R.string.connection_waiting) }
        val code = activity.text(R.id.native_connection_code)
        // The displayed code must already be in the form normalizeCode returns.
        assertEquals(ConnectionRequest.normalizeCode(code), code)
        ServerStandIn.approve(code)
        activity.awaitDashboard()
        // Approval must leave the bridge token in a pb_native_bridge cookie for the connection
        // origin.
        assertTrue(CookieManager.getInstance().getCookie(app.connection.origin).contains("pb_native_bridge=${app.connection.bridgeToken}"))
    }

    @Test
    fun cancelEndsAPendingRequest() {
        val activity = launch().get()
        activity.click(R.id.native_request_access)
        // Both the cancel control and the waiting status are required before clicking, so cancel
        // is only tested on a pending request.
        await("waiting") { activity.view(R.id.native_connection_cancel).visibility == View.VISIBLE && activity.text(R.id.native_connection_status) == activity.getString(R.string.connection_waiting) }
        activity.click(R.id.native_connection_cancel)
        await("cancelled") { activity.view(R.id.native_connection_code).visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.view(R.id.native_request_access).visibility)
    }

    @Test
    fun enteredCodesAreCheckedLookedUpAndConnect() {
        val activity = launch().get()
        // Counting server requests shows whether a code reached the server.
        val before = ServerStandIn.requests.size
        activity.enterCode("k7m")
        // A malformed code is rejected locally: the status changes at once and, as the next
        // assertion shows, no request is sent.
        assertEquals(activity.getString(R.string.connection_invalid_code), activity.text(R.id.native_connection_status))
        assertEquals(before, ServerStandIn.requests.size)
        // A code issued for join_game is valid in form but the server-side purpose is refused with
        // the add-device message.
        activity.enterCode(ServerStandIn.connectionCode("join_game"))
        await("refusal") { activity.text(R.id.native_connection_status) == activity.getString(R.string.connection_add_device_required) }
        // Lowercase letters and spaces in place of dashes must still connect, so entered codes are
        // normalised before lookup.
        activity.enterCode(ServerStandIn.connectionCode().lowercase().replace("-", " "))
        activity.awaitDashboard()
    }

    @Test
    fun savedServerReconnectsAtStartAndSignsOutAfterConfirmation() {
        connected()
        val server = app.connection.serverId
        // Closing the connection while keeping the saved server lets the next launch show
        // reconnection at start.
        app.connection.close()
        val activity = launch().get()
        activity.awaitDashboard()
        // Back is pressed first; the sign-out control is clicked straight afterwards.
        activity.onBackPressed()
        activity.click(R.id.native_sign_out)
        // The click alone must not sign out; a confirmation dialog comes first.
        assertFalse(app.connection.savedServers().single { it.id == server }.signedOut)
        // Confirming marks the saved server signed out, sets the signed-out status and drops the
        // transport handle to zero.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.native_sign_out_confirm).performClick()
        assertTrue(app.connection.savedServers().single { it.id == server }.signedOut)
        assertEquals(activity.getString(R.string.connection_signed_out), activity.text(R.id.native_connection_status))
        assertEquals(0L, app.connection.handle)
    }

    @Test
    fun demoOpensTheDemoSourceAndLeaves() {
        val activity = launch().get()
        // Surrounding spaces and capitals are accepted for the demo code.
        activity.enterCode(" Demo ")
        assertEquals(DemoSource.ORIGIN, shadowOf(activity.dashboard()).lastLoadedUrl)
        activity.click(R.id.native_leave_demo)
        assertEquals(View.VISIBLE, activity.view(R.id.native_request_access).visibility)
        // Leaving the demo also clears the demo selection, not only the view.
        assertFalse(DemoSource.selected(activity))
    }

    @Test
    fun dashboardCommandsGetAnswers() {
        val activity = connected()
        val capabilities = activity.post("""{"id":1,"command":"capabilities"}""")
        // Replies echo the request id so the page can match answers to calls.
        assertEquals(1, capabilities.getInt("id"))
        assertTrue(capabilities.getJSONObject("result").has("canDecodeH264"))
        val cast = activity.post("""{"id":2,"command":"castState"}""")
        // Under Robolectric casting is reported as unsupported.
        assertFalse(cast.toString(), cast.getJSONObject("result").getBoolean("supported"))
        // Truncated JSON gets an error reply rather than no reply.
        assertEquals("Malformed message", activity.post("""{"id":3,""").getString("error"))
        assertEquals("Unsupported command", activity.post("""{"id":4,"command":"nope"}""").getString("error"))
        // A webMusicUpdate creates or updates a service session with id web-music carrying the
        // page's metadata.
        activity.post("""{"id":5,"command":"webMusicUpdate","params":{"trackId":"t1","title":"Night Drive","playing":false,"durationSeconds":200}}""")
        val music = service.sessions.single { it.id == "web-music" }.player
        assertEquals("Night Drive", music.mediaMetadata.title.toString())
        // Controlling that session's player natively is sent back to the page as an event whose
        // command action is play.
        music.play()
        assertEquals("play", activity.lastMessage().getJSONObject("event").getJSONObject("command").getString("action"))
    }

    @Test
    fun playsServerVideoScrubsAndShowsErrors() {
        val activity = connected()
        // A relative url is fetched from the server; the next assertion requires the bridge token
        // in an X-PB-Native-Bridge header.
        activity.post("""{"id":7,"command":"play","params":{"sessionId":"s7","url":"/stream/direct/s7/media.wav","title":"Tone"}}""")
        val player = (activity.view(R.id.native_player) as PlayerView)
        assertEquals(View.VISIBLE, player.visibility)
        await("ready") { player.player?.playbackState in setOf(Player.STATE_READY, Player.STATE_ENDED) }
        assertTrue(ServerStandIn.requests.any { it.path == "/stream/direct/s7/media.wav" && it.getHeader("X-PB-Native-Bridge") == app.connection.bridgeToken })
        // Either a reply to id 7 or an event shows the play command has been handled.
        await("reply") { activity.lastMessage().optInt("id") == 7 || activity.lastMessage().optJSONObject("event") != null }
        // The 3 s tone may be near its end on a slow machine; the scrub starts from its beginning.
        player.player!!.run { pause(); seekTo(0) }
        await("rewound") { player.player!!.run { playbackState == Player.STATE_READY && currentPosition < 500 } }
        val start = player.player!!.currentPosition
        // A full press and release of DPAD_RIGHT must move playback forward by more than 500 ms
        // from the rewound position.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        await("seek") { player.player!!.currentPosition > start + 500 }
        // A stream path ServerStandIn has nothing for, used to reach the playback error view.
        val missing = "/stream/hls/s8/segment0.ts"
        activity.post("""{"id":8,"command":"play","params":{"sessionId":"s8","url":"$missing"}}""")
        await("error", 60) { activity.view(R.id.native_playback_error).visibility == View.VISIBLE }
        // At least one request must have reached the server before the error shows; the count is
        // the baseline for the retry.
        val tries = ServerStandIn.requests.count { it.path == missing }
        assertTrue(tries > 0)
        activity.click(R.id.native_playback_retry)
        // Retry hides the error at once, before the new attempt has made any request.
        assertEquals(View.GONE, activity.view(R.id.native_playback_error).visibility)
        await("retry") { ServerStandIn.requests.count { it.path == missing } > tries }
        // Closing hides the player view itself.
        activity.click(R.id.native_playback_close)
        assertEquals(View.GONE, player.visibility)
    }

    @Test
    fun localFilesPlaySaveProgressAndReturnFromRecents() {
        val activity = launch().get()
        activity.click(R.id.native_open_document)
        // A text document is chosen first so the refusal path is checked before any media plays.
        DocumentsStandIn.choose(activity, "notes.txt")
        await("refusal") { activity.window.decorView.findViewById<View>(R.id.native_document_error_message) != null }
        assertTrue(activity.text(R.id.native_document_error_message).startsWith("Choose an audio or video file"))
        activity.click(R.id.native_document_error_dismiss)
        val player = activity.view(R.id.native_player) as PlayerView
        // Each file is opened paused and moved to 4 s, so its saved position can be checked
        // afterwards.
        for (name in listOf("Evening call.wav", "Morning walk.wav")) {
            activity.click(R.id.native_open_document)
            player.startsPaused(name) { DocumentsStandIn.choose(activity, name) }
            player.player!!.seekTo(4_000)
            await("seeked") { player.player!!.currentPosition >= 4_000 }
        }
        activity.click(R.id.native_recent_documents)
        val recents = app.documentRecents.list()
        // Sorting then reversing makes the check independent of list order: Morning sorts after
        // Evening, so it comes first.
        assertEquals(listOf("Morning walk.wav", "Evening call.wav"), recents.map { it.title }.sorted().reversed())
        // Every recent must have stored at least the 4 s reached before the next file or the
        // recents screen opened.
        assertTrue(recents.all { it.positionMs >= 4_000 })
        // Recent rows are found by a view tag equal to the recent's id.
        val evening = activity.window.decorView.findViewWithTag<View>(recents.single { it.title == "Evening call.wav" }.id)
        player.startsPaused("Evening call.wav") { evening.findViewById<View>(R.id.native_recent_resume).performClick() }
        // Resume continues from the saved position.
        await("resumed") { player.player!!.currentPosition >= 4_000 }
        activity.click(R.id.native_recent_documents)
        val morning = activity.window.decorView.findViewWithTag<View>(recents.single { it.title == "Morning walk.wav" }.id)
        player.startsPaused("Morning walk.wav") { morning.findViewById<View>(R.id.native_recent_start_over).performClick() }
        // Start over reopens the same file from before the saved position.
        await("started over") { player.player!!.run { playbackState == Player.STATE_READY && currentPosition < 4_000 } }
        activity.click(R.id.native_recent_documents)
        val removed = recents.single { it.title == "Evening call.wav" }.id
        activity.window.decorView.findViewWithTag<View>(removed).findViewById<View>(R.id.native_recent_remove).performClick()
        // Removing a row deletes it from storage and from the screen together.
        assertEquals(listOf("Morning walk.wav"), app.documentRecents.list().map { it.title })
        assertEquals(null, activity.window.decorView.findViewWithTag<View>(removed))
        val open = recents.single { it.title == "Morning walk.wav" }.id
        // The file still loaded in the player can be removed too.
        activity.window.decorView.findViewWithTag<View>(open).findViewById<View>(R.id.native_recent_remove).performClick()
        assertEquals(emptyList<RecentDocument>(), app.documentRecents.list())
        assertEquals(null, activity.window.decorView.findViewWithTag<View>(open))
        // With no recents left, the empty view is shown.
        assertEquals(View.VISIBLE, activity.view(R.id.native_recent_empty).visibility)
    }

    /**
     * Runs [start] and has the service's player hold the tone it starts paused at its start position:
     * Robolectric's audio output takes a whole tone at once, so a tone left playing would be at its
     * end when next looked at.
     */
    private fun PlayerView.startsPaused(title: String, start: () -> Unit) {
        // single throws unless exactly one session other than web-music exists, so a test with
        // several playing sessions fails here.
        val engine = service.sessions.single { it.id != "web-music" }.player
        val hold = object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Pauses whenever play is requested, so the tone stays at its start position until
                // the test moves it.
                if (playWhenReady) engine.pause()
            }
        }
        engine.addListener(hold)
        start()
        await("opened $title") { player?.mediaMetadata?.title?.toString() == title && player?.playbackState == Player.STATE_READY }
        // Removed so later play calls on the same player are not paused.
        engine.removeListener(hold)
    }

    private fun MainActivity.playTone(id: String, file: String = "media.wav"): PlayerView {
        // The request id is always 9; callers use the player view, not the reply.
        post("""{"id":9,"command":"play","params":{"sessionId":"$id","url":"/stream/direct/$id/$file"}}""")
        return (view(R.id.native_player) as PlayerView).also { player ->
            // Robolectric's SurfaceView never gets a surface; a device's reaches the player as this one does.
            if (file.endsWith(".ts")) {
                // The surface can only be set once the view has a player attached.
                await("controller") { player.player != null }
                player.player!!.setVideoSurface(Surface(SurfaceTexture(0)))
            }
            // The 3 s tone may already have played out while the test's clock moved on.
            await("loaded") { player.player?.currentMediaItem?.mediaId == id && player.player?.playbackState in setOf(Player.STATE_READY, Player.STATE_ENDED) }
        }
    }

    /** Opens the picture panel once the server's crop result for the session is in. */
    private fun MainActivity.picturePanel(): View {
        // The click opens a dialog; the panel is taken from the latest dialog shown.
        click(R.id.native_player_picture)
        val panel = ShadowDialog.getLatestDialog().findViewById<View>(R.id.native_picture_panel)
        // The panel is returned only after the crop status has left its pending text.
        await("crop") { (panel.findViewById<View>(R.id.native_picture_crop_status) as TextView).text != getString(R.string.picture_detection_pending) }
        return panel
    }

    @Test
    fun pictureChoicesAreKeptForTheSourceAfterARestart() {
        val first = launch()
        first.get().apply { enterCode(ServerStandIn.connectionCode()); awaitDashboard() }
        // Waiting for a 1920 by 1080 video size makes the fit frame size meaningful before it is
        // measured.
        first.get().playTone("s9", "video.ts").player!!.also { await("video size") { it.videoSize.width == 1920 && it.videoSize.height == 1080 } }
        val panel = first.get().picturePanel()
        // Reads the width and height the picture layout gave the player's content frame.
        val frame = { activity: MainActivity -> activity.view(androidx.media3.ui.R.id.exo_content_frame).layoutParams.let { it.width to it.height } }
        val fit = frame(first.get())
        val steps = panel.findViewById<View>(R.id.native_picture_zoom_percent).parent as View
        // Zoom steps stay hidden until zoom is chosen.
        assertEquals(View.GONE, steps.visibility)
        panel.findViewById<View>(R.id.native_picture_zoom).performClick()
        assertEquals(View.VISIBLE, steps.visibility)
        repeat(3) { panel.findViewById<View>(R.id.native_picture_zoom_in).performClick() }
        // Three zoom-in taps must read 140%.
        assertEquals("140%", (panel.findViewById<View>(R.id.native_picture_zoom_percent) as TextView).text.toString())
        val zoomed = frame(first.get())
        // Zoom must enlarge the frame in both dimensions from a non-zero fit width.
        assertTrue("$fit -> $zoomed", fit.first > 0 && zoomed.first > fit.first && zoomed.second > fit.second)
        panel.findViewById<View>(R.id.native_picture_done).performClick()
        // Running the first activity through destroy shows the choices were saved and not only
        // held in memory.
        first.pause().stop().destroy()
        // The new activity reconnects to the saved server without a code being entered.
        val again = launch().get()
        again.awaitDashboard()
        again.playTone("s9", "video.ts")
        val kept = again.picturePanel()
        // The zoom option is found through the fit button's parent RadioGroup and must still be
        // checked.
        assertEquals(R.id.native_picture_zoom, (kept.findViewById<View>(R.id.native_picture_fit).parent as RadioGroup).checkedRadioButtonId)
        assertEquals("140%", (kept.findViewById<View>(R.id.native_picture_zoom_percent) as TextView).text.toString())
        // Waited for because layout of the restored frame may lag behind the restored setting.
        await("zoomed picture") { frame(again) == zoomed }
    }

    @Test
    fun networkChangeDuringServerPlaybackRestoresTheTransport() {
        val activity = connected()
        val player = activity.playTone("s10")
        // The old handle lets the test tell a new transport from the one that ended.
        val before = app.connection.handle
        // The runtime ends with the old network (its server no longer answered), then a new network comes.
        TransportStandIn.stop(before)
        // Every registered network callback is told a network became available.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(42)) }
        // A restored transport has a handle that is both new and non-zero.
        await("transport") { app.connection.handle != before && app.connection.handle != 0L }
        // The cookie must carry the new connection's bridge token; orEmpty covers getCookie
        // returning null before it is set.
        await("cookie") { CookieManager.getInstance().getCookie(app.connection.origin).orEmpty().contains("pb_native_bridge=${app.connection.bridgeToken}") }
        // Replaying from the start shows the existing player still works against the restored
        // transport.
        player.player!!.seekTo(0)
        player.player!!.play()
        await("playing") { player.player!!.isPlaying || player.player!!.playbackState == Player.STATE_ENDED }
        // Playback must finish or continue without the player recording an error.
        assertEquals(null, player.player!!.playerError)
    }
}
