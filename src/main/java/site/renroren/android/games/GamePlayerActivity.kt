package site.renroren.android.games

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.hardware.input.InputManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import org.json.JSONObject
import site.renroren.android.NativeUi
import site.renroren.android.ProfileConnection
import site.renroren.android.R
import site.renroren.android.RenroRenApplication
import site.renroren.android.transport.GameListener
import site.renroren.android.transport.NativeGame

/**
 * A streamed game: claims a session (or joins one with a ticket), connects to the game host
 * through the transport, shows its video, plays its audio, sends controller and touch input,
 * and offers the in-game menu.
 */
class GamePlayerActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private val protocol = GameSessionProtocol()
    private lateinit var connection: ProfileConnection
    private lateinit var api: GameApi
    private lateinit var profiles: ControllerProfiles
    private lateinit var root: FrameLayout
    private lateinit var surface: SurfaceView
    private lateinit var status: TextView
    private lateinit var notice: TextView
    private lateinit var menu: LinearLayout
    private lateinit var choices: LinearLayout
    private var touch: TouchGamepadView? = null
    private var controllers: ControllerSettingsView? = null
    private var input: GameInput? = null
    private val rumble = GameRumble { port -> input?.deviceOnPort(port) }
    private var frames: DualScreenFrames? = null
    @Volatile private var game = 0L
    @Volatile private var decoder: GameVideoDecoder? = null
    @Volatile private var audio: GameAudioOutput? = null
    @Volatile private var destroyed = false
    private var sessionId = ""
    private var platform = ""
    private var joined = false
    private var ended = false
    private var features = HostFeatures()
    private var players = emptyList<GameEvent.Players.Player>()
    private var rewinding = false
    private var speed = 1
    private var touchWanted = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        connection = (application as RenroRenApplication).connection
        api = GameApi(connection)
        profiles = ControllerProfiles(this)
        surface = SurfaceView(this).apply {
            id = R.id.game_surface
            holder.addCallback(surfaceCallback)
            setOnTouchListener { _, event -> pointer(event) }
        }
        status = TextView(this).apply {
            id = R.id.game_status
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER
        }
        notice = TextView(this).apply {
            id = R.id.game_notice
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.argb(190, 20, 24, 31))
            setPadding(dp(16), dp(8), dp(16), dp(8))
            visibility = View.GONE
        }
        choices = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        menu = LinearLayout(this).apply {
            id = R.id.game_menu
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(16))
            setBackgroundColor(Color.argb(235, 20, 24, 31))
            visibility = View.GONE
        }
        item(R.id.game_menu_resume, "Resume game") { closeMenu() }
        item(R.id.game_menu_save, "Save state") { pick((1..10).map { "Slot $it" to it }) { slot -> command(protocol.saveState(slot)); closeMenu() } }
        item(R.id.game_menu_load, "Load state") { command(protocol.listStates()) }
        item(R.id.game_menu_rewind, "Rewind") { rewinding = !rewinding; command(protocol.rewind(rewinding)); closeMenu() }
        item(R.id.game_menu_fast_forward, "Fast forward") {
            // Steps through the host's speeds, then back to normal.
            speed = features.fastForward.firstOrNull { it > speed } ?: 1
            command(protocol.fastForward(speed)); closeMenu()
        }
        item(R.id.game_menu_screenshot, "Screenshot") { command(protocol.screenshot()); closeMenu() }
        item(R.id.game_menu_reset, "Reset") { command(protocol.reset()); closeMenu() }
        item(R.id.game_menu_disc, "Change disc") {
            pick(features.discs.map { (index, label) -> label to index }) { index -> command(protocol.changeDisc(index)); closeMenu() }
        }
        item(R.id.game_menu_players, "Players") {
            // Each player moves to the next controller port.
            pick(players.map { "${it.name.ifBlank { it.player }} · port ${it.port + 1}" to it }) { player ->
                command(protocol.assignPort(player.player, (player.port + 1) % features.controllerPorts)); closeMenu()
            }
        }
        item(R.id.game_menu_invite, "Invite a player") { invite() }
        item(R.id.game_menu_leave, "Leave game") { command(protocol.leave()); closing() }
        item(R.id.game_menu_quit, "Save and quit") {
            if (features.saveStates) command(protocol.suspend())
            command(protocol.stop()); closing()
        }
        item(R.id.game_menu_quit_fresh, "Quit without saving") { command(protocol.stop()); closing() }
        item(R.id.game_menu_touch, "Hide touch controls") {
            touchWanted = touch?.visibility != View.VISIBLE
            showTouch(touchWanted); closeMenu()
        }
        item(R.id.game_menu_controllers, "Controllers") { closeMenu(); showControllers() }
        menu.addView(choices)
        root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(surface, FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER))
            addView(status, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP))
            addView(notice, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                .apply { bottomMargin = dp(24) })
            addView(ScrollView(this@GamePlayerActivity).apply { addView(menu) },
                FrameLayout.LayoutParams(dp(360), WRAP, Gravity.CENTER))
        }
        setContentView(root)
        getSystemService(InputManager::class.java).registerInputDeviceListener(devices, main)
        begin()
    }

    /** Claims or joins off the main thread, then connects to the game host. */
    private fun begin() {
        status.text = "Connecting…"
        val ticket = ticket()
        joined = ticket != null
        val gameId = intent.getStringExtra(EXTRA_GAME).orEmpty()
        val romId = intent.getStringExtra(EXTRA_ROM).orEmpty()
        val start = when (val wire = intent.getStringExtra(EXTRA_START).orEmpty()) {
            "" -> GameStart.Fresh
            "suspend" -> GameStart.Suspended
            else -> GameStart.Slot(wire.toInt())
        }
        val height = resources.displayMetrics.run { minOf(widthPixels, heightPixels) }
        GameApi.background({
            audio = runCatching { GameAudioOutput.open() }.getOrNull()
            val codecs = GameDecoderSupport.codecs()
            if (codecs.isEmpty()) throw GameApiFailure(0, "This device has no video decoder for game streaming.")
            val (config, session, system) = if (ticket != null) {
                Triple(GameSessionProtocol.joinConfiguration(connection.remoteEndpointId, ticket, codecs,
                    GameDecoderSupport.formats(codecs), height), ticket.sessionId, ticket.system)
            } else {
                val detail = api.detail(gameId)
                val rom = detail.playableRoms.firstOrNull { it.id == romId } ?: detail.playableRoms.firstOrNull()
                    ?: throw GameApiFailure(0, "This game's files are missing on the server.")
                val (host, offered) = GameJson.chooseHost(api.hosts(), codecs)
                    ?: throw GameApiFailure(0, "No game host can stream video this device can decode.")
                val claim = api.claim(GameJson.claimRequest(UUID.randomUUID().toString(), detail, rom, host.backend, start, emptyList()))
                Triple(GameSessionProtocol.connectConfiguration(connection.remoteEndpointId, claim, offered,
                    GameDecoderSupport.formats(offered), height), claim.sessionId, detail.platform.ifBlank { claim.system })
            }
            val handle = NativeGame.connect(connection.handle, config.toString(), listener)
            if (handle == 0L) throw GameApiFailure(0, "The game host couldn't be reached.")
            if (destroyed) NativeGame.stop(handle) else game = handle
            session to system
        }) { result ->
            result.onSuccess { (session, system) ->
                sessionId = session
                platform = system
                if (status.text == "Connecting…") status.text = "Starting…"
            }.onFailure { end(GameApi.message(it)) }
        }
    }

    private fun ticket(): JoinTicket? = intent.getStringExtra(EXTRA_SESSION)?.let {
        JoinTicket(it, intent.getStringExtra(EXTRA_INVITE_ID).orEmpty(), intent.getStringExtra(EXTRA_INVITE_TOKEN).orEmpty(),
            intent.getIntExtra(EXTRA_PORT, 0), intent.getStringExtra(EXTRA_GAME).orEmpty(),
            intent.getStringExtra(EXTRA_TITLE).orEmpty(), intent.getStringExtra(EXTRA_SYSTEM).orEmpty())
    }

    private val listener = object : GameListener {
        override fun onAccepted(json: String) = post { control(protocol.accepted(JSONObject(json))) }

        override fun onVideo(data: ByteBuffer, config: ByteBuffer, codec: String, codecString: String,
                             frameIndex: Int, ptsUs: Long, flags: Int) {
            decoder?.submit(data, config.takeIf { it.remaining() > 0 }, codec, ptsUs, flags)
        }

        override fun onAudio(data: ByteBuffer, sequence: Int, lostBefore: Int) {
            audio?.decode(data, lostBefore)
        }

        override fun onControl(json: String) = post { protocol.control(JSONObject(json))?.let(::control) }

        override fun onScreenshot(requestID: String, width: Int, height: Int, mime: String, data: ByteBuffer) {
            val bytes = ByteArray(data.remaining()).also { data.duplicate().get(it) }
            post { saveScreenshot(bytes, mime, width, height) }
        }

        override fun onClosed(terminalJson: String) = post {
            val message = GameSessionProtocol.terminalMessage(terminalJson)
            if (message == null) finishQuietly() else end(message)
        }
    }

    /** Runs on the main thread unless the screen is gone; malformed host JSON is ignored. */
    private fun post(work: () -> Unit) {
        main.post { if (!destroyed) runCatching(work) }
    }

    private fun control(event: GameEvent) {
        when (event) {
            is GameEvent.Started -> {
                features = event.features
                status.text = "Playing" + if (event.width > 0) " · ${event.width}×${event.height}" else ""
                event.resumedSlot?.let { show(if (it == "suspend") "Resumed where you left off." else "Loaded slot $it.") }
                event.resumeFailed?.let(::show)
                started()
            }
            is GameEvent.FormatChanging -> command(protocol.formatReady(event))
            GameEvent.FormatApplied -> requestKeyframe()
            is GameEvent.StateSaved -> show(if (event.slot == "suspend") "Saved where you left off." else "Saved to slot ${event.slot}.")
            is GameEvent.StateLoaded -> show("Loaded slot ${event.slot}.")
            is GameEvent.StateDeleted -> show("Deleted slot ${event.slot}.")
            is GameEvent.StateFailed -> show(event.message)
            is GameEvent.Suspended -> show("Saved where you left off.")
            is GameEvent.States -> {
                val slots = event.states.mapNotNull { state -> state.slot.toIntOrNull()?.let { "Slot $it · ${state.updatedAt}" to it } }
                if (slots.isEmpty()) show("There are no saved states yet.")
                else pick(slots) { slot -> command(protocol.loadState(slot)); closeMenu() }
            }
            is GameEvent.Screenshot -> saveScreenshot(event.png, "image/png", event.width, event.height)
            is GameEvent.ScreenshotFailed -> show(event.message)
            is GameEvent.DiscChanged -> show("Disc ${event.index + 1} is in.")
            is GameEvent.DiscFailed -> show(event.message)
            is GameEvent.Leaderboard -> show(event.text)
            is GameEvent.Rumble -> rumble.apply(event.port, event.low, event.high)
            is GameEvent.Players -> players = event.players
            is GameEvent.DirectPath -> if (!event.available) event.reason?.let(::show)
            is GameEvent.AchievementsLoaded -> event.rejected?.let(::show)
            is GameEvent.AchievementUnlocked -> show("🏆 ${event.title}" + if (event.points > 0) " · ${event.points} points" else "")
            is GameEvent.PlaybackChanged -> {
                rewinding = event.mode == "rewind"
                speed = if (event.mode == "fastForward") event.speed else 1
                show(event.message ?: when (event.mode) {
                    "rewind" -> "Rewinding."
                    "fastForward" -> "Fast forward ${event.speed}×."
                    else -> "Normal speed."
                })
            }
            is GameEvent.Failed -> show(event.message)
            GameEvent.Ended -> status.text = "The game ended."
        }
    }

    /** Sets up input, touch controls and media reports once the host has started the game. */
    private fun started() {
        if (input == null) {
            input = GameInput(profiles, features.controllerPorts) { port, generation, sample -> send(port, generation, sample) }
                .also { it.physicalControllerUsed = { main.post { if (touch?.visibility == View.VISIBLE) showTouch(false) } } }
            touch = TouchGamepadView(this, TouchLayout.of(GamePlatform.of(platform))) { buttons, axes ->
                input?.overlay(buttons, axes)
            }.apply { id = R.id.game_touch_controls }
            root.addView(touch, 1, FrameLayout.LayoutParams(MATCH, MATCH))
            touchWanted = GameInput.connectedGamepads().isEmpty()
            showTouch(touchWanted)
            main.postDelayed(pressure, PRESSURE_MS)
        }
        frames = if (features.screenLayout == DualScreenGeometry.LAYOUT) DualScreenFrames.fit(surface.width.toFloat(), surface.height.toFloat()) else null
        refreshMenu()
    }

    private val pressure = object : Runnable {
        override fun run() {
            if (destroyed || game == 0L) return
            command(protocol.mediaPressure(decoder?.statistics(), audio?.statistics()))
            main.postDelayed(this, PRESSURE_MS)
        }
    }

    private fun send(port: Int, generation: Long, sample: ControllerSample) {
        val handle = game.takeIf { it != 0L } ?: return
        val pointer = sample.pointer
        NativeGame.sendInput(handle, port, sample.connected, sample.wireButtons, generation,
            floatArrayOf(sample.leftX, sample.leftY, sample.rightX, sample.rightY, sample.leftTrigger, sample.rightTrigger),
            null, 0L, false, floatArrayOf(pointer?.x ?: 0f, pointer?.y ?: 0f), pointer != null, pointer?.pressed == true)
    }

    private fun command(json: JSONObject) {
        val handle = game.takeIf { it != 0L } ?: return show("The game isn't connected.")
        NativeGame.sendCommand(handle, json.toString())
    }

    private fun requestKeyframe() {
        game.takeIf { it != 0L }?.let(NativeGame::requestKeyframe)
    }

    /** A touch on the game picture is the bottom screen's pointer where the host has two screens. */
    private fun pointer(event: MotionEvent): Boolean {
        val layout = frames ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> input?.touch(layout.touch(event.x, event.y))
            else -> input?.touch(null)
        }
        return true
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            val target = holder.surface ?: return
            decoder = GameVideoDecoder(target, ::requestKeyframe,
                { width, height -> main.post { if (!destroyed) holder.setFixedSize(width, height) } },
                { message -> post { show(message) } })
            requestKeyframe()
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            if (features.screenLayout == DualScreenGeometry.LAYOUT) frames = DualScreenFrames.fit(width.toFloat(), height.toFloat())
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            decoder?.close()
            decoder = null
        }
    }

    private val devices = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) = Unit
        override fun onInputDeviceChanged(deviceId: Int) = Unit
        override fun onInputDeviceRemoved(deviceId: Int) { input?.forget(deviceId) }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (menu.visibility != View.VISIBLE && controllers == null && !ended) {
            if (event.keyCode == KeyEvent.KEYCODE_BUTTON_MODE || event.keyCode == KeyEvent.KEYCODE_MENU) {
                if (event.action == KeyEvent.ACTION_UP) openMenu()
                return true
            }
            if (input?.key(event) == true) return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        (menu.visibility != View.VISIBLE && controllers == null && input?.motion(event) == true) ||
            super.dispatchGenericMotionEvent(event)

    @Deprecated("Back opens and closes the in-game menu.")
    override fun onBackPressed() {
        when {
            ended -> finishQuietly()
            controllers != null -> closeControllers()
            menu.visibility == View.VISIBLE -> closeMenu()
            else -> openMenu()
        }
    }

    private fun openMenu() {
        input?.releaseAll()
        touch?.release()
        refreshMenu()
        choices.removeAllViews()
        menu.visibility = View.VISIBLE
        menu.findViewById<View>(R.id.game_menu_resume).requestFocus()
        if (!joined) command(protocol.pause())
    }

    private fun closeMenu() {
        if (menu.visibility != View.VISIBLE) return
        menu.visibility = View.GONE
        choices.removeAllViews()
        if (!joined) command(protocol.resume())
    }

    /** Shows only the items this host and this seat offer. */
    private fun refreshMenu() {
        val host = !joined
        fun shown(id: Int, visible: Boolean, label: String? = null) = menu.findViewById<Button>(id).let {
            it.visibility = if (visible) View.VISIBLE else View.GONE
            if (label != null) it.text = label
        }
        shown(R.id.game_menu_save, host && features.saveStates)
        shown(R.id.game_menu_load, host && features.saveStates)
        shown(R.id.game_menu_rewind, host && features.rewind, if (rewinding) "Stop rewinding" else "Rewind")
        shown(R.id.game_menu_fast_forward, host && features.fastForward.isNotEmpty(),
            features.fastForward.firstOrNull { it > speed }?.let { "Fast forward ${it}×" } ?: "Normal speed")
        shown(R.id.game_menu_screenshot, features.screenshot)
        shown(R.id.game_menu_reset, host && features.reset)
        shown(R.id.game_menu_disc, host && features.discs.size > 1)
        shown(R.id.game_menu_players, host && players.isNotEmpty() && features.controllerPorts > 1)
        shown(R.id.game_menu_invite, host && features.controllerPorts > 1)
        shown(R.id.game_menu_leave, joined)
        shown(R.id.game_menu_quit, host, if (features.saveStates) "Save and quit" else "Quit")
        shown(R.id.game_menu_quit_fresh, host && features.saveStates)
        shown(R.id.game_menu_touch, touch != null, if (touch?.visibility == View.VISIBLE) "Hide touch controls" else "Show touch controls")
    }

    private fun item(id: Int, label: String, onClick: () -> Unit) {
        menu.addView(Button(this).apply {
            this.id = id
            text = label
            NativeUi.button(this)
            setOnClickListener { onClick() }
        }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(6) })
    }

    /** Lists [options] under the menu; a tap runs [chosen] with its value. */
    private fun <T> pick(options: List<Pair<String, T>>, chosen: (T) -> Unit) {
        choices.removeAllViews()
        options.forEach { (label, value) ->
            choices.addView(Button(this).apply {
                text = label
                NativeUi.button(this)
                setOnClickListener { chosen(value) }
            }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(4) })
        }
        choices.getChildAt(0)?.requestFocus()
    }

    private fun invite() {
        val taken = players.map { it.port + 1 }.toSet()
        val port = (2..features.controllerPorts).firstOrNull { it !in taken }
            ?: return show("Every controller port is taken.")
        GameApi.background({ api.invite(sessionId, port) }) { result ->
            if (destroyed) return@background
            result.onSuccess { show("Invite code ${it.token} · player $port") }
                .onFailure { show(GameApi.message(it)) }
        }
    }

    private fun showTouch(visible: Boolean) {
        val view = touch ?: return
        if (!visible) view.release()
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun showControllers() {
        input?.releaseAll()
        controllers = ControllerSettingsView(this, profiles) { closeControllers() }.also {
            root.addView(it, FrameLayout.LayoutParams(MATCH, MATCH))
        }
    }

    private fun closeControllers() {
        root.removeView(controllers ?: return)
        controllers = null
        input?.reloadMappings()
    }

    private fun saveScreenshot(png: ByteArray, mime: String, width: Int, height: Int) {
        val name = "RenroRen-${System.currentTimeMillis()}.png"
        val saved = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, mime)
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/RenroRen")
                }
                val uri = checkNotNull(contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))
                checkNotNull(contentResolver.openOutputStream(uri)).use { it.write(png) }
            } else {
                File(checkNotNull(getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)), name).writeBytes(png)
            }
        }.isSuccess
        show(if (saved) "Screenshot saved · ${width}×${height}" else "The screenshot couldn't be saved.")
    }

    private fun show(message: String) {
        notice.text = message
        notice.visibility = View.VISIBLE
        main.removeCallbacks(hideNotice)
        main.postDelayed(hideNotice, 4_000L)
    }

    private val hideNotice = Runnable { notice.visibility = View.GONE }

    /** After quit or leave the host closes the session; if it does not, the screen closes anyway. */
    private fun closing() {
        menu.visibility = View.GONE
        status.text = "Closing…"
        main.postDelayed({ finishQuietly() }, 5_000L)
    }

    /** The session is over with a message to read; Back returns. */
    private fun end(message: String) {
        ended = true
        release()
        status.text = message
        menu.visibility = View.GONE
        showTouch(false)
        surface.visibility = View.GONE
    }

    /** Leaves without a message. */
    fun finishQuietly() {
        release()
        if (!isFinishing) finish()
    }

    private fun release() {
        val handle = game
        game = 0L
        if (handle != 0L) NativeGame.stop(handle)
        main.removeCallbacks(pressure)
        input?.releaseAll()
        rumble.stopAll()
        decoder?.close()
        decoder = null
        audio?.close()
        audio = null
    }

    override fun onPause() {
        super.onPause()
        input?.releaseAll()
        touch?.release()
    }

    override fun onDestroy() {
        destroyed = true
        getSystemService(InputManager::class.java).unregisterInputDeviceListener(devices)
        main.removeCallbacksAndMessages(null)
        release()
        super.onDestroy()
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        private const val PRESSURE_MS = 1_000L
        const val EXTRA_GAME = "site.renroren.android.games.GAME"
        const val EXTRA_ROM = "site.renroren.android.games.ROM"
        const val EXTRA_START = "site.renroren.android.games.START"
        const val EXTRA_SESSION = "site.renroren.android.games.SESSION"
        const val EXTRA_INVITE_ID = "site.renroren.android.games.INVITE_ID"
        const val EXTRA_INVITE_TOKEN = "site.renroren.android.games.INVITE_TOKEN"
        const val EXTRA_PORT = "site.renroren.android.games.PORT"
        const val EXTRA_TITLE = "site.renroren.android.games.TITLE"
        const val EXTRA_SYSTEM = "site.renroren.android.games.SYSTEM"

        /** Claims a new session of [gameId] on [romId] from [start]. */
        fun play(context: Context, gameId: String, romId: String, start: GameStart): Intent =
            Intent(context, GamePlayerActivity::class.java)
                .putExtra(EXTRA_GAME, gameId).putExtra(EXTRA_ROM, romId).putExtra(EXTRA_START, start.wire)

        /** Joins another member's session with [ticket]. */
        fun join(context: Context, ticket: JoinTicket): Intent =
            Intent(context, GamePlayerActivity::class.java)
                .putExtra(EXTRA_SESSION, ticket.sessionId).putExtra(EXTRA_INVITE_ID, ticket.inviteId)
                .putExtra(EXTRA_INVITE_TOKEN, ticket.inviteToken).putExtra(EXTRA_PORT, ticket.port)
                .putExtra(EXTRA_GAME, ticket.gameId).putExtra(EXTRA_TITLE, ticket.gameTitle)
                .putExtra(EXTRA_SYSTEM, ticket.system)
    }
}
