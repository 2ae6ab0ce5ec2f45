package site.renroren.android

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.widget.TextView

/** Shared look of the app's own native panels (picture settings, controllers). */
internal object NativeUi {
    /** Muted text for hints and secondary lines. */
    val secondaryText: Int = Color.rgb(0xAE, 0xB6, 0xC4)

    private val accent = Color.rgb(212, 255, 0)

    /**
     * Styles a button, radio or check box for remote and touch use: rounded fill, a bright ring
     * when focused or checked, white text, no all-caps, focusable.
     */
    fun button(view: TextView) {
        val density = view.resources.displayMetrics.density
        fun shape(fill: Int, stroke: Int) = GradientDrawable().apply {
            cornerRadius = 12 * density
            setColor(fill)
            setStroke((2 * density).toInt(), stroke)
        }
        view.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), shape(0x40FFFFFF, accent))
            addState(intArrayOf(android.R.attr.state_pressed), shape(0x40FFFFFF, accent))
            addState(intArrayOf(android.R.attr.state_checked), shape(0x33FFFFFF, Color.WHITE))
            addState(intArrayOf(), shape(0x22FFFFFF, Color.TRANSPARENT))
        }
        view.backgroundTintList = null
        view.isAllCaps = false
        view.isFocusable = true
        view.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(secondaryText, Color.WHITE),
            ),
        )
        val horizontal = (16 * density).toInt()
        view.setPadding(horizontal, view.paddingTop, horizontal, view.paddingBottom)
    }
}
