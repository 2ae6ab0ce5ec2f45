/*
 * Builds a vertical remote-control view for a cast session. While attached, it polls the sender's
 * castState every second, repaints from the reply and keeps that reply as state. User actions read
 * this cached state to build control requests, and play, pause and seek go to the together hook
 * first. Errors and the return and stop choices leave the view only through emit, as version-1
 * cast events.
 */
package site.renroren.android

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import org.json.JSONObject

/**
 * The together hook gets an action, an optional seek position and the playback session id, and
 * returns true when it has handled the action. The default declines, so every command goes to the
 * sender.
 */
internal class NativeCastControls(
    context: Context,
    private val sender: NativeCastSender,
    private val emit: (JSONObject) -> Unit,
    private val together: (String, Double?, String) -> Boolean = { _, _, _ -> false },
    private val showTogether: (() -> Unit)? = null
) : LinearLayout(context) {
    private val title = TextView(context)
    private val clock = TextView(context)
    private val play = Button(context)
    private val mute = Button(context)
    private val seek = SeekBar(context)
    private val volume = SeekBar(context)
    // Last successful castState reply. It starts empty, so before the first poll every flag reads
    // false.
    private var state = JSONObject()
    // True while the user drags the position bar, so polling does not move the thumb under their
    // finger.
    private var seeking = false
    private val handler = Handler(Looper.getMainLooper())
    // The next run is scheduled whether the request succeeds or fails, and a failed reply leaves
    // the previous display as it was.
    private val refresh = object : Runnable {
        override fun run() {
            sender.handle("castState", JSONObject()) { reply, error ->
                if (error == null && reply != null) {
                    state = reply
                    title.text = "Casting to ${reply.optString("receiverName", "Chromecast")}"
                    play.text = if (reply.optBoolean("paused")) "Play" else "Pause"
                    mute.text = if (reply.optBoolean("muted")) "Unmute" else "Mute"
                    // Negative or missing times clamp to zero, and the bar uses whole seconds:
                    // currentTime 63.9 and duration 125.7 give progress 63 of max 125.
                    val current = reply.optDouble("currentTime", 0.0).coerceAtLeast(0.0)
                    val duration = reply.optDouble("duration", 0.0).coerceAtLeast(0.0)
                    clock.text = "${time(current)} / ${time(duration)}"
                    if (!seeking) {
                        // Max stays at least 1, so a zero or unknown duration never gives an empty
                        // range.
                        seek.max = duration.toInt().coerceAtLeast(1)
                        seek.progress = current.toInt()
                    }
                    // Volume 0.0 to 1.0 maps to 0 to 100, so 0.5 becomes 50. This change is not
                    // from the user, so it sends no castVolume back.
                    volume.progress = (reply.optDouble("volume", 1.0) * 100).toInt()
                }
            }
            handler.postDelayed(this, 1_000)
        }
    }

    init {
        id = R.id.native_cast_controls
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setPadding(32, 32, 32, 32)
        setBackgroundColor(Color.BLACK)
        contentDescription = "RenroRen Cast remote controls"
        title.setTextColor(Color.WHITE)
        clock.setTextColor(Color.WHITE)
        addView(title)
        addView(clock)
        showTogether?.let { action ->
            Button(context).apply {
                id = R.id.native_cast_together
                text = "Together"
                setOnClickListener { action() }
                addView(this)
            }
        }
        seek.contentDescription = "Cast playback position"
        addView(seek, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) = Unit
            override fun onStartTrackingTouch(bar: SeekBar) { seeking = true }
            // Seek is sent only on release, with the bar's whole-second progress, and polling then
            // moves the bar again.
            override fun onStopTrackingTouch(bar: SeekBar) {
                seeking = false
                command("castSeek", JSONObject().put("position", bar.progress))
            }
        })
        play.id = R.id.native_cast_play_pause
        // The choice follows the last polled paused flag, not the button label.
        play.setOnClickListener { command(if (state.optBoolean("paused")) "castPlay" else "castPause") }
        addView(play)
        volume.max = 100
        volume.contentDescription = "Cast volume"
        addView(volume, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        volume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
                // Every user step sends its own castVolume, scaled back so that 73 becomes 0.73.
                if (fromUser) command("castVolume", JSONObject().put("volume", value / 100.0))
            }
            override fun onStartTrackingTouch(bar: SeekBar) = Unit
            override fun onStopTrackingTouch(bar: SeekBar) = Unit
        })
        mute.setOnClickListener { command("castMute", JSONObject().put("muted", !state.optBoolean("muted"))) }
        addView(mute)
        Button(context).apply { id = R.id.native_cast_audio; text = "Audio"; setOnClickListener { chooseTrack("audio") } }.also(::addView)
        Button(context).apply { id = R.id.native_cast_subtitles; text = "Subtitles"; setOnClickListener { chooseTrack("subtitle") } }.also(::addView)
        Button(context).apply {
            id = R.id.native_cast_return
            text = "Return to this device"
            setOnClickListener {
                // Fetches fresh state and emits it as cast-return only if the fetch succeeds. The
                // event fields are added to the reply object itself.
                sender.handle("castState", JSONObject()) { reply, error ->
                    if (error == null && reply != null) {
                        emit(reply.put("version", 1).put("type", "cast").put("event", "cast-return"))
                    }
                }
            }
        }.also(::addView)
        Button(context).apply {
            id = R.id.native_cast_stop
            text = "Stop casting"
            setOnClickListener {
                // The stop request is emitted even when the fetch fails, in which case it carries
                // only the event fields.
                sender.handle("castState", JSONObject()) { reply, _ ->
                    emit((reply ?: JSONObject()).put("version", 1).put("type", "cast").put("event", "cast-stop-request"))
                }
            }
        }.also(::addView)
    }

    // Polling runs only while attached. Detaching removes every pending callback on this handler,
    // which ends the refresh loop.
    override fun onAttachedToWindow() { super.onAttachedToWindow(); handler.post(refresh) }
    override fun onDetachedFromWindow() { handler.removeCallbacksAndMessages(null); super.onDetachedFromWindow() }

    // Lists the cached tracks of one type in a dialog. A pick sends castSelectTrack with the
    // playback session that was cached when the dialog opened.
    private fun chooseTrack(type: String) {
        val session = state.optString("playbackSessionId")
        val choices = LinearLayout(context).apply {
            id = R.id.native_cast_track_choices
            orientation = VERTICAL
        }
        val scroller = ScrollView(context).apply { addView(choices) }
        // Declared before the choice buttons so their click handlers can dismiss it; it is
        // assigned before any button can be shown.
        lateinit var dialog: AlertDialog
        fun choice(id: String?, label: String, selected: Boolean) {
            Button(context).apply {
                this.id = if (id == null) R.id.native_cast_track_off else R.id.native_cast_track_choice
                text = label
                contentDescription = id ?: "subtitle:off"
                isSelected = selected
                setOnClickListener {
                    // Disabled while the request is in flight so repeated taps send nothing more.
                    // It is enabled again only on failure.
                    isEnabled = false
                    sender.handle("castSelectTrack", JSONObject().put("playbackSessionId", session).put("type", type).put("id", id ?: JSONObject.NULL)) { reply, error ->
                        if (error == null) {
                            // A successful reply replaces the cached state at once, without
                            // waiting for the next poll.
                            reply?.let { state = it }
                            dialog.dismiss()
                        } else {
                            isEnabled = true
                            emit(JSONObject().put("version", 1).put("type", "cast").put("event", "error").put("message", error))
                        }
                    }
                }
                choices.addView(this)
            }
        }
        dialog = AlertDialog.Builder(context)
            .setTitle(if (type == "audio") "Audio" else "Subtitles")
            .setView(scroller)
            .setNegativeButton("Cancel", null)
            .create()
        // Off appears only for subtitles and is marked selected when subtitleStreamIndex is null
        // or absent.
        if (type == "subtitle") choice(null, "Off", state.isNull("subtitleStreamIndex"))
        state.optJSONArray("tracks")?.let { tracks ->
            for (i in 0 until tracks.length()) {
                val track = tracks.getJSONObject(i)
                if (track.optString("type") == type) {
                    choice(
                        track.getString("id"),
                        track.getString("label") + if (track.optBoolean("forced")) " · Forced" else "",
                        track.optBoolean("selected")
                    )
                }
            }
        }
        dialog.show()
    }

    // Adds the cached playbackSessionId to params, which changes the caller's object, and sends
    // the method. An error becomes an emitted error event, and success is left for the next poll
    // to show.
    private fun command(method: String, params: JSONObject = JSONObject()) {
        val action = when (method) {
            "castPlay" -> "play"
            "castPause" -> "pause"
            "castSeek" -> "seek"
            else -> null
        }
        // Play, pause and seek are offered to the together hook first; when it takes them, nothing is sent.
        if (action == null ||
            !together(action, if (action == "seek") params.optDouble("position") else null, state.optString("playbackSessionId"))
        ) {
            sender.handle(method, params.put("playbackSessionId", state.optString("playbackSessionId"))) { _, error ->
                if (error != null) {
                    emit(JSONObject().put("version", 1).put("type", "cast").put("event", "error").put("message", error))
                }
            }
        }
    }

    // Shows minutes and seconds with no hours field and drops fractions, so 3725.9 seconds gives
    // 62:05.
    private fun time(seconds: Double): String = "%d:%02d".format(seconds.toLong() / 60, seconds.toLong() % 60)
}
