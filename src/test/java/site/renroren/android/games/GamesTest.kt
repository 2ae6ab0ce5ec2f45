package site.renroren.android.games

import android.app.Activity
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.hardware.input.InputManager
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import site.renroren.android.MainActivity
import site.renroren.android.PlaybackService
import site.renroren.android.R
import site.renroren.android.RenroRenApplication
import site.renroren.stubs.Issued
import site.renroren.stubs.ServerStandIn
import site.renroren.stubs.StandIns
import site.renroren.stubs.User.await
import site.renroren.stubs.User.buttons
import site.renroren.stubs.User.click
import site.renroren.stubs.User.nextScreen
import site.renroren.stubs.User.press
import site.renroren.stubs.User.text
import site.renroren.stubs.User.view

/** The game jobs, reached from MainActivity's native_games button and run against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class GamesTest {
    private val app get() = ApplicationProvider.getApplicationContext<RenroRenApplication>()
    /**
     * Set in start from StandIns.playbackService and destroyed in stop.
     */
    private var running: ServiceController<PlaybackService>? = null
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * Surfaces handed to the player, released after each test.
     */
    private val surfaces = mutableListOf<Surface>()

    @Before
    fun start() {
        StandIns.install()
        // Cleared so each test only sees the inputs and reports it caused itself.
        Issued.gameInputs.clear()
        Issued.mediaReports.clear()
        running = StandIns.playbackService()
    }

    /** Media sessions are registered process-wide by id, so each test's screens and service end with it. */
    @After
    fun stop() {
        try {
            // Newest screen first; try/finally still destroys the service and releases the
            // surfaces if an activity's teardown throws.
            screens.asReversed().forEach { it.pause().stop().destroy() }
        } finally {
            running?.destroy()
            surfaces.forEach(Surface::release)
        }
    }

    /**
     * setup takes the activity through create, start and resume; the controller is recorded for
     * teardown before the activity is returned.
     */
    private fun <T : Activity> launch(screen: ActivityController<T>): T = screen.setup().also { screens += it }.get()

    private inline fun <reified T : Activity> Activity.next(): T {
        val intent = nextScreen()
        // Fails unless the intent nextScreen returns targets T, then launches T with that same
        // intent so its extras arrive.
        assertEquals(T::class.java.name, intent.component?.className)
        return launch(Robolectric.buildActivity(T::class.java, intent))
    }

    /** Opens the player and gives its game_surface a real Surface, as a device does once the window shows. */
    private fun Activity.player(): GamePlayerActivity = next<GamePlayerActivity>().also { player ->
        val fake = shadowOf(player.view(R.id.game_surface) as SurfaceView).fakeSurfaceHolder
        val surface = Surface(SurfaceTexture(0)).also { surfaces += it }
        val holder = object : SurfaceHolder by fake { override fun getSurface() = surface }
        // Iterates a copy of the callbacks; the 1280 × 720 size reported here is what game_status
        // shows once playing.
        fake.callbacks.toList().forEach { it.surfaceCreated(holder); it.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720) }
    }

    /** Connects with a code on the connection screen, then opens the games as a user does. */
    private fun library(): GameLibraryActivity {
        val main = launch(Robolectric.buildActivity(MainActivity::class.java))
        main.click(R.id.native_enter_code)
        (main.view(R.id.native_connection_input) as EditText).setText(ServerStandIn.connectionCode())
        main.click(R.id.native_connection_submit)
        // Treats the connection as made once it has a non-zero handle and a bridge token.
        await("connection") { app.connection.handle != 0L && app.connection.bridgeToken.isNotEmpty() }
        main.click(R.id.native_games)
        // Waits for the grid to fill before the library is used.
        return main.next<GameLibraryActivity>().also { await("games") { (it.view(R.id.game_library_grid) as ViewGroup).childCount > 0 } }
    }

    private fun GameLibraryActivity.detail(title: String): GameDetailActivity {
        press(title)
        return next<GameDetailActivity>().also { await("detail") { it.view(R.id.game_detail_play).isShown } }
    }

    private fun GamePlayerActivity.awaitStarted() = await("started") { text(R.id.game_status).startsWith("Playing") }

    @Test
    fun libraryListsTheServersGamesAndInvites() {
        val library = library()
        // Each game button's first text line is its title.
        val titles = buttons(library.view(R.id.game_library_grid)).map { it.text.lines().first() }
        assertEquals(listOf("Moon Runner", "Sky Rally 64"), titles)
        assertTrue(library.view(R.id.game_library_status).visibility != View.VISIBLE)
        await("invite") { buttons(library.window.decorView).any { it.text.startsWith("Sam invited you to Moon Runner") } }
        assertTrue(ServerStandIn.requests.filter { it.path == "/api/games" }.all { it.getHeader("X-PB-Native-Bridge") in Issued.bridgeTokens })
    }

    @Test
    fun detailOffersResumeSlotsAndAchievementsAndPlaysFresh() {
        val detail = library().detail("Moon Runner")
        assertTrue(detail.view(R.id.game_detail_resume).isShown)
        await("achievements") { detail.view(R.id.game_detail_achievements).isShown }
        assertTrue(detail.text(R.id.game_detail_achievements).startsWith("Achievements: 2 of 3 unlocked · 15 of 15 points"))
        detail.click(R.id.game_detail_load)
        // Only visible Slot buttons count, compared by their text before " ·".
        assertEquals(listOf("Slot 1", "Slot 2"), buttons(detail.window.decorView).filter { it.isShown && it.text.startsWith("Slot") }
            .map { it.text.toString().substringBefore(" ·") })
        detail.click(R.id.game_detail_play)
        val player = detail.player()
        player.awaitStarted()
        assertEquals("Playing · 1280×720", player.text(R.id.game_status))
        // The host's frames went through GameVideoDecoder: the app's own media report counts them decoded.
        await("decoded frames in the app's media report") { Issued.mediaReports.any { JSONObject(it).getLong("decodedFrames") > 0 } }
        assertTrue(Issued.mediaReports.toString(), Issued.mediaReports.all { JSONObject(it).getLong("decodeFailures") == 0L })
        // Play sends the session claim with resume left empty.
        val claim = ServerStandIn.requests.last { it.path == "/api/games/sessions" }.body.readUtf8()
        assertTrue(claim, claim.contains("\"resume\":\"\"") && claim.contains("\"sourceID\":\"moon-runner-usa\""))
    }

    @Test
    fun playerSendsTouchSavesLoadsAndQuits() {
        val detail = library().detail("Moon Runner")
        detail.click(R.id.game_detail_play)
        val player = detail.player()
        player.awaitStarted()
        val touch = player.view(R.id.game_touch_controls) as TouchGamepadView
        await("touch layout") { touch.width > 0 }
        val (x, y) = touch.centre(WireButton.A)!!
        val now = SystemClock.uptimeMillis()
        // A single-finger down at A's centre; no up follows, so A stays pressed.
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        await("A at the host") { Issued.gameInputs.any { it.startsWith("port=0 connected=true buttons=0x0001") } }

        // Back opens game_menu rather than leaving the player.
        player.onBackPressed()
        assertTrue(player.view(R.id.game_menu).isShown)
        player.click(R.id.game_menu_save)
        player.press("Slot 1")
        await("saved") { player.text(R.id.game_notice) == "Saved to slot 1." }
        player.onBackPressed()
        player.click(R.id.game_menu_load)
        // Load lists each slot with a " ·" detail, and Slot 1 must appear before it can be
        // pressed.
        await("slots") { buttons(player.view(R.id.game_menu)).any { it.text.startsWith("Slot 1 ·") } }
        player.press("Slot 1 ·")
        await("loaded") { player.text(R.id.game_notice) == "Loaded slot 1." }

        player.onBackPressed()
        player.click(R.id.game_menu_quit)
        // Quit finishes the player activity.
        await("closed") { player.isFinishing }
    }

    @Test
    fun joinByCodeShowsARefusalAndJoinsWithAGoodCode() {
        val library = library()
        library.click(R.id.game_library_join)
        (library.view(R.id.game_join_code) as EditText).setText(ServerStandIn.refusedJoinCode)
        library.click(R.id.game_join_submit)
        // The refusal shows in game_library_status, and the library stays open for another code.
        await("refusal") { library.text(R.id.game_library_status) == ServerStandIn.REFUSED_MESSAGE }
        (library.view(R.id.game_join_code) as EditText).setText(ServerStandIn.joinCode)
        library.click(R.id.game_join_submit)
        // A good code opens the player straight from the library.
        val player = library.player()
        player.awaitStarted()
        player.onBackPressed()
        // A joined game offers leave and not quit in its menu.
        assertTrue(player.view(R.id.game_menu_leave).isShown)
        assertTrue(!player.view(R.id.game_menu_quit).isShown)
    }

    @Test
    fun aRemappedButtonIsKeptForThatController() {
        // Device 7 with a stable descriptor; the mapping is read back under the descriptor, not
        // the id.
        val pad = InputDevice.Builder().setId(7).setName("Arcade Pad").setDescriptor("arcade-pad-7")
            .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).setExternal(true).build()
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(pad)
        val library = library()
        library.click(R.id.game_library_controllers)
        library.press("Remap buttons on Arcade Pad")
        // A is asked for first: the pad's X key becomes A; the rest keep their defaults.
        library.view(R.id.game_controllers).dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X, 0, 0, 7, 0))
        // Skips every remaining button, one fewer than WireButton.all since A was set.
        repeat(WireButton.all.size - 1) { library.press("Skip") }
        library.press("Done")
        library.press("Done")
        // Reopening the controllers panel shows the saved state.
        library.click(R.id.game_library_controllers)
        assertTrue(buttons(library.window.decorView).any { it.text == "Use standard buttons" })
        assertTrue(texts(library.view(R.id.game_controllers)).contains("Arcade Pad · custom buttons"))
        // A fresh ControllerProfiles reads the mapping back from storage by descriptor.
        val kept = ControllerProfiles(app).mapping("arcade-pad-7")
        assertEquals(WireButton.A, kept[KeyEvent.KEYCODE_BUTTON_X])
        assertEquals(ControllerMapping.defaults[KeyEvent.KEYCODE_BUTTON_A], kept[KeyEvent.KEYCODE_BUTTON_A])
        library.press("Use standard buttons")
        assertTrue(texts(library.view(R.id.game_controllers)).contains("Arcade Pad"))
        // After the reset, the stored mapping equals the defaults exactly.
        assertEquals(ControllerMapping.defaults, ControllerProfiles(app).mapping("arcade-pad-7"))
    }

    /**
     * Collects the text of every non-Button TextView under view, depth first in child order.
     */
    private fun texts(view: View): List<String> = (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }
        ?: listOfNotNull((view as? TextView)?.takeIf { it !is Button }?.text?.toString())
}
