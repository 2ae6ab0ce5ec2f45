package site.renroren.android.games

import kotlin.math.abs

/**
 * One gamepad snapshot: button bits, stick axes, triggers and an optional touch pointer.
 */
data class ControllerSample(
    val connected: Boolean = false,
    val buttons: Int = 0,
    val leftX: Float = 0f,
    val leftY: Float = 0f,
    val rightX: Float = 0f,
    val rightY: Float = 0f,
    val leftTrigger: Float = 0f,
    val rightTrigger: Float = 0f,
    val pointer: Pointer? = null,
) {
    data class Pointer(
        val x: Float,
        val y: Float,
        val pressed: Boolean,
    )

    /** The buttons sent over the wire (bits 0-13). */
    val wireButtons: Int get() = buttons and 0x3FFF

    /**
     * Only bits 0-13 count, so L2 or R2 presses alone never differ. Pointers compare exactly, with
     * no AXIS_STEP.
     */
    infix fun differsFrom(other: ControllerSample): Boolean =
        connected != other.connected ||
            wireButtons != other.wireButtons ||
            pointer != other.pointer ||
            axisMoved(leftX, other.leftX) || axisMoved(leftY, other.leftY) ||
            axisMoved(rightX, other.rightX) || axisMoved(rightY, other.rightY) ||
            axisMoved(leftTrigger, other.leftTrigger) || axisMoved(rightTrigger, other.rightTrigger)

    // An axis counts as moved only once it changes by at least AXIS_STEP.
    private fun axisMoved(a: Float, b: Float) = abs(a - b) >= AXIS_STEP

    companion object {
        /**
         * 0.20 to 0.25 counts as moved, but 0.20 to 0.205 doesn't. A NaN on either side never
         * counts.
         */
        const val AXIS_STEP = 0.01f
    }
}
