// Stands in for the person at the device (tests and the start command only): taps views by id or by
// label, reads what a screen shows, follows the app to its next screen and waits as a person does,
// while the device's clock moves on.
package site.renroren.stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import site.renroren.android.MainActivity
import site.renroren.android.R

object User {
    /** Waits until [check] holds; delayed work (retries, timers) runs as device time passes. */
    fun await(what: String, seconds: Int = 20, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (check()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun Activity.view(id: Int): View = window.decorView.findViewById(id)
    fun Activity.text(id: Int) = (view(id) as TextView).text.toString()
    fun Activity.click(id: Int) = check(view(id).performClick())

    fun buttons(view: View): List<Button> = (view as? Button)?.let(::listOf)
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { buttons(g.getChildAt(it)) } }.orEmpty()

    /** Taps the shown button whose label starts with [label]. */
    fun Activity.press(label: String) =
        check(buttons(window.decorView).first { it.isShown && it.text.startsWith(label) }.performClick())

    /** Types [code] into the connection screen's code field and submits it. */
    fun Activity.enterCode(code: String) {
        click(R.id.native_enter_code)
        (view(R.id.native_connection_input) as EditText).setText(code)
        click(R.id.native_connection_submit)
    }

    /** Calls the dashboard's JavaScript interface with [message], as the page does. */
    fun WebView.postMessage(message: String) {
        val bridge = shadowOf(this).getJavascriptInterface(MainActivity.INTERFACE)
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, message)
    }

    /** The first view under [view] that [match] accepts. */
    fun find(view: View, match: (View) -> Boolean): View? = view.takeIf(match)
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }

    /** The intent of the screen this one opens next. */
    fun Activity.nextScreen(): Intent {
        var intent: Intent? = null
        await("the next screen") { shadowOf(this).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }
}
