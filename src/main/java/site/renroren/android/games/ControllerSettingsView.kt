/*
 * Shows a dimmed full-screen overlay with a rounded, scrolling column that lists the connected
 * gamepads, where the user can start a remap, reset a custom profile, or close through the done
 * callback. Each screen is drawn by clearing the column and building it again: list() builds the
 * controller list, and prompt() builds each step of a remap. The remapping field is the shared
 * state. remap() sets it, dispatchKeyEvent passes key releases from that device into the session
 * and calls prompt() again, and list() or a finished save clears it.
 */
package site.renroren.android.games

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import site.renroren.android.NativeUi
import site.renroren.android.R

/**
 * The connected-controllers screen, and the remapping flow for each
 * connected controller.
 */
class ControllerSettingsView(
    context: Context,
    private val profiles: ControllerProfiles,
    private val done: () -> Unit,
) : FrameLayout(context) {

    /**
     * text and action add their views to this column in the order they are called, so the call
     * order is the order on screen.
     */
    private val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(28), dp(24), dp(28), dp(24))
    }

    // While a remapping is underway, key presses from that device are
    // taken as the next button.
    private var remapping: Pair<InputDevice, RemapSession>? = null

    init {
        id = R.id.game_controllers
        setBackgroundColor(Color.argb(220, 6, 8, 12))
        isClickable = true
        isFocusable = true
        val scroll = ScrollView(context).apply {
            background = GradientDrawable().apply {
                setColor(Color.rgb(20, 24, 31))
                cornerRadius = dp(18).toFloat()
            }
            addView(column)
        }
        // The width is the smaller of 480 dp and the display width less 32 dp, so at density 2 on
        // a 720 px display it is min(960, 656) = 656 px.
        addView(
            scroll,
            LayoutParams(
                dp(480).coerceAtMost(context.resources.displayMetrics.widthPixels - dp(32)),
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
        list()
    }

    /**
     * The result is truncated, so dp(28) at density 1.5 gives 42.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun text(value: String, size: Float = 17f, color: Int = Color.WHITE) =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            gravity = Gravity.CENTER
            setPadding(0, dp(6), 0, dp(6))
            column.addView(this)
        }

    private fun action(label: String, onClick: () -> Unit) =
        Button(context).apply {
            text = label
            NativeUi.button(this)
            setOnClickListener { onClick() }
            column.addView(
                this,
                LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(8) },
            )
        }

    fun list() {
        remapping = null
        column.removeAllViews()
        text("Controllers", size = 24f)
        val pads = GameInput.connectedGamepads()
        if (pads.isEmpty()) {
            text(
                "No controller is connected. Pair one in Android's Bluetooth settings, or plug one in.",
                color = NativeUi.secondaryText,
            )
        }
        // Focus goes to the first remap button so a controller can navigate straight away, and
        // falls back to Done when no pads are connected.
        var first: View? = null
        for (pad in pads) {
            text(pad.name + if (profiles.customized(pad.descriptor)) " · custom buttons" else "", size = 18f)
            val remap = action("Remap buttons on ${pad.name}") { remap(pad) }
            if (first == null) first = remap
            if (profiles.customized(pad.descriptor)) {
                action("Use standard buttons") {
                    // Rebuilding the list removes the custom label and this reset button.
                    profiles.reset(pad.descriptor)
                    list()
                }
            }
        }
        val close = action("Done") { done() }
        (first ?: close).requestFocus()
    }

    private fun remap(device: InputDevice) {
        remapping = device to RemapSession()
        prompt()
    }

    private fun prompt() {
        // Does nothing when no remap is underway.
        val (device, session) = remapping ?: return
        column.removeAllViews()
        if (session.finished) {
            // The profile is saved under the device descriptor, and clearing remapping afterwards
            // sends later keys from that device back through normal dispatch.
            profiles.save(device.descriptor, session.result())
            text("Saved", size = 24f)
            text("${device.name} keeps these buttons on this device.", color = NativeUi.secondaryText)
            action("Done") { list() }.requestFocus()
            remapping = null
            return
        }
        text("Remap ${device.name}", size = 22f)
        text("Press the button for ${WireButton.label(session.current!!)}", size = 26f, color = Color.rgb(212, 255, 0))
        // index starts at zero, so index 0 shows as Button 1.
        text("Button ${session.index + 1} of ${WireButton.all.size}", color = NativeUi.secondaryText)
        action("Skip") {
            session.skip()
            prompt()
        }
        action("Cancel") { list() }
        // Focus goes to this view itself, not to Skip or Cancel.
        requestFocus()
    }

    // Only the device being remapped is listened to, and its back key
    // still goes through as usual.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val (device, session) = remapping ?: return super.dispatchKeyEvent(event)
        if (event.deviceId != device.id || event.keyCode == KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event)
        }
        // A button is assigned when it is released, and the repeatCount check stops repeated
        // events from assigning it again.
        if (event.action == KeyEvent.ACTION_UP && event.repeatCount == 0) {
            session.assign(event.keyCode)
            prompt()
        }
        // Every non-back event from the device is consumed, so a button press does not also act on
        // the focused widget.
        return true
    }
}
