/*
 * A WebView that takes D-pad arrow keys before the input method sees them and hands them straight
 * to the WebView's own key dispatch. This only happens while the view and its window have focus
 * and the root insets report the IME as hidden. Each InputConnection it creates is wrapped to
 * track whether text is being composed. If an owned arrow goes down during composition, the
 * composition is finished first and the key is posted for later. Two bit masks carry ownership and
 * deferral from a key's down to its up, and focus loss or detachment clears them.
 */
package site.renroren.android

import android.content.Context
import android.graphics.Rect
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.webkit.WebView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class DashboardWebView(context: Context) : WebView(context) {
    /**
     * Holds the wrapper last returned by onCreateInputConnection; closeConnection clears it only
     * while it is still that wrapper, so closing an older connection leaves a newer one in place.
     */
    private val activeConnection = AtomicReference<InputConnection?>()
    private val composing = AtomicBoolean(false)
    /**
     * One bit per arrow key (up 1, down 2, left 4, right 8) whose current press is handled by this
     * view instead of the IME.
     */
    private var directionalKeysOwned = 0
    /**
     * Same bits, for owned keys whose down finished a composition; their up is posted too, so it
     * runs after the posted down.
     */
    private var directionalKeysDeferred = 0

    /**
     * Composing is reset for every new connection, and a null base clears the stored one so
     * onKeyPreIme cannot finish a composition on a stale connection.
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val base = super.onCreateInputConnection(outAttrs)
        composing.set(false)
        if (base == null) {
            activeConnection.set(null)
            return null
        }
        return object : InputConnectionWrapper(base, false) {
            override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
                // Null or empty text ends the composition; for example, setComposingText("", 1)
                // sets composing to false.
                composing.set(!text.isNullOrEmpty())
                return super.setComposingText(text, newCursorPosition)
            }

            override fun setComposingRegion(start: Int, end: Int): Boolean {
                // An empty region such as (5, 5) counts as not composing.
                composing.set(start != end)
                return super.setComposingRegion(start, end)
            }

            override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
                composing.set(false)
                return super.commitText(text, newCursorPosition)
            }

            override fun finishComposingText(): Boolean {
                composing.set(false)
                return super.finishComposingText()
            }

            override fun closeConnection() {
                if (activeConnection.compareAndSet(this, null)) composing.set(false)
                super.closeConnection()
            }
        }.also(activeConnection::set)
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        val directionalKey = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> 1
            KeyEvent.KEYCODE_DPAD_DOWN -> 2
            KeyEvent.KEYCODE_DPAD_LEFT -> 4
            KeyEvent.KEYCODE_DPAD_RIGHT -> 8
            else -> return super.onKeyPreIme(keyCode, event)
        }
        if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP) {
            return super.onKeyPreIme(keyCode, event)
        }
        // A directional key is owned by the view when it goes down while no IME is visible.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            // Each fresh press clears its old bit and sets it again only if every focus check
            // passes; null insets leave the key unowned, and repeats keep the state of the first
            // down.
            directionalKeysOwned = directionalKeysOwned and directionalKey.inv()
            if (hasFocus() && hasWindowFocus() && isAttachedToWindow) {
                val insets = ViewCompat.getRootWindowInsets(this)
                if (insets != null && !insets.isVisible(WindowInsetsCompat.Type.ime())) {
                    directionalKeysOwned = directionalKeysOwned or directionalKey
                }
            }
        }
        // Infix `and` binds tighter than `!=`; ownership is read before an up clears it, so the up
        // of an owned press is still handled here.
        val owned = directionalKeysOwned and directionalKey != 0
        if (event.action == KeyEvent.ACTION_UP) directionalKeysOwned = directionalKeysOwned and directionalKey.inv()
        if (!owned) return super.onKeyPreIme(keyCode, event)
        if (event.action == KeyEvent.ACTION_DOWN) {
            directionalKeysDeferred = directionalKeysDeferred and directionalKey.inv()
            // Example: pressing left while "ab" is composing commits "ab" and marks left as
            // deferred.
            activeConnection.get()?.takeIf { composing.get() }?.let {
                it.finishComposingText()
                directionalKeysDeferred = directionalKeysDeferred or directionalKey
            }
        }
        val deferred = directionalKeysDeferred and directionalKey != 0
        if (event.action == KeyEvent.ACTION_UP) directionalKeysDeferred = directionalKeysDeferred and directionalKey.inv()
        // Posts run in order on the main looper, so a deferred up follows its down; the posted
        // call is skipped if the view was detached.
        if (deferred) {
            // The composition was just finished; dispatch the key afterwards.
            post { if (isAttachedToWindow) super.dispatchKeyEvent(event) }
        } else {
            super.dispatchKeyEvent(event)
        }
        // Returning true keeps owned keys from ever reaching the IME.
        return true
    }

    /**
     * After clearing, the up of a key pressed before focus was lost takes the default path.
     */
    private fun clearDirectionalKeys() {
        directionalKeysOwned = 0
        directionalKeysDeferred = 0
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (!gainFocus) clearDirectionalKeys()
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        if (!hasWindowFocus) clearDirectionalKeys()
        super.onWindowFocusChanged(hasWindowFocus)
    }

    override fun onDetachedFromWindow() {
        clearDirectionalKeys()
        // Dropping the connection here keeps onKeyPreIme from calling finishComposingText on a
        // connection from the old window.
        activeConnection.set(null)
        composing.set(false)
        super.onDetachedFromWindow()
    }
}
