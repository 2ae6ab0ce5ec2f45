package site.renroren.android.games

import android.view.KeyEvent
import kotlin.math.abs

/**
 * Default key code → button bit maps for gamepads and hardware keyboards.
 */
object ControllerMapping {

    /**
     * L2 and R2 take bits 16 and 17, above the 0x3FFF mask of ControllerSample.wireButtons, so
     * they never reach the wire. Every other value here is a single bit from 0-13.
     */
    val defaults: Map<Int, Int> = mapOf(
        KeyEvent.KEYCODE_BUTTON_A to 2,
        KeyEvent.KEYCODE_BUTTON_B to 1,
        KeyEvent.KEYCODE_BUTTON_X to 8,
        KeyEvent.KEYCODE_BUTTON_Y to 4,
        KeyEvent.KEYCODE_BUTTON_L1 to 64,
        KeyEvent.KEYCODE_BUTTON_R1 to 128,
        KeyEvent.KEYCODE_BUTTON_L2 to 65536,
        KeyEvent.KEYCODE_BUTTON_R2 to 131072,
        KeyEvent.KEYCODE_BUTTON_SELECT to 16,
        KeyEvent.KEYCODE_BUTTON_START to 32,
        KeyEvent.KEYCODE_BUTTON_THUMBL to 4096,
        KeyEvent.KEYCODE_BUTTON_THUMBR to 8192,
        KeyEvent.KEYCODE_DPAD_UP to 256,
        KeyEvent.KEYCODE_DPAD_DOWN to 512,
        KeyEvent.KEYCODE_DPAD_LEFT to 1024,
        KeyEvent.KEYCODE_DPAD_RIGHT to 2048,
    )

    /** Hardware keyboards. */
    val keyboard: Map<Int, Int> = mapOf(
        KeyEvent.KEYCODE_Z to 1,
        KeyEvent.KEYCODE_X to 2,
        KeyEvent.KEYCODE_A to 4,
        KeyEvent.KEYCODE_S to 8,
        KeyEvent.KEYCODE_SPACE to 16,
        KeyEvent.KEYCODE_ENTER to 32,
        KeyEvent.KEYCODE_Q to 64,
        KeyEvent.KEYCODE_W to 128,
        KeyEvent.KEYCODE_DPAD_UP to 256,
        KeyEvent.KEYCODE_DPAD_DOWN to 512,
        KeyEvent.KEYCODE_DPAD_LEFT to 1024,
        KeyEvent.KEYCODE_DPAD_RIGHT to 2048,
        KeyEvent.KEYCODE_DPAD_CENTER to 1,
    )

    /**
     * Axes are not rescaled past the cutoff: 0.09 reads as 0, 0.1 stays 0.1, -0.3 stays -0.3 and
     * 1.4 clamps to 1.
     */
    const val DEADZONE = 0.1f
    const val TRIGGER_PRESSED = 0.5f

    /** Values inside the deadzone, and non-finite values, read as zero. */
    fun deadzone(value: Float): Float {
        if (!value.isFinite() || abs(value) < DEADZONE) return 0f
        return value.coerceIn(-1f, 1f)
    }

    /**
     * NaN and infinity both read as 0, -0.2 becomes 0 and 1.3 becomes 1.
     */
    fun unit(value: Float): Float =
        if (value.isFinite()) value.coerceIn(0f, 1f) else 0f
}
