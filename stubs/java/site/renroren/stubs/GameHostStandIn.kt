// Stand-in for the game host a NativeGame.connect reaches over the transport runtime (tests and the start
// command only): checks the session's authorization against Issued, answers `started`, streams valid H.264
// Annex B video (grey IDR frames and all-skip P frames), answers every command kind games/GameSessionProtocol
// sends, keeps input in Issued.gameInputs and media reports in Issued.mediaReports, and counts what it did.
package site.renroren.stubs

import android.media.MediaCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.time.Instant
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.CRC32
import java.util.zip.Deflater
import org.json.JSONArray
import org.json.JSONObject
import site.renroren.android.transport.GameListener

/**
 * Every listener call runs on one daemon scheduler thread. start() checks the authorization there
 * and then sends `started` and the first burst of video. command() parses and counts on the
 * caller's thread, then queues the work for that thread; text it cannot parse and kinds outside
 * the handled set return false without being counted. close() runs once and shuts the scheduler
 * down, so later submissions return false. stop() ends the session without telling the listener.
 * input() runs on the caller's thread, under the lastInput lock.
 */
internal class GameHostStandIn(val runtime: Any, private val config: JSONObject, private val listener: GameListener) {
    private val host: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "game-host-stand-in").apply { isDaemon = true }
    }
    private val authorization = config.optJSONObject("authorization") ?: JSONObject()
    private val sessionId = authorization.optString("sessionID")
    private val width: Int
    private val height: Int
    private val ports = 4
    private val discs = listOf("Disc 1", "Disc 2")
    private val fastForward = listOf(2, 4)
    @Volatile private var closed = false
    @Volatile private var paused = false
    private var frameIndex = 0
    private var frameNum = 0
    private var disc = 0
    private val states = LinkedHashMap<String, JSONObject>()
    private val players = HashMap<Int, String>()
    private val lastInput = HashMap<Int, String>()
    private val framesSent = AtomicLong()
    private val keyFrames = AtomicLong()
    private val bytesSent = AtomicLong()
    private val inputs = AtomicLong()
    private val commands = AtomicLong()
    private val keyframeRequests = AtomicLong()
    private val pressureReports = AtomicLong()

    init {
        // The first H.264 raster the client offered, else 720p.
        val offered = authorization.optJSONArray("videoFormats") ?: JSONArray()
        val format = (0 until offered.length()).mapNotNull(offered::optJSONObject).firstOrNull { it.optString("codec") == "h264" }
        width = format?.optInt("width", 1280) ?: 1280
        height = format?.optInt("height", 720) ?: 720
    }

    private fun authorized(): JSONObject? {
        val codecs = authorization.optJSONArray("videoCodecs")
        if (codecs == null || (0 until codecs.length()).none { codecs.optString(it) == "h264" }) {
            return terminal("unsupportedVideo", "The game host streams H.264, which this device did not offer.")
        }
        val capability = authorization.optString("capability")
        val expiresAt = authorization.optLong("expiresAt")
        val claimed = capability.isNotBlank() && Issued.gameClaims[sessionId] == capability
        val invited = authorization.optString("inviteToken").let { it.isNotBlank() && it in Issued.invites.values } ||
            authorization.optString("inviteID").let { it.isNotBlank() && it in Issued.invites.keys }
        if (!claimed && !invited) return terminal("authorizationRevoked", "")
        // expiresAt may be seconds or milliseconds since the epoch.
        val expiresMs = if (expiresAt in 1 until 100_000_000_000L) expiresAt * 1000 else expiresAt
        if (claimed && expiresMs > 0 && expiresMs < System.currentTimeMillis()) return terminal("authorizationExpired", "")
        return null
    }

    private fun terminal(reason: String, message: String) =
        JSONObject().put("kind", "closed").put("reason", reason).put("message", message).put("sessionID", sessionId)

    fun start() = host.execute {
        authorized()?.let { close(it); return@execute }
        listener.onAccepted(JSONObject()
            .put("kind", "started").put("sessionID", sessionId)
            .put("features", JSONObject()
                .put("saveStates", true).put("rewind", true).put("fastForward", JSONArray(fastForward))
                .put("screenshot", true).put("achievements", false).put("reset", true).put("receiverFeed", false)
                .put("discs", JSONArray(discs.mapIndexed { index, label -> JSONObject().put("index", index).put("label", label) }))
                .put("controllerPorts", ports))
            .put("width", width).put("height", height).put("codec", "h264").toString())
        burst(first = true)
    }

    private fun control(message: JSONObject) { if (!closed) listener.onControl(message.toString()) }

    private fun close(terminal: JSONObject) {
        if (closed) return
        closed = true
        listener.onClosed(terminal.toString())
        host.shutdown()
    }

    /** The runtime under this game ended. */
    fun lost() = runCatching { host.execute { close(terminal("transportLost", "")) } }

    // ---- video -------------------------------------------------------------------------------------

    private val video by lazy { H264(width, height) }

    /** Grey [width] x [height] H.264 Annex B frames; the media server stand-in's video file holds them too. */
    internal class H264(private val width: Int, private val height: Int) {
    private val mbWidth get() = (width + 15) / 16
    private val mbHeight get() = (height + 15) / 16
    private val levelIdc get() = when { mbWidth * mbHeight <= 3_600 -> 32; mbWidth * mbHeight <= 8_192 -> 42; else -> 52 }
    val codecString get() = "avc1.42C0%02X".format(levelIdc)

    private class Bits {
        private val out = ByteArrayOutputStream()
        private var current = 0
        private var count = 0
        fun bit(value: Int) { current = (current shl 1) or (value and 1); if (++count == 8) { out.write(current); current = 0; count = 0 } }
        fun bits(value: Int, width: Int) { for (i in width - 1 downTo 0) bit(value shr i) }
        fun ue(value: Int) { val code = value + 1; val length = 32 - Integer.numberOfLeadingZeros(code); bits(0, length - 1); bits(code, length) }
        fun se(value: Int) = ue(if (value > 0) 2 * value - 1 else -2 * value)
        /** rbsp_trailing_bits, then the NAL with its header, emulation prevention and a 4-byte start code. */
        fun nal(header: Int): ByteArray {
            bit(1); while (count != 0) bit(0)
            val nal = ByteArrayOutputStream().apply { write(byteArrayOf(0, 0, 0, 1)); write(header) }
            var zeros = 0
            for (byte in out.toByteArray()) {
                val value = byte.toInt() and 0xFF
                if (zeros >= 2 && value <= 3) { nal.write(3); zeros = 0 }
                nal.write(value)
                zeros = if (value == 0) zeros + 1 else 0
            }
            return nal.toByteArray()
        }
    }

    /** Baseline SPS (POC type 2, one reference frame, cropped to the raster) and PPS, Annex B. */
    fun parameterSets(): ByteArray {
        val sps = Bits().apply {
            bits(66, 8); bits(0xC0, 8); bits(levelIdc, 8); ue(0)
            ue(0); ue(2); ue(1); bit(0)
            ue(mbWidth - 1); ue(mbHeight - 1); bit(1); bit(1)
            val cropRight = (mbWidth * 16 - width) / 2
            val cropBottom = (mbHeight * 16 - height) / 2
            if (cropRight > 0 || cropBottom > 0) { bit(1); ue(0); ue(cropRight); ue(0); ue(cropBottom) } else bit(0)
            bit(0)
        }.nal(0x67)
        val pps = Bits().apply {
            ue(0); ue(0); bit(0); bit(0); ue(0); ue(0); ue(0); bit(0); bits(0, 2)
            se(0); se(0); se(0); bit(1); bit(0); bit(0)
        }.nal(0x68)
        return sps + pps
    }

    /** An IDR picture: every macroblock I_16x16 with DC prediction and no residual (mid grey). */
    fun keyFrame(): ByteArray = Bits().apply {
        ue(0); ue(7); ue(0); bits(0, 4); ue(0); bit(0); bit(0); se(0); ue(1)
        repeat(mbWidth * mbHeight) { ue(3); ue(0); se(0); bit(1) }
    }.nal(0x65)

    /** A P picture whose macroblocks are all skipped (repeats the previous picture). */
    fun deltaFrame(frameNum: Int): ByteArray = Bits().apply {
        ue(0); ue(5); ue(0); bits(frameNum, 4); bit(0); bit(0); bit(0); se(0); ue(1)
        ue(mbWidth * mbHeight)
    }.nal(0x41)
    }

    private fun direct(bytes: ByteArray): ByteBuffer =
        ByteBuffer.allocateDirect(bytes.size).put(bytes).apply { flip() }

    private fun send(data: ByteArray, config: ByteArray, flags: Int) {
        if (closed) return
        listener.onVideo(direct(data), direct(config), "h264", video.codecString, frameIndex, frameIndex * 16_667L, flags)
        frameIndex++
        framesSent.incrementAndGet()
        bytesSent.addAndGet(data.size.toLong())
    }

    private fun sendKey(first: Boolean) {
        frameNum = 0
        keyFrames.incrementAndGet()
        send(video.keyFrame(), video.parameterSets(), MediaCodec.BUFFER_FLAG_KEY_FRAME or if (first) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0)
    }

    /** A key frame then half a second of delta frames at 60 fps: the host streams while the picture moves. */
    private fun burst(first: Boolean = false) {
        if (closed || paused) return
        sendKey(first)
        for (i in 1 until 30) host.schedule({
            if (!closed && !paused) { frameNum = (frameNum + 1) % 16; send(video.deltaFrame(frameNum), ByteArray(0), 0) }
        }, i * 16_667L, TimeUnit.MICROSECONDS)
    }

    fun requestKeyframe(): Boolean = submit {
        keyframeRequests.incrementAndGet()
        if (!paused) sendKey(false)
    }

    // ---- commands ----------------------------------------------------------------------------------

    private fun submit(task: () -> Unit): Boolean {
        if (closed) return false
        return runCatching { host.execute { if (!closed) task() } }.isSuccess
    }

    fun command(json: String): Boolean {
        val command = runCatching { JSONObject(json) }.getOrNull() ?: return false
        val kind = command.optString("kind")
        if (kind !in handled) return false
        commands.incrementAndGet()
        return submit { handle(kind, command) }
    }

    private val handled = setOf("saveState", "loadState", "deleteState", "listStates", "suspend", "screenshot",
        "playback", "reset", "changeDisc", "assignPort", "formatReady", "pause", "resume", "stop", "leave", "mediaPressure")

    private fun reply(kind: String, command: JSONObject) =
        JSONObject().put("kind", kind).put("requestID", command.optString("requestID"))

    private fun handle(kind: String, command: JSONObject) {
        val slot = command.optString("slot")
        when (kind) {
            "saveState", "suspend" -> {
                val key = if (kind == "suspend") "suspend" else slot
                if (key.isBlank()) return control(reply("stateFailed", command).put("message", "No slot was named."))
                states[key] = JSONObject().put("slot", key).put("updatedAt", Instant.now().toString())
                    .put("size", 4_096 + frameIndex.toLong()).put("frame", frameIndex)
                control(if (kind == "suspend") reply("suspended", command) else reply("stateSaved", command).put("slot", key))
            }
            "loadState" ->
                if (states.containsKey(slot)) { control(reply("stateLoaded", command).put("slot", slot)); burst() }
                else control(reply("stateFailed", command).put("slot", slot).put("message", "Slot $slot is empty."))
            "deleteState" ->
                if (states.remove(slot) != null) control(reply("stateDeleted", command).put("slot", slot))
                else control(reply("stateFailed", command).put("slot", slot).put("message", "Slot $slot is empty."))
            "listStates" -> control(reply("states", command).put("states", JSONArray(states.values.filter {
                it.getString("slot") != "suspend" }.map { JSONObject(it.toString()).apply { remove("frame") } })))
            "screenshot" -> listener.onScreenshot(command.optString("requestID"), width, height, "image/png", direct(png()))
            "playback" -> {
                val mode = command.optString("mode", "normal")
                val speed = command.optInt("speed", 1)
                when {
                    mode == "fastForward" && speed !in fastForward ->
                        control(JSONObject().put("kind", "playbackChanged").put("mode", "normal").put("speed", 1)
                            .put("message", "Fast forward runs at ${fastForward.joinToString(" or ") { "${it}x" }}."))
                    mode in setOf("normal", "rewind", "fastForward") ->
                        control(JSONObject().put("kind", "playbackChanged").put("mode", mode).put("speed", if (mode == "fastForward") speed else 1))
                    else -> control(JSONObject().put("kind", "error").put("message", "Unknown playback mode $mode."))
                }
            }
            "reset" -> { states.remove("suspend"); burst() }
            "changeDisc" -> {
                val index = command.optInt("discIndex", -1)
                if (index in discs.indices) { disc = index; control(reply("discChanged", command).put("discIndex", index)); burst() }
                else control(reply("discChangeFailed", command).put("message", "There is no disc ${index + 1}."))
            }
            "assignPort" -> {
                val port = command.optInt("port", -1)
                val player = command.optString("player")
                if (port !in 0 until ports || player.isBlank()) {
                    control(reply("error", command).put("message", "Port ${port + 1} can't be assigned."))
                } else {
                    players.entries.removeAll { it.value == player }
                    players[port] = player
                    control(JSONObject().put("kind", "players").put("players", JSONArray(players.toSortedMap().map { (p, id) ->
                        JSONObject().put("player", id).put("name", "Player ${p + 1}").put("port", p).put("direct", true) })))
                }
            }
            "formatReady" -> control(reply("formatApplied", command).put("generation", command.opt("generation")))
            "pause" -> paused = true
            "resume" -> { paused = false; burst() }
            "mediaPressure" -> { pressureReports.incrementAndGet(); Issued.mediaReports += command.toString() }
            "stop" -> { control(reply("ended", command)); close(terminal("ended", "")) }
            "leave" -> close(terminal("left", ""))
        }
    }

    /** A one-colour PNG of the raster, scaled down 8 times (the picture is the mid grey the IDR decodes to). */
    private fun png(): ByteArray {
        val w = maxOf(1, width / 8)
        val h = maxOf(1, height / 8)
        val raw = ByteArray(h * (1 + w * 3)) { if (it % (1 + w * 3) == 0) 0 else 0x80.toByte() }
        val deflater = Deflater().apply { setInput(raw); finish() }
        val compressed = ByteArrayOutputStream().apply {
            val buffer = ByteArray(8_192)
            while (!deflater.finished()) write(buffer, 0, deflater.deflate(buffer))
        }.toByteArray()
        fun chunk(type: String, data: ByteArray): ByteArray {
            val body = type.toByteArray() + data
            val crc = CRC32().apply { update(body) }.value.toInt()
            return ByteBuffer.allocate(4).putInt(data.size).array() + body + ByteBuffer.allocate(4).putInt(crc).array()
        }
        val header = ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array()
        return byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) +
            chunk("IHDR", header) + chunk("IDAT", compressed) + chunk("IEND", ByteArray(0))
    }

    // ---- input, statistics, stop -------------------------------------------------------------------

    fun input(
        port: Int, connected: Boolean, buttons: Int, controllerGeneration: Long, axes: FloatArray, motion: FloatArray?,
        motionTimestampNs: Long, hasRotationRate: Boolean, pointer: FloatArray, pointerVisible: Boolean, pointerPressed: Boolean,
    ): Boolean {
        if (closed || port !in 0 until ports) return false
        inputs.incrementAndGet()
        fun list(values: FloatArray) = values.joinToString(",", "[", "]") { String.format(Locale.ROOT, "%.2f", it) }
        val line = "port=$port connected=$connected buttons=0x${"%04x".format(buttons)} generation=$controllerGeneration axes=${list(axes)}" +
            (motion?.let { " motion=${list(it)} rotation=$hasRotationRate" } ?: "") +
            (if (pointerVisible) " pointer=${list(pointer)} pressed=$pointerPressed" else "")
        // Only a change of a port's state is kept, as a host keeps the last input per port.
        synchronized(lastInput) {
            if (lastInput.put(port, line) != line) Issued.gameInputs += line
        }
        return true
    }

    fun statistics(): String = JSONObject()
        .put("running", !closed).put("paused", paused)
        .put("framesSent", framesSent.get()).put("keyFrames", keyFrames.get()).put("bytesSent", bytesSent.get())
        .put("inputsReceived", inputs.get()).put("commandsReceived", commands.get())
        .put("keyframeRequests", keyframeRequests.get()).put("mediaPressureReports", pressureReports.get())
        .put("width", width).put("height", height).put("codec", "h264").toString()

    fun stop() {
        closed = true
        host.shutdownNow()
    }
}
