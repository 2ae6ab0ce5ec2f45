// Start command (README): the app as Android starts it — RenroRenApplication from the manifest, then the
// launcher MainActivity — inside Robolectric with the stand-ins running; a person's clicks and typing lead it
// through its screens, and it writes a PNG of each screen it opens under target/screens/.
// Runs only when named: mvn -q test -Dtest=StartApp (surefire's default run takes *Test classes only).
package site.renroren.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import androidx.media3.ui.PlayerView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import site.renroren.android.MainActivity
import site.renroren.android.R
import site.renroren.android.RenroRenApplication
import site.renroren.android.games.GameDetailActivity
import site.renroren.android.games.GameLibraryActivity
import site.renroren.android.games.GamePlayerActivity
import site.renroren.stubs.User.click
import site.renroren.stubs.User.enterCode
import site.renroren.stubs.User.find
import site.renroren.stubs.User.nextScreen
import site.renroren.stubs.User.postMessage
import site.renroren.stubs.User.press
import site.renroren.stubs.User.text
import site.renroren.stubs.User.view

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class StartApp {
    private val app get() = RuntimeEnvironment.getApplication() as RenroRenApplication

    @Test
    fun start() {
        StandIns.install()
        StandIns.playbackService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        screen(activity, "01-connection")
        step("request access") {
            activity.click(R.id.native_request_access)
            await { activity.text(R.id.native_connection_status) == activity.getString(R.string.connection_waiting) }
            screen(activity, "02-request-waiting")
            ServerStandIn.approve(activity.text(R.id.native_connection_code))
            pageLoaded(activity)
            screen(activity, "03-dashboard")
        }
        step("saved servers and sign out") {
            activity.onBackPressed()
            idle()
            screen(activity, "04-saved-servers")
            activity.click(R.id.native_sign_out)
            screen(ShadowDialog.getLatestDialog().window!!.decorView, "05-sign-out-confirm")
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.native_sign_out_confirm).performClick()
            idle()
            screen(activity, "06-signed-out")
        }
        step("enter a code") {
            activity.enterCode("k7m")
            screen(activity, "07-invalid-code")
            activity.enterCode(ServerStandIn.connectionCode())
            pageLoaded(activity)
        }
        step("play a server video") {
            activity.dashboard().postMessage(
                """{"id":1,"command":"play","params":{"sessionId":"s1","url":"/stream/direct/s1/media.wav","title":"Tone"}}""")
            await { activity.view(R.id.native_player).visibility == View.VISIBLE }
            showControls(activity)
            screen(activity, "08-player")
            activity.click(R.id.native_player_close)
            idle()
        }
        step("games") {
            activity.click(R.id.native_games)
            val library = activity.next<GameLibraryActivity>()
            await { (library.view(R.id.game_library_grid) as ViewGroup).childCount > 0 }
            screen(library, "09-games")
            library.press("Moon Runner")
            val detail = library.next<GameDetailActivity>()
            await { detail.view(R.id.game_detail_play).isShown }
            screen(detail, "10-game-detail")
            detail.click(R.id.game_detail_play)
            val player = detail.next<GamePlayerActivity>()
            await { player.text(R.id.game_status).startsWith("Playing") }
            screen(player, "11-game-player")
        }
        step("demo") {
            activity.onBackPressed()
            idle()
            activity.enterCode("demo")
            screen(activity, "12-demo")
            activity.click(R.id.native_leave_demo)
            idle()
        }
        step("local files") {
            activity.click(R.id.native_open_document)
            DocumentsStandIn.choose(activity, "notes.txt")
            await { activity.window.decorView.findViewById<View>(R.id.native_document_error_message) != null }
            screen(activity, "13-document-refused")
            activity.click(R.id.native_document_error_dismiss)
            activity.click(R.id.native_open_document)
            DocumentsStandIn.choose(activity, "Evening call.wav")
            await { activity.view(R.id.native_player).visibility == View.VISIBLE }
            showControls(activity)
            screen(activity, "14-document-player")
            activity.click(R.id.native_recent_documents)
            idle()
            screen(activity, "15-recents")
        }
    }

    /** Runs one part of the tour; a part that fails is reported and the tour goes on. */
    private fun step(name: String, block: () -> Unit) {
        // runCatching catches every Throwable the block throws, including failed checks and await
        // timeouts. So, unlike an ordinary JUnit test method, start still passes when a step
        // fails, and the failure shows only in the printed line.
        runCatching(block).onFailure { println("start: $name failed: $it") }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(check: () -> Boolean) = User.await("the app", 30, check)

    private fun Activity.dashboard(): WebView = find(window.decorView) { it is WebView } as WebView

    /** Robolectric's WebView renders no page, so the page's end of loading is reported as the engine would. */
    private fun pageLoaded(activity: Activity) {
        await { app.connection.handle != 0L && find(activity.window.decorView) { it is WebView } != null }
        val page = activity.dashboard()
        shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
    }

    /** Shows the player's controls, as a tap on the picture does on a device. */
    private fun showControls(activity: Activity) {
        Thread.sleep(1_000)
        (activity.view(R.id.native_player) as PlayerView).showController()
    }


    /**
     * Robolectric records an activity started through startActivity instead of launching it, as a
     * device would. The next screen is therefore built here from the recorded intent, and setup
     * takes it through create, start and resume.
     */
    private inline fun <reified T : Activity> Activity.next(): T = Robolectric.buildActivity(T::class.java, nextScreen()).setup().get()

    private fun screen(activity: Activity, name: String) = screen(activity.window.decorView, name)

    /** Draws a window into target/screens/NAME.png. */
    private fun screen(root: View, name: String) {
        idle()
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${file.absolutePath}")
    }
}
