/*
 * Sizes a Media3 PlayerView's picture from user settings and places the content frame, picture
 * mask and subtitles to match. update() builds a VideoSizingLayout from the view size, video size,
 * selected track rotation, detected aperture and the area clear of display cutouts, then positions
 * each child in it. begin() starts a session and loads stored settings for its source; when there
 * is a server session, it also requests crop detection, whose result can rekey, save or reload the
 * settings. show() builds a floating panel whose controls edit settings through change(), which
 * saves, relayouts and then refreshes the panel. end() resets per-session state, and close() also
 * closes the crop request and preferences.
 */
package site.renroren.android

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.CaptioningManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * player is read on every update, so a missing player only skips that pass; onDialogClosed fires
 * only when the user closes the panel while a session is active and the view is shown.
 */
internal class NativeVideoSizing(
    private val context: Context,
    private val view: PlayerView,
    private val player: () -> Player?,
    connection: ProfileConnection,
    private val onDialogClosed: () -> Unit,
) {
    private val preferences = VideoSizingPreferences(context)
    private val cropRequest = VideoCropRequest(connection)
    private val content = view.findViewById<AspectRatioFrameLayout>(androidx.media3.ui.R.id.exo_content_frame)
    private val subtitles = requireNotNull(view.subtitleView)
    private val mask = view.findViewById<VideoPictureMask>(R.id.native_picture_mask)
    private val bar = view.findViewById<View?>(androidx.media3.ui.R.id.exo_bottom_bar)
    /**
     * Non-null only for server sessions; the crop callback compares it to drop results from an
     * earlier session.
     */
    private var sessionId: String? = null
    /**
     * Key for stored settings, built from the document URI in begin() and possibly replaced by the
     * crop result's source.
     */
    private var source: String? = null
    /**
     * Set by any user edit this session, so a later crop result saves these edits under the new
     * source instead of overwriting them with stored ones.
     */
    private var changed = false
    /**
     * Set on any failed load or save; the panel status shows it before any crop state.
     */
    private var saveFailed = false
    private var dialog: Dialog? = null
    /**
     * Non-null only while a panel exists; every caller invokes it optionally, so it is safe to
     * call with no panel.
     */
    private var refreshDialog: (() -> Unit)? = null
    /**
     * Last clear area computed by update(); smartFillAvailable reads it.
     */
    private var clear: PictureRect? = null
    /**
     * The -1 values never match a computed value, so the first update always applies size and
     * padding.
     */
    private var captionPadding = -1F
    private var captionSize = -1F
    /**
     * True between begin() and end(); update(), show() and the crop callback do nothing while it
     * is false.
     */
    private var active = false
    /**
     * Blocks a second crop request while one is in flight and hides the retry button.
     */
    private var cropLoading = false
    /**
     * Aperture fed to layout: the detected one only when detection completed, otherwise a default
     * VideoAperture.
     */
    private var aperture = VideoAperture()

    /**
     * Starts as "unavailable"; begin() sets "local" or "pending", and a crop result replaces it
     * with its status.
     */
    internal var cropState = "unavailable"
        private set
    internal var settings = VideoSizingSettings()
        private set
    internal var detectedAperture: VideoAperture? = null
        private set
    private var serverCropped = false
    internal var layout: VideoSizingLayout? = null
        private set

    internal val panel: View?
        get() = dialog?.findViewById(R.id.native_picture_panel)

    init {
        // With FILL the content frame takes whatever rect place() gives it, so all sizing comes
        // from the computed layout.
        view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> update() }
        view.setOnApplyWindowInsetsListener { insetView, insets ->
            insetView.post {
                update()
                refreshDialog?.invoke()
            }
            insetView.onApplyWindowInsets(insets)
        }
        // Bar size or position changes move where captions must clear it.
        bar?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateCaptionPadding()
        }
        view.findViewById<View?>(R.id.native_player_picture)?.setOnClickListener { show() }
    }

    /**
     * Example: at density 2.625, 12.dp() is 31.5 rounded to 32 px.
     */
    private fun Int.dp(): Int = (this * context.resources.displayMetrics.density).roundToInt()

    /**
     * On failure the current settings stay in place and only the failure flag is set.
     */
    private fun readSettings() {
        runCatching { preferences.load(source) }.onSuccess {
            settings = it
            saveFailed = false
        }.onFailure { saveFailed = true }
    }

    /**
     * end() first tears down any previous request and panel; settings reset to defaults before
     * loading, so a failed load leaves defaults.
     */
    fun begin(serverSession: String? = null, documentUri: String? = null) {
        end()
        active = true
        sessionId = serverSession
        source = documentUri?.let { "document:$it" }
        changed = false
        saveFailed = false
        settings = VideoSizingSettings()
        readSettings()
        cropState = if (serverSession == null) "local" else "pending"
        update()
        if (serverSession != null) requestCrop()
    }

    /**
     * Called from begin(), the retry button and show(); without a session or while loading it does
     * nothing.
     */
    private fun requestCrop() {
        val id = sessionId ?: return
        if (cropLoading) return
        cropLoading = true
        cropState = "pending"
        refreshDialog?.invoke()
        cropRequest.load(id) { result ->
            if (!active || sessionId != id) return@load
            cropLoading = false
            // A source from the server rekeys settings: pending user edits are written to it,
            // otherwise its stored settings are read.
            result.source?.let { source = it }
            if (changed) save() else readSettings()
            cropState = result.status
            serverCropped = result.serverCropped
            // Any status but "complete" clears the detected aperture and falls back to the default
            // one.
            detectedAperture = result.aperture.takeIf { result.status == "complete" }
            aperture = detectedAperture ?: VideoAperture()
            update()
            refreshDialog?.invoke()
        }
    }

    /**
     * Settings and cropState are kept; the dismissal listener later sees dialog already cleared
     * and skips onDialogClosed.
     */
    fun end() {
        active = false
        sessionId = null
        source = null
        changed = false
        cropLoading = false
        cropRequest.cancel()
        detectedAperture = null
        serverCropped = false
        aperture = VideoAperture()
        layout = null
        mask.picture = null
        dialog?.dismiss()
        dialog = null
        refreshDialog = null
    }

    fun close() {
        end()
        cropRequest.close()
        preferences.close()
    }

    /**
     * With no source nothing is written and the failure is flagged.
     */
    private fun save() {
        val target = source ?: run {
            saveFailed = true
            return
        }
        saveFailed = runCatching { preferences.save(settings, target) }.isFailure
    }

    /**
     * Order matters: settings and the changed flag are set before saving, and layout is recomputed
     * before the panel reads the new state.
     */
    private fun change(value: VideoSizingSettings) {
        settings = value
        changed = true
        save()
        update()
        refreshDialog?.invoke()
    }

    /**
     * Returns early and keeps the previous placement when inactive, with no player, or when
     * calculate() yields null, since the return runs before layout is assigned.
     */
    fun update() {
        if (!active) return
        val activePlayer = player() ?: return
        val size = activePlayer.videoSize
        // Rotation comes from the first selected track of the first selected video group, and is 0
        // when none is selected.
        val rotation = activePlayer.currentTracks.groups
            .firstOrNull { it.type == C.TRACK_TYPE_VIDEO && it.isSelected }
            ?.let { group ->
                (0 until group.length).firstOrNull { group.isTrackSelected(it) }
                    ?.let { group.getTrackFormat(it).rotationDegrees }
            } ?: 0
        val rect = cutoutClear()
        clear = rect
        layout = VideoSizingLayout.calculate(
            view.width, view.height, size.width,
            size.height, size.pixelWidthHeightRatio, settings,
            aperture.rotated(rotation), rect,
        ) ?: return
        // The content frame gets the full surface rect, while the mask and subtitles get only the
        // visible picture.
        place(content, layout!!.surface)
        mask.picture = layout!!.visiblePicture
        place(subtitles, layout!!.visiblePicture)
        val manager = context.getSystemService(CaptioningManager::class.java)
        // Caption text follows the view height and the system caption font scale.
        val textSize = view.height * 0.0533F *
            (if (manager?.isEnabled == true) manager.fontScale else 1F)
        if (textSize != captionSize) {
            captionSize = textSize
            subtitles.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }
        // Padding depends on the visible picture, which may have moved.
        updateCaptionPadding()
    }

    /**
     * Cutout rects arrive in window coordinates and are shifted by the view's window origin into
     * view-local ones; with no insets or no cutout the list is empty.
     */
    private fun cutoutClear(): PictureRect {
        val origin = IntArray(2)
        view.getLocationInWindow(origin)
        val areas = view.rootWindowInsets?.displayCutout?.boundingRects
            ?.map {
                PictureRect(
                    (it.left - origin[0]).toDouble(), (it.top - origin[1]).toDouble(),
                    it.width().toDouble(), it.height().toDouble(),
                )
            }
            ?: emptyList()
        return PictureRect.cutoutClear(view.width, view.height, areas)
    }

    /**
     * Edges are rounded, not sizes, so neighbouring rects meet without gaps: left 10.4 and width
     * 100.4 give left 10, right 111 and width 101.
     */
    private fun place(node: View, rect: PictureRect) {
        val left = rect.left.roundToInt()
        val top = rect.top.roundToInt()
        val width = (rect.left + rect.width).roundToInt() - left
        val height = (rect.top + rect.height).roundToInt() - top
        val current = node.layoutParams as FrameLayout.LayoutParams
        // Assigning layout params requests a new layout, and every layout calls update() again, so
        // unchanged params are left alone.
        if (current.width == width && current.height == height && current.leftMargin == left &&
            current.topMargin == top && current.gravity == Gravity.TOP or Gravity.LEFT
        ) return
        // Size is kept at least 1 px, while the margins keep the exact rounded position.
        node.layoutParams = FrameLayout.LayoutParams(width.coerceAtLeast(1), height.coerceAtLeast(1), Gravity.TOP or Gravity.LEFT).apply {
            leftMargin = left
            topMargin = top
        }
    }

    /**
     * No-op before the first layout; the result is a fraction of the visible picture height.
     */
    fun updateCaptionPadding() {
        val target = layout?.visiblePicture ?: return
        // Lift captions above the controller bar when it overlaps the picture.
        val obstruction = if (bar?.isShown == true) {
            val controls = Rect()
            val origin = IntArray(2)
            view.getLocationInWindow(origin)
            if (bar.getGlobalVisibleRect(controls)) {
                ((target.top + target.height) - (controls.top - origin[1]) + 12.dp()).coerceAtLeast(0.0)
            } else 0.0
        } else 0.0
        var fraction = (obstruction / target.height).toFloat()
        // Clamped to 0.08..0.45, so 152 / 1080 = 0.14 stays as it is.
        fraction = max(0.08F, fraction).coerceAtMost(0.45F)
        if (fraction == captionPadding) return
        captionPadding = fraction
        subtitles.setBottomPaddingFraction(fraction)
    }

    /**
     * Opens at most one panel, and only during a session; the controller is hidden so it does not
     * sit under the panel.
     */
    fun show() {
        if (!active || dialog != null) return
        view.hideController()
        val panel = Dialog(context)
        val root = LinearLayout(context).apply {
            id = R.id.native_picture_panel
            orientation = LinearLayout.VERTICAL
            setPadding(28.dp(), 24.dp(), 28.dp(), 24.dp())
            background = GradientDrawable().apply {
                setColor(0xF20E121A.toInt())
                cornerRadius = 20.dp().toFloat()
                setStroke(1.dp(), 0x30FFFFFF)
            }
        }
        fun title(textRes: Int, sp: Float) = makeText(textRes, sp).apply {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        root.addView(title(R.string.player_picture, 24F))
        root.addView(makeText(R.string.picture_saved_hint, 15F).apply {
            setTextColor(NativeUi.secondaryText)
            setPadding(0, 6.dp(), 0, 16.dp())
        })
        // Mode, radio id and label; zoom is last, so it alone gets no trailing margin.
        val radios = listOf(
            Triple(VideoSizingMode.FIT, R.id.native_picture_fit, R.string.picture_fit),
            Triple(VideoSizingMode.SMART_FILL, R.id.native_picture_smart_fill, R.string.picture_smart_fill),
            Triple(VideoSizingMode.FILL, R.id.native_picture_fill, R.string.picture_fill),
            Triple(VideoSizingMode.ZOOM, R.id.native_picture_zoom, R.string.picture_zoom),
        )
        // Example: on a wide screen the width caps at 440 dp, leaving 384 dp, exactly enough for
        // four 96 dp choices in a row; orientation is fixed until the panel is reopened.
        val panelWidth = min(context.resources.displayMetrics.widthPixels - 96.dp(), 440.dp())
        // Lay the choices out in a row only when every visible choice gets enough width.
        val horizontal = (panelWidth - 56.dp()) >= (if (smartFillAvailable) 4 else 3) * 96.dp()
        val group = RadioGroup(context).apply { orientation = if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL }
        radios.forEach { (_, id, label) ->
            val radio = RadioButton(context).apply {
                this.id = id
                setText(label)
                NativeUi.button(this)
                minimumWidth = 0
                buttonTintList = textColors
            }
            group.addView(radio, if (horizontal) {
                LinearLayout.LayoutParams(0, 52.dp(), 1F).apply { if (id != R.id.native_picture_zoom) marginEnd = 8.dp() }
            } else {
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 52.dp()).apply { if (id != R.id.native_picture_zoom) bottomMargin = 8.dp() }
            })
        }
        root.addView(group)

        val zoomRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // The button shows a symbol, and its content description carries the readable label.
        fun step(id: Int, text: String, textRes: Int, onClick: () -> Unit) = makeButton(id, textRes, onClick).apply {
            this.text = text
            textSize = 24F
            contentDescription = context.getString(textRes)
            setPadding(0, 0, 0, 0)
        }
        // Zoom moves in 5% steps within 100..300; the refresh disables each button at its limit.
        val zoomOut = step(R.id.native_picture_zoom_out, "\u2212", R.string.picture_zoom_out) {
            change(settings.copy(zoomPercent = (settings.zoomPercent - 5).coerceAtLeast(100)))
        }
        zoomRow.addView(zoomOut, LinearLayout.LayoutParams(64.dp(), 52.dp()))
        val percent = makeText(R.string.picture_zoom, 20F).apply {
            id = R.id.native_picture_zoom_percent
            gravity = Gravity.CENTER
        }
        zoomRow.addView(percent, LinearLayout.LayoutParams(0, 52.dp(), 1F))
        val zoomIn = step(R.id.native_picture_zoom_in, "+", R.string.picture_zoom_in) {
            change(settings.copy(zoomPercent = (settings.zoomPercent + 5).coerceAtMost(300)))
        }
        zoomRow.addView(zoomIn, LinearLayout.LayoutParams(64.dp(), 52.dp()).apply { marginEnd = 8.dp() })
        zoomRow.addView(makeButton(R.id.native_picture_zoom_reset, R.string.picture_zoom_reset) {
            change(settings.copy(zoomPercent = 100))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 52.dp()))
        root.addView(zoomRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 12.dp() })

        val bars = CheckBox(context).apply {
            id = R.id.native_picture_remove_bars
            setText(R.string.picture_remove_bars)
            NativeUi.button(this)
            textSize = 17F
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            minimumWidth = 0
        }
        root.addView(bars, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 56.dp()).apply { topMargin = 16.dp() })
        val status = makeText(R.string.picture_detection_pending, 15F).apply {
            id = R.id.native_picture_crop_status
            setTextColor(NativeUi.secondaryText)
            setPadding(4.dp(), 10.dp(), 4.dp(), 0)
        }
        root.addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Does nothing while loading or without a session.
        val retry = makeButton(R.id.native_picture_crop_retry, R.string.picture_detection_retry) { requestCrop() }
        root.addView(retry, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 52.dp()).apply { topMargin = 10.dp() })
        val actions = LinearLayout(context).apply {
            orientation = if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        }
        actions.addView(makeButton(R.id.native_picture_default, R.string.picture_use_default) {
            // Uses the save call without a source target, leaves the changed flag alone, and shows
            // a toast only on success.
            saveFailed = runCatching { preferences.save(settings) }.isFailure
            if (!saveFailed) Toast.makeText(context, R.string.picture_default_saved, Toast.LENGTH_SHORT).show()
            refreshDialog?.invoke()
        }, if (horizontal) LinearLayout.LayoutParams(0, 52.dp(), 1F).apply { marginEnd = 8.dp() } else {
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 52.dp()).apply { bottomMargin = 8.dp() }
        })
        // Cleanup happens in the dismiss listener, not here.
        actions.addView(makeButton(R.id.native_picture_done, R.string.picture_done) { panel.dismiss() }, if (horizontal) {
            LinearLayout.LayoutParams(0, 52.dp(), 1F)
        } else {
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 52.dp())
        })
        root.addView(actions, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 20.dp() })

        // Set while the controls are synced to the settings, so their listeners ignore the changes.
        var updating = false
        // Syncs every control from the current state; a stored SMART_FILL shows as FILL while
        // smart fill is hidden, without changing settings.
        refreshDialog = {
            updating = true
            group.findViewById<View>(R.id.native_picture_smart_fill).visibility = if (smartFillAvailable) View.VISIBLE else View.GONE
            val shown = if (settings.mode == VideoSizingMode.SMART_FILL && !smartFillAvailable) {
                VideoSizingMode.FILL
            } else settings.mode
            group.check(radios.first { it.first == shown }.second)
            bars.isChecked = settings.removeBars
            zoomRow.visibility = if (settings.mode == VideoSizingMode.ZOOM) View.VISIBLE else View.GONE
            percent.text = context.getString(R.string.picture_zoom_percent, settings.zoomPercent)
            zoomOut.isEnabled = settings.zoomPercent > 100
            zoomIn.isEnabled = settings.zoomPercent < 300
            status.setText(
                when {
                    // The first match wins, so a completed server crop reads as removed whatever
                    // the removeBars setting.
                    saveFailed -> R.string.picture_save_failed
                    cropState == "local" -> R.string.picture_detection_local
                    cropState == "pending" -> R.string.picture_detection_pending
                    cropState != "complete" -> R.string.picture_detection_unavailable
                    serverCropped -> R.string.picture_detection_removed
                    detectedAperture == null -> R.string.picture_detection_none
                    settings.removeBars -> R.string.picture_detection_removed
                    else -> R.string.picture_detection_disabled
                },
            )
            retry.visibility = if (sessionId != null && cropState != "complete" && !cropLoading) {
                View.VISIBLE
            } else View.GONE
            updating = false
        }
        group.setOnCheckedChangeListener { _, id ->
            if (!updating) change(settings.copy(mode = radios.first { it.second == id }.first))
        }
        bars.setOnCheckedChangeListener { _, checked ->
            if (!updating) change(settings.copy(removeBars = checked))
        }
        // Scrolling keeps the stacked layout reachable on short screens.
        val scroll = ScrollView(context).apply {
            isFillViewport = true
            addView(root)
        }
        panel.setContentView(scroll)
        // end() clears dialog before the posted dismissal runs, so a panel closed by end() leaves
        // a newer panel alone, and onDialogClosed runs only when the user closes the panel during
        // playback.
        panel.setOnDismissListener {
            // A panel replaced by end() or reopened no longer matches dialog and is ignored.
            if (dialog !== panel) return@setOnDismissListener
            dialog = null
            refreshDialog = null
            if (active && view.isShown) onDialogClosed()
        }
        // dialog is set before the first refresh and show, so panel and refresh calls see the open
        // panel.
        dialog = panel
        refreshDialog?.invoke()
        panel.show()
        // Applied after show(): a transparent window lets the rounded background show, no dim, and
        // a 48 dp offset from the end edge at panel width.
        panel.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
            attributes = attributes.apply { x = 48.dp() }
            setLayout(panelWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Focus starts on the current mode for key navigation.
        group.findViewById<View>(group.checkedRadioButtonId).requestFocus()
        // Opening the panel retries a pending detection that is not already loading.
        if (cropState == "pending") requestCrop()
    }

    /**
     * True only when cutouts leave a clear area smaller than the view in width or height; false
     * before the first update.
     */
    private val smartFillAvailable: Boolean
        get() {
            val area = clear ?: return false
            return area.width < view.width || area.height < view.height
        }

    /**
     * The text size is in sp and the text is white.
     */
    private fun makeText(textRes: Int, sp: Float = 17F) = TextView(context).apply {
        setText(textRes)
        textSize = sp
        setTextColor(Color.WHITE)
    }

    /**
     * Shared button styling; onClick runs on each tap.
     */
    private fun makeButton(id: Int, textRes: Int, onClick: () -> Unit) = Button(context).apply {
        this.id = id
        setText(textRes)
        NativeUi.button(this)
        minimumWidth = 0
        setOnClickListener { onClick() }
    }
}
