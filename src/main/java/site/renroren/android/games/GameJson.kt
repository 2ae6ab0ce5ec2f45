/*
 * Converts JSON from the game service into game model objects, and builds the JSON body sent to
 * claim a game session. Most fields are read with opt accessors, so an absent value becomes an
 * empty string, zero or false. The fields read with get accessors throw JSONException when they
 * are absent. Summaries, ROMs and invites without a non-blank id are dropped from their lists.
 * chooseHost then matches the parsed hosts against the codecs the device can decode.
 */
package site.renroren.android.games

import org.json.JSONArray
import org.json.JSONObject

internal object GameJson {
    /**
     * Reads the "items" array. An entry with a blank or absent id is skipped, and a blank title
     * becomes "Untitled game".
     */
    fun summaries(json: JSONObject): List<GameSummary> = json.optJSONArray("items").objects()
        .mapNotNull { obj ->
            val id = obj.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            GameSummary(
                id = id,
                title = obj.optString("title").ifBlank { "Untitled game" },
                platform = obj.optString("platform"),
                year = obj.optString("year"),
                posterUrl = obj.optString("posterUrl"),
                romCount = obj.optInt("romCount"),
                missingCount = obj.optInt("missingCount")
            )
        }

    fun detail(json: JSONObject): GameDetail {
        val roms = json.optJSONArray("roms").objects()
            .mapNotNull { rom ->
                val id = rom.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // state() returns null for an invalid slot, so those saved states are discarded
                // here.
                val states = rom.optJSONArray("states").objects().mapNotNull { state(it) }
                val resume = rom.optJSONObject("resume")
                GameRom(
                    id = id,
                    fileName = rom.optString("fileName"),
                    relativePath = rom.optString("relativePath"),
                    libraryId = rom.optString("libraryId"),
                    region = rom.optString("region"),
                    missing = rom.optBoolean("missing"),
                    sourceRevision = rom.optString("sourceRevision"),
                    states = states.filterNot { it.slot == "suspend" }.sortedBy { it.slot.toInt() },
                    resumeAvailable = resume?.optBoolean("available") ?: states.any { it.slot == "suspend" },
                    resumeUpdatedAt = resume?.optString("updatedAt").orEmpty()
                        .ifBlank { states.firstOrNull { it.slot == "suspend" }?.updatedAt.orEmpty() }
                )
            }
        return GameDetail(
            id = json.getString("id"),
            title = json.optString("title").ifBlank { "Untitled game" },
            platform = json.optString("platform"),
            year = json.optString("year"),
            synopsis = json.optString("synopsis"),
            genres = json.optJSONArray("genres").strings(),
            posterUrl = json.optString("posterUrl"),
            roms = roms,
            playable = json.optBoolean("playable", true)
        )
    }

    /**
     * The slot may arrive as a number or a string; 3 and "3" both become "3". Only "suspend" or an
     * integer from 1 to 10 passes, so "0", "11" or "2.5" returns null. A missing "compatible"
     * defaults to true.
     */
    fun state(json: JSONObject): SavedState? {
        val slot = json.opt("slot")?.toString()?.takeIf {
            it == "suspend" || it.toIntOrNull()?.let { n -> n in 1..10 } == true
        } ?: return null
        return SavedState(
            slot,
            json.optString("updatedAt"),
            json.optLong("size"),
            json.optBoolean("hasPreview"),
            json.optString("previewUrl"),
            json.optString("url"),
            json.opt("revision")?.toString().orEmpty(),
            json.optBoolean("compatible", true)
        )
    }

    /**
     * Builds one host per array object and skips none.
     */
    fun hosts(json: JSONArray): List<GameHost> = json.objects().map {
        GameHost(it.optString("backend"), it.optJSONArray("videoCodecs").strings(), it.optBoolean("hardwareEncoding"))
    }

    /**
     * sessionID, capability, capabilityEpoch and expiresAt are required, and getLong also throws
     * on values it cannot convert.
     */
    fun claim(json: JSONObject): GameClaim = GameClaim(
        json.getString("sessionID"), json.getString("capability"), json.getLong("capabilityEpoch"),
        json.getLong("expiresAt"), json.optString("system")
    )

    fun invites(json: JSONObject): List<GameInvite> = json.optJSONArray("invites").objects()
        .mapNotNull { invite ->
            val id = invite.optString("inviteId").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            GameInvite(
                inviteId = id,
                sessionId = invite.optString("sessionId"),
                gameId = invite.optString("gameId"),
                gameTitle = invite.optString("gameTitle"),
                system = invite.optString("system"),
                fromMemberName = invite.optString("fromMemberName"),
                port = invite.optInt("port"),
                expiresAt = invite.optString("expiresAt")
            )
        }

    /**
     * Keys here are "sessionID" and "inviteID", unlike the "sessionId" and "inviteId" keys that
     * invites() reads.
     */
    fun joinTicket(json: JSONObject): JoinTicket = JoinTicket(
        sessionId = json.getString("sessionID"),
        inviteId = json.optString("inviteID"),
        inviteToken = json.optString("inviteToken"),
        port = json.optInt("port"),
        gameId = json.optString("gameId"),
        gameTitle = json.optString("gameTitle"),
        system = json.optString("system")
    )

    fun achievements(json: JSONObject): GameAchievements = GameAchievements(
        linked = json.optBoolean("linked"),
        available = json.optBoolean("available"),
        reason = json.optString("reason"),
        points = json.optInt("points"),
        unlocked = json.optInt("unlocked"),
        total = json.optInt("total"),
        achievements = json.optJSONArray("achievements").objects().map { item ->
            val hardcoreAt = item.text("hardcoreUnlockedAt")
            Achievement(
                item.opt("id")?.toString().orEmpty(),
                item.optString("title"),
                item.optString("description"),
                item.optInt("points"),
                item.optString("badgeUrl"),
                item.optString("badgeLockedUrl"),
                item.optBoolean("unlocked"),
                hardcoreAt.ifBlank { item.text("unlockedAt") },
                hardcoreAt.isNotBlank()
            )
        }
    )

    fun createdInvite(json: JSONObject): CreatedInvite = CreatedInvite(
        json.getString("inviteId"), json.getString("token"), json.optInt("port"), json.optString("expiresAt")
    )

    fun claimRequest(
        requestId: String,
        game: GameDetail,
        rom: GameRom,
        backend: String,
        start: GameStart,
        n64Accessories: List<String>
    ): JSONObject {
        val body = JSONObject()
            .put("requestID", requestId)
            .put("profileID", "self")
            .put("gameID", game.id)
            .put("sourceID", rom.id)
            .put("sourceRevision", rom.sourceRevision)
            .put("backend", backend)
            .put("resume", start.wire)
        // The accessories key is sent only for an "n64" platform, in any letter case, with a
        // non-empty list; otherwise it is left out.
        if (game.platform.equals("n64", ignoreCase = true) && n64Accessories.isNotEmpty()) {
            body.put("n64Accessories", JSONArray(n64Accessories))
        }
        return body
    }

    /**
     * Walks decodable in order and picks the first host that offers the first codec any host
     * supports. It returns that host with the decodable codecs it offers, in decodable order. For
     * decodable [h265, h264] with hosts A{h264} and B{h264, h265}, the result is B with [h265,
     * h264]. The result is null when no host shares a codec.
     */
    fun chooseHost(hosts: List<GameHost>, decodable: List<String>): Pair<GameHost, List<String>>? =
        decodable.firstNotNullOfOrNull { codec -> hosts.firstOrNull { codec in it.videoCodecs } }
            ?.let { host -> host to decodable.filter { it in host.videoCodecs } }
}
