/*
 * Draws an on-screen gamepad sized from the view's smaller side, hit-tests multi-touch pointers
 * against its circular controls, and reports the result to `changed` as a button bitmask plus six
 * axis floats. onSizeChanged rebuilds the control list from TouchLayout, and onTouchEvent binds
 * each pointer id to the control it first landed on. On every touch event, update recomputes the
 * whole state from the bound pointers, holds back button releases through MinimumHold and a
 * main-looper Handler, and then calls emit. emit sends a copy of the axes and redraws, and onDraw
 * highlights controls from that same state.
 */
package site.renroren.android.games

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min

class TouchGamepadView internal constructor(
    context: Context,
    private val layout: TouchLayout,
    private val changed: (Int, FloatArray) -> Unit,
) : View(context) {
    /**
     * BUTTON controls carry a WireButton bit and CBUTTON controls carry an index 0 to 3 that feeds
     * axes 2 and 3. DPAD and STICK use bit 0 and take their state from the finger position
     * instead.
     */
    private enum class Kind { BUTTON, DPAD, STICK, CBUTTON }
    /**
     * Centre and radius are in view pixels, and what `bit` means depends on `kind`.
     */
    private data class Control(
        val kind: Kind,
        val bit: Int,
        var x: Float,
        var y: Float,
        var radius: Float,
        val label: String = "",
    )

    /**
     * Hit tests take the first match, so where enlarged hit areas overlap, the control added
     * earlier wins.
     */
    private val controls = mutableListOf<Control>()
    /**
     * A pointer stays bound to the control it went down on, so sliding off the circle does not
     * switch controls, and a stick or dpad keeps tracking it.
     */
    private val fingers = mutableMapOf<Int, Control>()
    /**
     * This is the last emitted bitmask, including bits kept set while their delayed release is
     * pending.
     */
    private var buttons = 0
    /**
     * Indices 0 and 1 hold the stick, with y positive upward. Indices 2 and 3 hold the C-buttons,
     * and indices 4 and 5 hold L2 and R2 as 0 or 1.
     */
    private val axes = FloatArray(6)
    private val hold = MinimumHold()
    private val holds = Handler(Looper.getMainLooper())
    /**
     * Maps each bit to its pending release Runnable, so a new press or release() can cancel it.
     */
    private val releases = HashMap<Int, Runnable>()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(70, 255, 255, 255) }
    private val pressedFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(150, 212, 255, 0) }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.argb(150, 255, 255, 255)
        strokeWidth = 3f
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * Holds the knob's drawn position, clamped to the stick circle, and is null while no pointer
     * holds the stick.
     */
    private var stickFinger: Pair<Float, Float>? = null

    init {
        isFocusable = false
        contentDescription = "On-screen game controls"
        importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        controls.clear()
        // Everything is measured in ninths of the smaller side. In a 2340x1080 view, unit is 120,
        // the edge margin (0.6 unit) is 72 px and leftX is 252.
        val unit = min(width, height) / 9f
        val leftX = unit * 0.6f + unit * 1.5f
        // With a stick, the stick takes the bottom-left spot and a smaller dpad sits above and to
        // the right of it. Without one, a larger dpad takes that spot.
        if (layout.stick) {
            val bottom = height - unit * 0.6f
            controls += Control(Kind.STICK, 0, leftX, bottom - unit * 1.5f, unit * 1.4f)
            controls += Control(Kind.DPAD, 0, leftX + unit * 2.6f, bottom - unit * 3.4f, unit * 0.95f)
        } else {
            controls += Control(Kind.DPAD, 0, leftX, height - unit * 0.6f - unit * 1.6f, unit * 1.45f)
        }

        // Anchors the face cluster 2.2 units in from the right and bottom edges.
        val rightX = width - unit * 0.6f - unit * 1.6f
        val bottom = height - unit * 0.6f - unit * 1.6f
        val buttonRadius = unit * 0.62f
        // Only the size of `face` is read: two buttons sit on a diagonal (B low-left, A
        // high-right), and any other size gives an A/B/X/Y diamond one unit from the centre.
        if (layout.face.size == 2) {
            controls += Control(Kind.BUTTON, WireButton.B, rightX - unit * 0.8f, bottom + unit * 0.35f, buttonRadius, "B")
            controls += Control(Kind.BUTTON, WireButton.A, rightX + unit * 0.8f, bottom - unit * 0.35f, buttonRadius, "A")
        } else {
            controls += Control(Kind.BUTTON, WireButton.A, rightX + unit, bottom, buttonRadius, "A")
            controls += Control(Kind.BUTTON, WireButton.B, rightX, bottom + unit, buttonRadius, "B")
            controls += Control(Kind.BUTTON, WireButton.X, rightX, bottom - unit, buttonRadius, "X")
            controls += Control(Kind.BUTTON, WireButton.Y, rightX - unit, bottom, buttonRadius, "Y")
        }
        // The C-buttons form a small cross up and to the left of the face cluster, and their `bit`
        // is a direction index rather than a wire bit.
        if (layout.cButtons) {
            val cx = rightX - unit * 2.4f
            val cy = bottom - unit * 2.1f
            val radius = unit * 0.38f
            controls += Control(Kind.CBUTTON, 0, cx, cy - unit * 0.6f, radius, "C↑")
            controls += Control(Kind.CBUTTON, 1, cx, cy + unit * 0.6f, radius, "C↓")
            controls += Control(Kind.CBUTTON, 2, cx - unit * 0.6f, cy, radius, "C←")
            controls += Control(Kind.CBUTTON, 3, cx + unit * 0.6f, cy, radius, "C→")
        }

        // Shoulder buttons stack inward from their edge, one slot per earlier button on the same side.
        layout.shoulders.forEachIndexed { index, bit ->
            val leftSide = bit == WireButton.L || bit == WireButton.L2
            // With shoulders [L, R, L2], L takes left slot 0, R takes right slot 0, and L2 takes
            // left slot 1, which sits 2.7 units in from the margin.
            val slot = layout.shoulders.take(index).count {
                (it == WireButton.L || it == WireButton.L2) == leftSide
            }
            // Slot 0 is centred 0.9 unit in from the margin. With unit 120, a left slot 0 lands at
            // x = 108 + 72 = 180, and every shoulder sits 1.3 units from the top.
            val offset = (slot * 1.8f + 0.9f) * unit
            val slotX = if (leftSide) offset + unit * 0.6f
                        else width - unit * 0.6f - offset
            controls += Control(Kind.BUTTON, bit, slotX, unit * 0.6f + unit * 0.7f, buttonRadius, WireButton.label(bit))
        }

        // Start and Select share a row near the bottom centre, and Start is centred alone when
        // there is no Select.
        val centerY = height - unit * 0.6f - unit * 0.4f
        if (layout.select) {
            controls += Control(Kind.BUTTON, WireButton.SELECT, width / 2f - unit * 0.9f, centerY, unit * 0.42f, "Select")
        }
        controls += Control(
            Kind.BUTTON, WireButton.START,
            if (layout.select) width / 2f + unit * 0.9f else width / 2f,
            centerY, unit * 0.42f, "Start",
        )
    }

    /**
     * Returns null before the first layout pass or when the layout has no button with that bit.
     */
    internal fun centre(bit: Int): Pair<Float, Float>? =
        controls.firstOrNull { it.kind == Kind.BUTTON && it.bit == bit }?.let { it.x to it.y }
    internal fun dpadCentre(): Triple<Float, Float, Float>? =
        controls.firstOrNull { it.kind == Kind.DPAD }?.let { Triple(it.x, it.y, it.radius) }

    /**
     * Uses the same 1.25x enlarged radius as touch-down, so it answers whether a touch at that
     * point would be claimed.
     */
    fun hits(x: Float, y: Float): Boolean =
        controls.any { hypot(x - it.x, y - it.y) <= it.radius * 1.25f }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // The first control within 1.25 radii claims the new pointer. Returning false from
            // ACTION_DOWN when nothing was hit declines the gesture, so its later events are not
            // delivered here.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val index = event.actionIndex
                controls.firstOrNull {
                    hypot(event.getX(index) - it.x, event.getY(index) - it.y) <= it.radius * 1.25f
                }?.let {
                    fingers[event.getPointerId(index)] = it
                    performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
                    update(event)
                }
                return fingers.isNotEmpty()
            }
            MotionEvent.ACTION_MOVE -> update(event)
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                // The lifted pointer is still present in this event, so update has to skip it by
                // index.
                fingers.remove(event.getPointerId(event.actionIndex))
                update(event, excludingIndex = event.actionIndex)
            }
            // clear=true skips every pointer, which zeroes the axes and releases all buttons,
            // though MinimumHold can still delay those releases.
            MotionEvent.ACTION_CANCEL -> { fingers.clear(); update(event, clear = true) }
        }
        return true
    }

    /**
     * Rebuilds buttons and axes from scratch out of every pointer still in `fingers`, rather than
     * patching the previous state.
     */
    private fun update(event: MotionEvent, excludingIndex: Int = -1, clear: Boolean = false) {
        var newButtons = 0
        val newAxes = FloatArray(6)
        stickFinger = null
        for (index in 0 until event.pointerCount) {
            if (index == excludingIndex || clear) continue
            val control = fingers[event.getPointerId(index)] ?: continue
            // Offsets are measured in control radii. Screen y grows downward, which is why the
            // stick and the dpad angle negate it.
            val normalX = (event.getX(index) - control.x) / control.radius
            val normalY = (event.getY(index) - control.y) / control.radius
            when (control.kind) {
                Kind.BUTTON -> when (control.bit) {
                    // L2 and R2 are reported as full trigger axes, not as bits in the mask.
                    WireButton.L2 -> newAxes[4] = 1f
                    WireButton.R2 -> newAxes[5] = 1f
                    else -> newButtons = newButtons or control.bit
                }
                Kind.CBUTTON -> when (control.bit) {
                    0 -> newAxes[3] = 1f      // C-up
                    1 -> newAxes[3] = -1f     // C-down
                    2 -> newAxes[2] = -1f     // C-left
                    3 -> newAxes[2] = 1f      // C-right
                }
                Kind.STICK -> {
                    // The divisor is at least 1, so inside the circle deflection is linear and
                    // beyond it the vector is scaled onto the unit circle. A finger at (0.3, -0.4)
                    // radii gives axes (0.3, 0.4), and one at (2, 0) gives (1, 0).
                    val length = maxOf(1f, hypot(normalX, normalY))
                    newAxes[0] = (normalX / length).coerceIn(-1f, 1f)
                    newAxes[1] = (-normalY / length).coerceIn(-1f, 1f)
                    stickFinger = (control.x + newAxes[0] * control.radius) to
                        (control.y - newAxes[1] * control.radius)
                }
                Kind.DPAD -> {
                    val magnitude = hypot(normalX, normalY)
                    // Within a quarter radius of the centre, the dpad sets no direction.
                    if (magnitude > 0.25f) {
                        // The angle runs counter-clockwise from right, over 0 to 360. A finger up
                        // and to the left at (-1, -1) radii gives 135°, which sets both UP and
                        // LEFT.
                        val angle = Math.toDegrees(atan2(-normalY, normalX).toDouble())
                            .let { if (it < 0) it + 360 else it }
                        // Each direction covers a 135° sector, and neighbouring sectors overlap by
                        // 45°, so the overlaps give diagonals. At 45° both right and up are
                        // set. At 90° only up is set.
                        if (angle < 67.5 || angle > 292.5) newButtons = newButtons or WireButton.RIGHT
                        if (angle in 22.5..157.5) newButtons = newButtons or WireButton.UP
                        if (angle in 112.5..247.5) newButtons = newButtons or WireButton.LEFT
                        if (angle in 202.5..337.5) newButtons = newButtons or WireButton.DOWN
                    }
                }
            }
        }
        // Keep short controller taps from disappearing. Presses are immediate; releases wait for
        // the MinimumHold before clearing the retained wire state. A bit held again drops its
        // pending release, and a bit still waiting for its release stays set.
        WireButton.all.forEach { bit -> if (newButtons and bit != 0) releases.remove(bit)?.let(holds::removeCallbacks) }
        releases.keys.forEach { newButtons = newButtons or it }
        // Compares against the last emitted mask. With buttons 0b0101 and newButtons 0b0110,
        // pressed is 0b0010 and released is 0b0001.
        val pressed = newButtons and buttons.inv()
        val released = buttons and newButtons.inv()
        // Records the press time of each new bit, so remaining() can later measure how long it has
        // been held.
        WireButton.all.forEach { bit -> if (pressed and bit != 0) hold.press(bit) }
        WireButton.all.forEach { bit ->
            if (released and bit != 0) {
                // A positive remaining hold keeps the bit set for this emit and schedules its
                // clearing in that many milliseconds. At zero, the bit drops at once.
                val delay = hold.remaining(bit)
                if (delay > 0) {
                    newButtons = newButtons or bit
                    val delayedRelease = Runnable {
                        releases.remove(bit)
                        // Clears only its own bit, leaving other buttons and the current axes as
                        // they are, and then emits again.
                        buttons = buttons and bit.inv()
                        emit()
                    }
                    releases[bit] = delayedRelease
                    holds.postDelayed(delayedRelease, delay)
                }
            }
        }
        buttons = newButtons
        // Copies into the existing array so that onDraw and emit keep reading the same instance.
        newAxes.copyInto(axes)
        emit()
    }

    private fun emit() {
        // The callback gets its own copy of the axes, so later updates do not change arrays it
        // already received.
        changed(buttons, axes.copyOf())
        invalidate()
    }

    /** Locally releases every finger and notifies the game exactly once. */
    fun release() {
        fingers.clear()
        buttons = 0
        axes.fill(0f)
        stickFinger = null
        // Cancels every pending delayed release without firing it, so no late emit follows this
        // one.
        holds.removeCallbacksAndMessages(null)
        releases.clear()
        emit()
    }

    override fun onDetachedFromWindow() {
        // Keeps a pending Runnable from firing after detach and leaves the game with no stuck
        // inputs.
        release()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        controls.forEach { control ->
            val active = when (control.kind) {
                // L2 and R2 live in the axes, so their highlight checks those too. C-buttons light
                // while a finger holds them, and the dpad and stick circles are never filled as
                // pressed.
                Kind.BUTTON -> control.bit and buttons != 0 ||
                    (control.bit == WireButton.L2 && axes[4] > 0f) ||
                    (control.bit == WireButton.R2 && axes[5] > 0f)
                Kind.CBUTTON -> fingers.containsValue(control)
                else -> false
            }
            canvas.drawCircle(control.x, control.y, control.radius, if (active) pressedFill else fill)
            canvas.drawCircle(control.x, control.y, control.radius, stroke)
            when (control.kind) {
                Kind.DPAD -> {
                    text.textSize = control.radius * 0.4f
                    listOf(
                        Triple(WireButton.UP, "▲", 0f to -0.6f),
                        Triple(WireButton.DOWN, "▼", 0f to 0.6f),
                        Triple(WireButton.LEFT, "◀", -0.6f to 0f),
                        Triple(WireButton.RIGHT, "▶", 0.6f to 0f),
                    ).forEach { (bit, label, offset) ->
                        text.color = if (buttons and bit != 0) Color.rgb(212, 255, 0) else Color.WHITE
                        canvas.drawText(
                            label,
                            control.x + offset.first * control.radius,
                            control.y + offset.second * control.radius + text.textSize / 3f,
                            text,
                        )
                    }
                    text.color = Color.WHITE
                }
                Kind.STICK -> {
                    // With no finger on the stick, the knob rests at the stick's centre.
                    val knob = stickFinger ?: (control.x to control.y)
                    canvas.drawCircle(
                        knob.first, knob.second, control.radius * 0.45f,
                        if (stickFinger != null) pressedFill else fill,
                    )
                }
                else -> {
                    // Labels longer than two characters, such as Start and Select, get smaller
                    // text, and the textSize/3 baseline shift roughly centres the glyphs
                    // vertically.
                    text.textSize = control.radius * if (control.label.length > 2) 0.42f else 0.75f
                    canvas.drawText(control.label, control.x, control.y + text.textSize / 3f, text)
                }
            }
        }
    }
}
