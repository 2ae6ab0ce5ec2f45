/*
 * Builds the JSON commands sent to a game host and turns the host's replies into GameEvent values.
 * Commands that expect an answer get a fresh ID from newId, which is recorded in pending together
 * with the command kind. When control() later sees that ID, it removes the entry and can use the
 * stored kind to choose fallback text. A "started" reply passes through accepted(), which replaces
 * features, and mediaPressure numbers its reports with a per-instance counter. The companion
 * object builds the connect and join configurations and maps terminal reasons to user-facing text.
 */
package site.renroren.android.games

import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the JSON commands sent to the game host and turns its control messages into [GameEvent]s.
 */
class GameSessionProtocol(
    private val generation: Long = 1,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    // Maps each outstanding request ID to the kind of command that issued it. request() adds
    // entries, and control() removes one when a reply carries that ID, so each ID is matched at
    // most once.
    private val pending = HashMap<String, String>()
    // Incremented before each report is built, so the first mediaPressure report carries sequence
    // 1 and later reports count up from there.
    private var pressureSequence = 0L
    // Holds the default HostFeatures() until accepted() parses a "started" message, and is
    // replaced again on every later one.
    var features = HostFeatures()
        private set

    // Returns the ID that the caller puts in the command's requestID field, after recording which
    // kind of command is waiting for that answer.
    private fun request(kind: String): String {
        val id = newId()
        pending[id] = kind
        return id
    }

    private fun command(kind: String) = JSONObject().put("kind", kind)
    // Accepts slots 1 through 10 only and throws IllegalArgumentException otherwise. A valid slot
    // is sent as text, so 3 becomes "3".
    private fun slot(value: Int): String {
        require(value in 1..10) { "Slots are 1 to 10" }
        return value.toString()
    }

    // The slot commands, listing, suspend, stop, screenshot, disc change and port assignment all
    // register a pending request, so the host's reply can be matched back to them.
    fun saveState(slot: Int) = command("saveState").put("requestID", request("saveState")).put("slot", slot(slot))
    fun loadState(slot: Int) = command("loadState").put("requestID", request("loadState")).put("slot", slot(slot))
    fun deleteState(slot: Int) = command("deleteState").put("requestID", request("deleteState")).put("slot", slot(slot))
    fun listStates() = command("listStates").put("requestID", request("listStates"))
    fun suspend() = command("suspend").put("requestID", request("suspend"))
    fun stop() = command("stop").put("requestID", request("stop"))
    // Rewind always sends speed 1, and turning it off sends mode "normal" instead.
    fun rewind(active: Boolean) = command("playback").put("mode", if (active) "rewind" else "normal").put("speed", 1)
    // A speed of 3 sends fastForward at 3, while a speed of 1, 0 or any negative value sends
    // normal at speed 1.
    fun fastForward(speed: Int) = command("playback").put("mode", if (speed > 1) "fastForward" else "normal").put("speed", if (speed <= 1) 1 else speed)
    fun screenshot() = command("screenshot").put("requestID", request("screenshot"))
    // Reset, leave, pause and resume carry no requestID, so no reply to them is tracked.
    fun reset() = command("reset")
    fun changeDisc(index: Int) = command("changeDisc").put("requestID", request("changeDisc")).put("discIndex", index)
    fun assignPort(player: String, port: Int) =
        command("assignPort").put("requestID", request("assignPort")).put("player", player).put("port", port)
    fun leave() = command("leave")
    // Echoes the generation and request ID from the host's formatChanging event instead of
    // creating a new request, so nothing is added to pending.
    fun formatReady(event: GameEvent.FormatChanging) =
        command("formatReady").put("generation", event.generation).put("requestID", event.requestId)
    fun pause() = command("pause")
    fun resume() = command("resume")
    // Missing statistics are sent as zeros. Queue age is clamped to 0 through 1000 ms, so 2500 is
    // sent as 1000. The generation is the one given to the constructor.
    internal fun mediaPressure(video: GameVideoDecoder.Statistics?, audio: GameAudioOutput.Statistics?) =
        command("mediaPressure")
            .put("generation", generation)
            .put("sequence", ++pressureSequence)
            .put("decodedFrames", video?.rendered ?: 0L)
            .put("droppedFrames", video?.dropped ?: 0L)
            .put("decodeFailures", video?.failures ?: 0L)
            .put("decodeSamples", video?.decodeSamples ?: 0L)
            .put("decodeTimeNs", video?.decodeTimeNs ?: 0L)
            .put("queueAgeMs", (video?.queueAgeMs ?: 0L).coerceIn(0, 1_000))
            .put("audioGeneration", audio?.generation ?: 0L)
            .put("audioUnderrunFrames", audio?.underrunFrames ?: 0L)

    // A resumed object with ok true yields its slot. An explicit ok false yields its message, or
    // the default text when the message is blank. If ok is missing, the first check reads false
    // and the second reads true, so neither a slot nor an error is set. Width and height are 0
    // when absent.
    fun accepted(json: JSONObject): GameEvent.Started {
        features = HostFeatures.parse(json)
        val resumed = json.optJSONObject("resumed")
        val resumedSlot = resumed?.takeIf { it.optBoolean("ok") }?.optString("slot")
        val resumeError = resumed?.takeIf { !it.optBoolean("ok", true) }
            ?.optString("message")?.ifBlank { "Your saved game couldn't be loaded, so the game started fresh." }
        return GameEvent.Started(
            features,
            resumedSlot,
            resumeError,
            json.optInt("width"),
            json.optInt("height"),
        )
    }

    // Returns null for unknown kinds and for a formatChanging message that cannot be used. Every
    // other kind maps to exactly one event.
    fun control(json: JSONObject): GameEvent? {
        // Reads a string field, falling back when it is missing or blank.
        fun JSONObject.text(key: String, fallback: String): String =
            optString(key).ifBlank { fallback }

        // The pending entry is removed before dispatch, whatever the kind. A blank or unknown ID
        // gives a null action, which for a failed state leads to the generic message.
        val action = json.optString("requestID").takeIf(String::isNotBlank)?.let(pending::remove)
        // Kinds read through text() fall back to fixed wording when the field is blank.
        // Leaderboard titles are added only when they are non-blank, so a title of "Speedrun"
        // gives "Leaderboard attempt started: Speedrun".
        return when (json.optString("kind")) {
            "started" -> accepted(json)
            "stateSaved" -> GameEvent.StateSaved(json.optString("slot"))
            "stateLoaded" -> GameEvent.StateLoaded(json.optString("slot"))
            "stateDeleted" -> GameEvent.StateDeleted(json.optString("slot"))
            "stateFailed" -> GameEvent.StateFailed(
                json.optString("slot").takeIf(String::isNotBlank),
                json.text(
                    "message",
                    if (action == "suspend") "The suspend point couldn't be saved. Your in-game save was kept."
                    else "That didn't work.",
                ),
            )
            "states" -> {
                // Entries that are not JSON objects are dropped. A numeric slot such as 4 becomes
                // "4", and a preview URL is kept only when it starts with "/api/", otherwise it is
                // left empty.
                val states = json.optJSONArray("states")
                GameEvent.States(
                    (0 until (states?.length() ?: 0)).mapNotNull { states?.optJSONObject(it) }.map {
                        GameEvent.States.Listed(
                            slot = it.opt("slot")?.toString().orEmpty(),
                            updatedAt = it.optString("updatedAt"),
                            size = it.optLong("size"),
                            previewUrl = it.optString("previewUrl").takeIf { value ->
                                value.startsWith("/api/") }.orEmpty(),
                        )
                    },
                )
            }
            "formatChanging" -> json.opt("generation")?.let {
                // A missing generation makes the let yield null. A blank requestID returns null
                // from the whole of control(), because the event cannot be acknowledged with
                // formatReady without it.
                GameEvent.FormatChanging(it, json.optString("requestID").takeIf(String::isNotBlank) ?: return null)
            }
            "formatApplied" -> GameEvent.FormatApplied
            "screenshot" -> {
                // Reads the "png" field and falls back to "pngBase64" when it is blank.
                val encoded = json.optString("png").ifBlank { json.optString("pngBase64") }
                // Invalid Base64 makes the decoder throw, and runCatching turns that into null.
                val bytes = runCatching { Base64.getDecoder().decode(encoded) }.getOrNull()
                // Both a failed decode and a blank field, which decodes to zero bytes, are
                // reported as a failed screenshot.
                if (bytes == null || bytes.isEmpty()) GameEvent.ScreenshotFailed("The screenshot was empty.")
                else GameEvent.Screenshot(bytes, json.optInt("width"), json.optInt("height"))
            }
            "screenshotFailed" -> GameEvent.ScreenshotFailed(json.text("message", "The screenshot couldn't be taken."))
            "players" -> {
                // Entries that are not objects are skipped. When "direct" is absent it counts as
                // true.
                val players = json.optJSONArray("players")
                GameEvent.Players(
                    (0 until (players?.length() ?: 0)).mapNotNull { players?.optJSONObject(it) }.map {
                        GameEvent.Players.Player(it.opt("player")?.toString().orEmpty(), it.optString("name"),
                            it.optInt("port"), it.optBoolean("direct", true))
                    },
                )
            }
            "discChanged" -> GameEvent.DiscChanged(json.optInt("discIndex"))
            "playbackChanged" -> GameEvent.PlaybackChanged(json.text("mode", "normal"),
                json.optInt("speed", 1), json.optString("message").ifBlank { null })
            "directPath" -> GameEvent.DirectPath(json.optBoolean("available", true),
                json.optString("reason").ifBlank { null })
            "rumble" -> GameEvent.Rumble(json.optInt("port"), json.optInt("lowFrequency"), json.optInt("highFrequency"))
            "achievementsLoaded" -> GameEvent.AchievementsLoaded(json.optInt("active") > 0,
                json.optString("rejected").ifBlank { null })
            "achievementUnlocked" -> GameEvent.AchievementUnlocked(
                json.text("title", "Achievement unlocked"), json.optString("description"), json.optInt("points"))
            "leaderboardStarted" -> GameEvent.Leaderboard(
                "Leaderboard attempt started" + json.optString("title").takeIf(String::isNotBlank)?.let { ": $it" }.orEmpty())
            "leaderboardSubmitted" -> GameEvent.Leaderboard(
                "Leaderboard score ${json.optString("score")} submitted" + json.optString("title").takeIf(String::isNotBlank)?.let { " for $it" }.orEmpty())
            "leaderboardCanceled" -> GameEvent.Leaderboard(
                "Leaderboard attempt failed" + json.optString("title").takeIf(String::isNotBlank)?.let { ": $it" }.orEmpty())
            "error" -> GameEvent.Failed(json.text("message", "The game host reported an error."))
            "ended" -> GameEvent.Ended
            "suspended" -> GameEvent.Suspended(true)
            "discChangeFailed" -> GameEvent.DiscFailed(json.text("message", "The disc couldn't be changed."))
            else -> null
        }
    }

    companion object {
        /**
         * Only these three rasters may be offered as video formats.
         */
        private val rasters = setOf(1280 to 720, 1920 to 1080, 3840 to 2160)

        /**
         * Codecs are deduplicated. Formats are kept only if their codec is offered and their
         * raster is allowed, then deduplicated and capped at nine, each sent at 60 fps. Display
         * height is clamped, so 100 becomes 240.
         */
        private fun authorization(
            codecs: List<String>,
            formats: List<Triple<String, Int, Int>>,
            displayHeight: Int,
        ) = JSONObject()
            .put("kind", "authorize")
            .put("videoCodecs", JSONArray(codecs.distinct()))
            .put("videoFormats", JSONArray(formats.filter { (codec, width, height) ->
                codec in codecs && (width to height) in rasters
            }.distinct().take(9).map { (codec, width, height) ->
                JSONObject().put("codec", codec).put("width", width)
                    .put("height", height).put("fps", 60)
            }))
            .put("displayHeight", displayHeight.coerceIn(240, 8192))
            .put("streaming", JSONObject()
                .put("quality", "automatic").put("network", "normal")
                .put("maximumResolution", "automatic").put("graphics", "automatic"))

        /**
         * Wraps the authorization with the endpoint, the generation and a 150000 ms startup
         * timeout.
         */
        private fun configuration(
            endpointId: String,
            authorization: JSONObject,
            generation: Long,
        ) = JSONObject()
            .put("endpointID", endpointId)
            .put("authorization", authorization)
            .put("generation", generation)
            .put("startup_timeout_ms", 150_000)
            .put("receiver", true)

        /**
         * Adds the claim's session, capability, epoch and expiry to the shared authorization.
         */
        fun connectConfiguration(
            endpointId: String,
            claim: GameClaim,
            codecs: List<String>,
            formats: List<Triple<String, Int, Int>>,
            displayHeight: Int,
            generation: Long = 1,
        ): JSONObject = configuration(
            endpointId,
            authorization(codecs, formats, displayHeight)
                .put("sessionID", claim.sessionId)
                .put("capability", claim.capability)
                .put("capabilityEpoch", claim.capabilityEpoch)
                .put("expiresAt", claim.expiresAt),
            generation,
        )

        fun joinConfiguration(
            endpointId: String,
            ticket: JoinTicket,
            codecs: List<String>,
            formats: List<Triple<String, Int, Int>>,
            displayHeight: Int,
            generation: Long = 1,
        ): JSONObject {
            // The capability is sent empty because joining relies on the invitation rather than a
            // claim.
            val auth = authorization(codecs, formats, displayHeight)
                .put("sessionID", ticket.sessionId).put("capability", "")
            // Prefers the invite token. Without one it falls back to the invite ID, and if both
            // are blank it throws IllegalArgumentException.
            if (ticket.inviteToken.isNotBlank()) auth.put("inviteToken", ticket.inviteToken)
            else auth.put("inviteID", ticket.inviteId.ifBlank { throw IllegalArgumentException("This invitation has no ID") })
            return configuration(endpointId, auth, generation)
        }

        /**
         * Returns null for null or blank input and returns text that is not JSON unchanged. The
         * four known reasons supply default text when the message is blank, while any other reason
         * with a blank message gives null.
         */
        fun terminalMessage(json: String?): String? {
            if (json.isNullOrBlank()) return null
            val item = runCatching { JSONObject(json) }.getOrNull() ?: return json
            val message = item.optString("message")
            return when (item.optString("reason")) {
                "transportLost" -> message.ifBlank { "The connection to the game host was lost." }
                "authorizationRevoked" -> message.ifBlank { "This game was ended from another device." }
                "hostRestarting" -> message.ifBlank { "The game host is restarting. Try again in a moment." }
                "authorizationExpired" -> message.ifBlank { "This game session expired." }
                else -> message.ifBlank { null }
            }
        }
    }
}
