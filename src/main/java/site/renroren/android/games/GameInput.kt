package site.renroren.android.games

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.max

/**
 * Merges physical controllers, the touch overlay, the hardware keyboard and
 * the touch pointer into one sample per port.
 */
class GameInput(
    private val profiles: ControllerProfiles,
    portCount: Int,
    private val send: (port: Int, generation: Long, sample: ControllerSample) -> Unit,
) {
    private val ports = ControllerPorts(portCount.coerceIn(1, 4))
    private val pads = Array(4) { ControllerSample() }
    private val sent = Array(4) { ControllerSample() }
    /** Trigger keys held down per port: bit 1 left, bit 2 right. */
    private val heldTriggers = IntArray(4)

    /** Overlay and keyboard state, always applied to port zero. */
    private var overlayButtons = 0
    private var overlayAxes = FloatArray(6)
    private var keyboardButtons = 0

    /** Port assigned to the device, if any. */
    fun portOf(deviceId: Int): Int? = ports.port(deviceId)

    /** Device on the port, if any. */
    fun deviceOnPort(port: Int): Int? = ports.device(port)

    private val mappings = HashMap<Int, Map<Int, Int>>()
    private fun mapping(device: InputDevice): Map<Int, Int> =
        mappings.getOrPut(device.id) { profiles.mapping(device.descriptor) }

    fun forget(deviceId: Int) {
        mappings.remove(deviceId)
        val seat = ports.remove(deviceId) ?: return
        // Resets the port and flushes it, so no button stays pressed after the device leaves.
        pads[seat] = ControllerSample()
        heldTriggers[seat] = 0
        flush(seat)
    }

    /** Drops the cached mappings so they are read again from the profiles. */
    fun reloadMappings() = mappings.clear()

    /** Whether the event belongs to this input and should be consumed. */
    fun key(event: KeyEvent): Boolean {
        val device = event.device
        val fromGamepad = device != null && isGamepad(device)
        // Auto-repeats change no state, but they are still consumed when they belong to a gamepad
        // or a mapped keyboard key.
        if (event.repeatCount > 0) {
            return fromGamepad || event.keyCode in ControllerMapping.keyboard
        }
        val down = event.action == KeyEvent.ACTION_DOWN
        if (fromGamepad) {
            // A gamepad key with no mapping is not consumed, so it is passed on to other handlers.
            val virtual = mapping(device!!)[event.keyCode] ?: return false
            // A gamepad with no port still has its keys consumed, but they are ignored.
            val seat = ports.port(device.id) ?: return true
            physicalControllerUsed?.invoke()
            val pad = pads[seat]
            when (virtual) {
                // L2 and R2 are the same trigger bits that the overlay uses. They are held here so
                // that flush can turn them into full trigger values.
                WireButton.L2 -> heldTriggers[seat] = if (down) heldTriggers[seat] or 1 else heldTriggers[seat] and 1.inv()
                WireButton.R2 -> heldTriggers[seat] = if (down) heldTriggers[seat] or 2 else heldTriggers[seat] and 2.inv()
            }
            // Trigger keys are tracked in heldTriggers, not in the button bits.
            val updated = if (virtual == WireButton.L2 || virtual == WireButton.R2) {
                pad.copy(connected = true)
            } else {
                pad.copy(connected = true, buttons = if (down) pad.buttons or virtual else pad.buttons and virtual.inv())
            }
            pads[seat] = updated
            flush(seat)
            return true
        }
        val virtual = ControllerMapping.keyboard[event.keyCode] ?: return false
        keyboardButtons = if (down) keyboardButtons or virtual else keyboardButtons and virtual.inv()
        // Keyboard keys always go to port zero, whether or not a controller sits on it.
        flush(0)
        return true
    }

    fun motion(event: MotionEvent): Boolean {
        val device = event.device ?: return false
        if (!isGamepad(device) || event.action != MotionEvent.ACTION_MOVE) return false
        val seat = ports.port(device.id) ?: return true
        fun axis(id: Int) = event.getAxisValue(id)
        // Devices reporting AXIS_Z carry the right stick on Z/RZ, others on RX/RY.
        val hasZ = device.getMotionRange(MotionEvent.AXIS_Z, event.source) != null
        val rightX = axis(if (hasZ) MotionEvent.AXIS_Z else MotionEvent.AXIS_RX)
        val rightY = axis(if (hasZ) MotionEvent.AXIS_RZ else MotionEvent.AXIS_RY)
        val hatX = axis(MotionEvent.AXIS_HAT_X)
        val hatY = axis(MotionEvent.AXIS_HAT_Y)
        val pad = pads[seat]
        // The hat sets the dpad bits.
        val hat = (if (hatY < -0.5f) WireButton.UP else 0) or (if (hatY > 0.5f) WireButton.DOWN else 0) or
            (if (hatX < -0.5f) WireButton.LEFT else 0) or (if (hatX > 0.5f) WireButton.RIGHT else 0)
        // The dpad bits are only cleared for devices with a hat axis. Devices that report
        // the dpad as keys keep their key-driven bits.
        val buttons = if (device.getMotionRange(MotionEvent.AXIS_HAT_X, event.source) != null) {
            (pad.buttons and (WireButton.UP or WireButton.DOWN or WireButton.LEFT or WireButton.RIGHT).inv()) or hat
        } else {
            pad.buttons
        }
        val updated = pad.copy(
            connected = true,
            buttons = buttons,
            leftX = ControllerMapping.deadzone(axis(MotionEvent.AXIS_X)),
            leftY = ControllerMapping.deadzone(-axis(MotionEvent.AXIS_Y)),
            rightX = ControllerMapping.deadzone(rightX),
            rightY = ControllerMapping.deadzone(-rightY),
            // Each trigger takes the larger of its trigger and pedal axes.
            leftTrigger = ControllerMapping.unit(max(
                axis(MotionEvent.AXIS_LTRIGGER),
                axis(MotionEvent.AXIS_BRAKE),
            )),
            rightTrigger = ControllerMapping.unit(max(
                axis(MotionEvent.AXIS_RTRIGGER),
                axis(MotionEvent.AXIS_GAS),
            )),
        )
        // Unlike the key path, this only signals use when the sample changed, so repeated
        // identical move events are not counted.
        if (updated.differsFrom(pad)) physicalControllerUsed?.invoke()
        pads[seat] = updated
        flush(seat)
        return true
    }

    /** Touch overlay controls, always applied to port zero. */
    fun overlay(buttons: Int, axes: FloatArray) {
        overlayButtons = buttons
        // copyOf(6) pads a short array with zeros and drops extra values. It also stops later
        // changes to the caller's array from reaching this state.
        overlayAxes = axes.copyOf(6)
        flush(0)
    }

    /** Sets the pointer sent with port zero. */
    fun touch(value: ControllerSample.Pointer?) {
        pointer = value
        flush(0)
    }

    /** Releases every button and axis on all ports. */
    fun releaseAll() {
        // Ports, the active flag and each pad's pointer are kept. Only the inputs are cleared.
        for (seat in pads.indices) pads[seat] = pads[seat].copy(
            buttons = 0, leftX = 0f, leftY = 0f, rightX = 0f, rightY = 0f,
            leftTrigger = 0f, rightTrigger = 0f,
        )
        overlayButtons = 0; overlayAxes = FloatArray(6); keyboardButtons = 0
        pointer = null; heldTriggers.fill(0)
        for (seat in pads.indices) flush(seat)
    }

    private var pointer: ControllerSample.Pointer? = null
    /** Called when a physical controller produces input. */
    var physicalControllerUsed: (() -> Unit)? = null

    /** Sends the port's merged sample when it differs from the last one sent. */
    private fun flush(port: Int) {
        val rawPad = pads[port]
        // A held trigger key forces that trigger to 1, and the larger of the key and the analog
        // value wins.
        val pad = rawPad.copy(
            leftTrigger = max(rawPad.leftTrigger, if (heldTriggers[port] and 1 != 0) 1f else 0f),
            rightTrigger = max(rawPad.rightTrigger, if (heldTriggers[port] and 2 != 0) 1f else 0f),
        )
        // The touch overlay and the keyboard share port zero with the hardware controller.
        val withOverlay = if (port != 0) pad else {
            // The overlay's trigger bits become full trigger values here and also stay in the
            // button bits.
            val leftHeld = overlayButtons and WireButton.L2 != 0
            val rightHeld = overlayButtons and WireButton.R2 != 0
            pad.copy(
                connected = true,
                buttons = pad.buttons or overlayButtons or keyboardButtons,
                leftX = pick(pad.leftX, overlayAxes[0]),
                leftY = pick(pad.leftY, overlayAxes[1]),
                rightX = pick(pad.rightX, overlayAxes[2]),
                rightY = pick(pad.rightY, overlayAxes[3]),
                leftTrigger = max(pad.leftTrigger, max(overlayAxes[4], if (leftHeld) 1f else 0f)),
                rightTrigger = max(pad.rightTrigger, max(overlayAxes[5], if (rightHeld) 1f else 0f)),
                pointer = pointer,
            )
        }
        // Samples that did not change are not sent again.
        if (!withOverlay.differsFrom(sent[port])) return
        sent[port] = withOverlay
        send(port, ports.generation(port), withOverlay)
    }

    /**
     * The axis with the larger magnitude wins, for example physical 0.3 and virtual -0.8 give
     * -0.8. On a tie the physical value is kept.
     */
    private fun pick(physical: Float, virtual: Float) =
        if (abs(virtual) > abs(physical)) virtual else physical

    companion object {
        /** Non-virtual gamepads and joysticks. */
        fun isGamepad(device: InputDevice): Boolean =
            !device.isVirtual &&
                (device.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
                    device.sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK)

        /** Currently connected gamepads. */
        fun connectedGamepads(): List<InputDevice> =
            InputDevice.getDeviceIds().asList().mapNotNull(InputDevice::getDevice).filter(::isGamepad)
    }
}
