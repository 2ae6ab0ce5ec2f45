/*
 * Drives a media3 PlayerView from a D-pad. Left and right feed RemoteSeekGesture while the
 * controller is not being browsed: key-down events move a preview target and show
 * NativeSeekPreview with an optional thumbnail, and key-up applies the seek. Up or down switches
 * into browsing mode, where the controller takes the keys and arrow keys stop seeking. Center or
 * Enter toggles play and pause. State is shared through the browsingControls flag, frameTarget and
 * runnables posted on a main-looper Handler, so reset clears all of them whenever a new item is
 * presented or the controls are dismissed.
 */
package site.renroren.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import java.util.Date

class NativePlayerControls(
    private val context: Context,
    private val view: PlayerView,
    private val thumbnails: SeekThumbnails?,
    private val player: () -> Player?,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val seek = RemoteSeekGesture()
    private val feedback = NativeSeekPreview(context)
    /**
     * Restores the buffering spinner that is suppressed while a seek preview is showing.
     */
    private val hideFeedback = Runnable {
        feedback.hide()
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
    }
    /**
     * Thumbnail loading is delayed, and a frame is drawn only if frameTarget still equals the
     * target it was requested for. This drops frames that arrive after the user has moved on.
     */
    private val loadFrame = Runnable {
        val target = frameTarget
        if (target != null) thumbnails?.load(target) { frame ->
            if (frameTarget == target) feedback.picture(frame)
        }
    }
    private val endsAt = view.findViewById<TextView>(R.id.native_player_ends_at)
    /**
     * Reposts itself every 15 s so the clock stays current while the controls are visible.
     */
    private val refreshEndsAt = object : Runnable {
        override fun run() {
            updateEndsAt()
            handler.postDelayed(this, 15_000)
        }
    }
    private var browsingControls = false
    private var frameTarget: Long? = null

    init {
        // The controller appears only when a key handler here calls showController.
        view.controllerAutoShow = false
        view.controllerShowTimeoutMs = 3_500
        // The time bar steps 10 s per key when it has focus.
        view.findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)
            .setKeyTimeIncrement(10_000)
        view.addView(feedback, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM,
        ))
    }

    /**
     * Truncates toward zero. At density 2.0, dp(48) is 96 px.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    /**
     * Styles the button and appends it to the actions row with an 8 dp start margin.
     */
    fun addAction(button: Button) {
        button.isAllCaps = false
        button.textSize = 14f
        button.minWidth = 0
        button.minimumWidth = 0
        button.minHeight = dp(48)
        button.setPadding(dp(16), 0, dp(16), 0)
        button.backgroundTintList = null
        button.background = context.getDrawable(R.drawable.player_control_background)
        button.setTextColor(context.getColorStateList(R.color.player_control_foreground))
        view.findViewById<LinearLayout>(R.id.native_player_actions).addView(
            button,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48))
                .apply { marginStart = dp(8) },
        )
    }

    fun present(title: CharSequence, sessionId: String? = null) {
        reset()
        thumbnails?.begin(sessionId)
        view.findViewById<TextView>(R.id.native_player_title).text = title
    }

    fun reset() {
        seek.cancel()
        browsingControls = false
        frameTarget = null
        handler.removeCallbacks(hideFeedback)
        handler.removeCallbacks(loadFrame)
        thumbnails?.cancel()
        hidePreview()
    }

    fun onControlsShown() {
        // The pending refresh is removed first so repeated show events do not start parallel 15 s
        // chains.
        handler.removeCallbacks(refreshEndsAt)
        refreshEndsAt.run()
    }

    fun onControlsHidden() {
        // Leaving browsing mode makes left and right seek again.
        browsingControls = false
        handler.removeCallbacks(refreshEndsAt)
    }

    private fun updateEndsAt() {
        val activePlayer = player()
        val duration = activePlayer?.duration ?: C.TIME_UNSET
        // The label is hidden when there is no player, when the duration is unknown or not
        // positive, and for live items.
        if (activePlayer == null || duration == C.TIME_UNSET || duration <= 0 || activePlayer.isCurrentMediaItemLive) {
            endsAt.visibility = View.GONE
            return
        }
        // Remaining time is divided by playback speed. For example, with a duration of 3,600,000
        // ms, a position of 600,000 ms and speed 2.0, the remainder is 1,500,000 ms, so the label
        // shows the current time plus 25 minutes in the locale's time format.
        val remaining = ((duration - activePlayer.currentPosition).coerceAtLeast(0L) /
            activePlayer.playbackParameters.speed).toLong()
        endsAt.text = context.getString(
            R.string.player_ends_at,
            DateFormat.getTimeFormat(context).format(Date(System.currentTimeMillis() + remaining)),
        )
        endsAt.visibility = View.VISIBLE
    }

    fun resumeAtPicture() {
        browsingControls = true
        view.showController()
        view.findViewById<View>(R.id.native_player_picture).requestFocus()
    }

    fun dismiss(): Boolean {
        // Returns false when there is nothing to close, meaning no fully visible controller, no
        // preview and no seek in progress, so the caller can handle the key itself.
        if (!view.isControllerFullyVisible && feedback.visibility != View.VISIBLE && seek.targetMs == null) {
            return false
        }
        reset()
        view.hideController()
        view.requestFocus()
        return true
    }

    private fun hidePreview() {
        feedback.hide()
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
    }

    fun dispatch(event: KeyEvent): Boolean {
        // With no player, every key is left unhandled.
        val activePlayer = player() ?: return false
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> -1
            KeyEvent.KEYCODE_DPAD_RIGHT -> 1
            else -> 0
        }
        if (direction != 0 && !browsingControls) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Arrow presses on a non-seekable item are consumed so they do not move focus.
                if (!activePlayer.isCurrentMediaItemSeekable) return true
                // The key's repeatCount is passed on, so held keys are handled by the gesture. The
                // controller is hidden so only the preview shows.
                val target = seek.advance(direction, event.repeatCount, activePlayer.currentPosition, activePlayer.duration)
                handler.removeCallbacks(hideFeedback)
                handler.removeCallbacks(loadFrame)
                feedback.show(
                    seek.originMs, target,
                    activePlayer.currentPosition,
                    activePlayer.bufferedPosition,
                    activePlayer.duration,
                    thumbnails?.cached(target),
                    thumbnails?.available == true,
                )
                frameTarget = target
                handler.postDelayed(loadFrame, 150)
                view.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                view.hideController()
            } else if (event.action == KeyEvent.ACTION_UP) {
                // The seek happens only if finish returns a target, and the preview stays up for
                // 1.2 s afterwards.
                seek.finish(direction)?.let(activePlayer::seekTo)
                handler.postDelayed(hideFeedback, 1_200)
            }
            return true
        }

        // Up or down enters browsing mode and focuses play/pause. From then on, every key falls
        // through to the controller.
        if ((event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) &&
            !browsingControls && event.action == KeyEvent.ACTION_DOWN
        ) {
            browsingControls = true
            view.showController()
            view.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause).requestFocus()
            return true
        }

        if (!browsingControls && event.keyCode in listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER)) {
            // Only the first key-down toggles playback, so holding the key does not flip it
            // repeatedly. Key-up events are still consumed.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                if (activePlayer.playWhenReady) activePlayer.pause() else activePlayer.play()
                view.showController()
            }
            return true
        }
        // Unmatched keys, and every key while browsing, return false so default handling can take
        // them.
        return false
    }
}
