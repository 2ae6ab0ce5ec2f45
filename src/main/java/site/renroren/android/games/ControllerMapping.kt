/*
 * Maps Android key codes to wire button bits and cleans raw axis readings. The gamepad table
 * crosses the face buttons, and the keyboard table puts buttons on letters, Space and Enter, with
 * DPAD center also acting as A. deadzone() zeroes small or non-finite readings and clamps the rest
 * to -1..1, while unit() clamps to 0..1.
 */
package site.renroren.android.games

import android.view.KeyEvent
import kotlin.math.abs

/**
 * Default key code → button bit maps for gamepads and hardware keyboards.
 */
object ControllerMapping {

    /**
     * The face buttons are crossed: BUTTON_A sets the B bit, B sets A, X sets Y and Y sets X.
     */
    val defaults: Map<Int, Int> = mapOf(
        KeyEvent.KEYCODE_BUTTON_A to WireButton.B,
        KeyEvent.KEYCODE_BUTTON_B to WireButton.A,
        KeyEvent.KEYCODE_BUTTON_X to WireButton.Y,
        KeyEvent.KEYCODE_BUTTON_Y to WireButton.X,
        KeyEvent.KEYCODE_BUTTON_L1 to WireButton.L,
        KeyEvent.KEYCODE_BUTTON_R1 to WireButton.R,
        KeyEvent.KEYCODE_BUTTON_L2 to WireButton.L2,
        KeyEvent.KEYCODE_BUTTON_R2 to WireButton.R2,
        KeyEvent.KEYCODE_BUTTON_SELECT to WireButton.SELECT,
        KeyEvent.KEYCODE_BUTTON_START to WireButton.START,
        KeyEvent.KEYCODE_BUTTON_THUMBL to WireButton.L3,
        KeyEvent.KEYCODE_BUTTON_THUMBR to WireButton.R3,
        KeyEvent.KEYCODE_DPAD_UP to WireButton.UP,
        KeyEvent.KEYCODE_DPAD_DOWN to WireButton.DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT to WireButton.LEFT,
        KeyEvent.KEYCODE_DPAD_RIGHT to WireButton.RIGHT,
    )

    /** Hardware keyboards. */
    val keyboard: Map<Int, Int> = mapOf(
        KeyEvent.KEYCODE_Z to WireButton.A,
        KeyEvent.KEYCODE_X to WireButton.B,
        KeyEvent.KEYCODE_A to WireButton.X,
        KeyEvent.KEYCODE_S to WireButton.Y,
        KeyEvent.KEYCODE_SPACE to WireButton.SELECT,
        KeyEvent.KEYCODE_ENTER to WireButton.START,
        KeyEvent.KEYCODE_Q to WireButton.L,
        KeyEvent.KEYCODE_W to WireButton.R,
        KeyEvent.KEYCODE_DPAD_UP to WireButton.UP,
        KeyEvent.KEYCODE_DPAD_DOWN to WireButton.DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT to WireButton.LEFT,
        KeyEvent.KEYCODE_DPAD_RIGHT to WireButton.RIGHT,
        KeyEvent.KEYCODE_DPAD_CENTER to WireButton.A,
    )

    /**
     * Compared with `<`, so exactly 0.1 passes through, while -0.05 becomes 0.
     */
    const val DEADZONE = 0.1f
    const val TRIGGER_PRESSED = 0.5f

    /** Values inside the deadzone, and non-finite values, read as zero. */
    fun deadzone(value: Float): Float {
        if (!value.isFinite() || abs(value) < DEADZONE) return 0f
        // For example, 1.7 becomes 1 and -0.4 stays -0.4.
        return value.coerceIn(-1f, 1f)
    }

    /**
     * There is no deadzone here: 0.02 stays 0.02, -0.3 becomes 0 and NaN becomes 0.
     */
    fun unit(value: Float): Float =
        if (value.isFinite()) value.coerceIn(0f, 1f) else 0f
}
