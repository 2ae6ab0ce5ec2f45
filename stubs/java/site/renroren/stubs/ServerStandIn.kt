// Stand-in (tests only) for the media server and its dashboard broker https://dashboard.example.
//
// Broker: https on 127.0.0.1:443 with a certificate for dashboard.example (stubs/hosts names it; the trust
// store StandIns.install() writes makes the app trust it).
//   GET    /api/connection-codes/{CODE}            -> {code, kind, descriptor, server_name, username, expires_at};
//                                                     404/410 {"error"} for an unknown/expired code
//   WS     /api/tv-approvals/{code}/events         subprotocols "pb-connectivity-v1, auth.<base64url JSON
//                                                     {client, request_id, poll_token, expires_at}>"; sends
//                                                     waiting {code, request_id, expires_at}, approved {descriptor,
//                                                     expires_at} after approve(code), completed after the app's
//                                                     {"type":"complete"}, cancelled after a DELETE
//   GET    /api/tv-approvals/{code}                Bearer <secret> -> 200 {code, request_id, status, expires_at},
//                                                     401 wrong secret, 404 unknown, 410 completed or cancelled
//   DELETE /api/tv-approvals/{code}                Bearer <secret> -> 200, then the request is cancelled
// Server (http on a loopback port, the descriptor's endpoint_addr; the transport stand-in's origin points at it).
// Every request needs a bridge token of Issued.bridgeTokens (header X-PB-Native-Bridge or cookie
// pb_native_bridge): none -> 401, unknown -> 403. Errors are {"error": "...", "code": "..."}.
//   POST /api/iroh/v2/pair/device-grants/redeem   {capability, device_name, ...} -> {enrollment_credential, token,
//                                                     server {server_id, endpoint_id, name}}; unknown capability 401
//   POST /api/iroh/v2/pair/enroll                 {enrollment_credential, ...} -> same, with a new token;
//                                                     unknown credential 401 {"code":"endpoint_revoked"}
//   GET  /                                        dashboard HTML
//   GET|HEAD /stream/direct/{id}[/media.wav], /stream/dash/{id}/..., /api/play/download/{id}/...,
//        /api/music/stream/{id}, /api/media/files/{id}/stream   -> a generated PCM WAV (3 s tone), Range -> 206;
//        /stream/direct/{id}/video.ts -> an MPEG-TS of grey 1920x1080 H.264 at 30 fps for the same 3 s;
//        /stream/hls/... is not served (404): no segment encoder here
//   GET  /stream/subtitles/{id}[/{track}.vtt]     -> WebVTT
//   GET  /api/play/session/{id}                   -> {sessionId, fileId, presentationCropStatus "complete",
//                                                     presentationCrop, clientPresentationCrop} (1920x1080 with
//                                                     132 px bars top and bottom)
//   GET  /api/play/session/{id}/thumbnail?t=&w=   -> PNG w x w*9/16 whose colour and bar follow t; 400 if t/w bad
//   GET  /api/games                               -> {"items": [summary...]}
//   GET  /api/games/hosts                         -> [{backend, videoCodecs, hardwareEncoding}...]
//   GET  /api/games/invites                       -> {"invites": [...]} (one invite from another member)
//   GET  /api/games/{id}                          -> detail (roms, states, resume)
//   GET  /api/games/{id}/achievements             -> achievements
//   GET  /api/games/{id}/poster, /api/games/{id}/roms/{rom}/states/{slot}/preview -> PNG
//   POST /api/games/sessions                      GameJson.claimRequest -> {sessionID, capability, capabilityEpoch,
//                                                     expiresAt, system}; Issued.gameClaims[sessionID] = capability
//   POST /api/games/sessions/{sessionID}/invites  {"port": 2..4} -> {inviteId, token, port, expiresAt}; the token
//                                                     is also a join code; Issued.invites[inviteId] = token
//   POST /api/games/invites/{inviteId}/accept     -> join ticket {sessionID, inviteID, inviteToken, port, gameId,
//                                                     gameTitle, system}
//   POST /api/games/join  {"code"}                -> join ticket; joinCode works, refusedJoinCode gets 410 with the
//                                                     server's message, any other code 404
package site.renroren.stubs

import java.net.BindException
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import site.renroren.android.ConnectionRequest

object ServerStandIn {
    /** The broker's certificate; StandIns.install() puts it in the trust store. */
    val certificate: HeldCertificate = HeldCertificate.Builder().commonName("dashboard.example")
        .addSubjectAlternativeName("dashboard.example").build()
    /** Every request either server received, in order. */
    val requests: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())
    /** Device tokens the server issued at pairing. */
    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** A game join code another member shared; the join answers with a ticket. */
    val joinCode = "GAME-4827"
    /** An expired join code; the server refuses it with its own message. */
    val refusedJoinCode = "GAME-9352"
    const val REFUSED_MESSAGE = "This join code has expired. Ask the host for a new invite."

    private val random = SecureRandom()
    private var broker = MockWebServer()
    private val media = MockWebServer()
    private var started = false
    private val serverId = "srv-" + hex(6)
    private val endpointId = hex(32)
    private const val SERVER_NAME = "Living Room Server"
    private const val USERNAME = "alex"

    /** A pending or approved access request the app registered over the WebSocket. */
    private class Access(val code: String, val requestId: String, val secret: String, val expiresAt: Long) {
        var socket: WebSocket? = null
        var descriptor: String? = null
    }
    private val access = ConcurrentHashMap<String, Access>()
    private val closed = ConcurrentHashMap.newKeySet<String>()
    private val invitations = ConcurrentHashMap<String, JSONObject>()
    private val grants = ConcurrentHashMap.newKeySet<String>()
    private val credentials = ConcurrentHashMap.newKeySet<String>()
    private val claims = ConcurrentHashMap<String, JSONObject>()
    private val tickets = ConcurrentHashMap<String, JSONObject>()
    private val wav by lazy { tone() }
    private val video by lazy {
        val h264 = GameHostStandIn.H264(1920, 1080)
        TsMuxer.mux(List(DURATION_SECONDS * 30) { if (it % 30 == 0) h264.parameterSets() + h264.keyFrame() else h264.deltaFrame(it % 30 % 16) }, 30)
    }

    @Synchronized
    fun start() {
        if (started) return
        media.dispatcher = dispatcher(::serverRoute)
        // Another test JVM may hold port 443 for a while; a MockWebServer starts only once, so each try is new.
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                broker = MockWebServer()
                broker.dispatcher = dispatcher(::brokerRoute)
                broker.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
                broker.start(InetAddress.getByName("127.0.0.1"), 443)
                break
            } catch (failure: BindException) {
                if (System.currentTimeMillis() > deadline) throw failure
                Thread.sleep(500)
            }
        }
        media.start(InetAddress.getByName("127.0.0.1"), 0)
        seedGames()
        started = true
    }

    /** Approves the pending request [code] as a person at the server would; waits up to 10 s for it to arrive. */
    fun approve(code: String) {
        start()
        val key = requireNotNull(ConnectionRequest.normalizeCode(code)) { "Not a connection code: $code" }
        val deadline = System.currentTimeMillis() + 10_000
        var request = access[key]
        while (request == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            request = access[key]
        }
        checkNotNull(request) { "No access request $key is waiting" }
        synchronized(request) {
            request.descriptor = descriptor("add_device", request.expiresAt)
            request.socket?.let { approved(it, request) }
        }
    }

    /** Creates a connection code of [kind] the app can type; its lookup returns an invitation. */
    fun connectionCode(kind: String = "add_device"): String {
        start()
        val code = ConnectionRequest.normalizeCode((1..8).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString(""))!!
        val expires = now() + 600
        invitations[code] = JSONObject().put("code", code).put("kind", kind).put("descriptor", descriptor(kind, expires))
            .put("server_name", SERVER_NAME).put("username", USERNAME).put("expires_at", expires)
        return code
    }

    private fun descriptor(kind: String, expires: Long): String {
        val capability = secret()
        grants += capability
        val json = JSONObject().put("kind", kind).put("server_id", serverId).put("endpoint_id", endpointId)
            .put("origin_authority", "$serverId.renroren.test").put("capability", capability)
            .put("endpoint_addr", "127.0.0.1:${media.port}").put("expires_at", expires)
            .put("presentation", JSONObject().put("server_name", SERVER_NAME).put("username", USERNAME))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())
    }

    private fun dispatcher(route: (RecordedRequest) -> MockResponse) = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            requests += request
            return try {
                route(request)
            } catch (failure: Exception) {
                error(400, "bad_request", failure.message ?: "Bad request")
            }
        }
    }

    // ---- broker ----

    private fun brokerRoute(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val parts = path.trim('/').split('/')
        if (parts.size == 3 && parts.take(2) == listOf("api", "connection-codes") && request.method == "GET") {
            val code = ConnectionRequest.normalizeCode(parts[2]) ?: return error(404, "unknown_code", "No invitation uses this code")
            val invitation = invitations[code] ?: return error(404, "unknown_code", "No invitation uses this code")
            if (invitation.getLong("expires_at") <= now()) return error(410, "expired", "This invitation has expired")
            return json(200, invitation)
        }
        if (parts.size !in 3..4 || parts.take(2) != listOf("api", "tv-approvals")) return error(404, "not_found", "Not found")
        val code = ConnectionRequest.normalizeCode(parts[2])?.takeIf { it == parts[2] }
            ?: return error(404, "unknown_code", "Unknown request")
        if (parts.size == 4) return if (parts[3] == "events") events(request, code) else error(404, "not_found", "Not found")
        if (code in closed) return error(410, "closed", "This request has ended")
        val pending = access[code] ?: return error(404, "unknown_code", "Unknown request")
        if (request.getHeader("Authorization") != "Bearer ${pending.secret}") return error(401, "unauthorized", "Wrong request secret")
        return when (request.method) {
            "GET" -> json(200, JSONObject().put("code", code).put("request_id", pending.requestId)
                .put("status", if (pending.descriptor == null) "waiting" else "approved").put("expires_at", pending.expiresAt))
            "DELETE" -> {
                end(pending)
                pending.socket?.send(JSONObject().put("type", "cancelled").put("code", code).toString())
                json(200, JSONObject().put("code", code).put("status", "cancelled"))
            }
            else -> error(405, "method", "Method not allowed")
        }
    }

    private fun events(request: RecordedRequest, code: String): MockResponse {
        if (code in closed) return error(410, "closed", "This request has ended")
        val offered = request.getHeader("Sec-WebSocket-Protocol").orEmpty().split(',').map { it.trim() }
        if (offered.firstOrNull() != "pb-connectivity-v1") return error(400, "protocol", "pb-connectivity-v1 is required")
        val auth = JSONObject(String(Base64.getUrlDecoder().decode(
            offered.firstOrNull { it.startsWith("auth.") }?.removePrefix("auth.") ?: return error(401, "unauthorized", "Missing poll credentials"),
        )))
        val id = auth.getString("request_id")
        val secret = auth.getString("poll_token")
        require(auth.getString("client") == "native" && TOKEN.matches(id) && TOKEN.matches(secret)) { "Invalid poll credentials" }
        val expires = minOf(auth.getLong("expires_at"), now() + 86_400)
        if (expires <= now()) return error(410, "expired", "This request has expired")
        val pending = access.computeIfAbsent(code) { Access(code, id, secret, expires) }
        if (pending.requestId != id || pending.secret != secret) return error(409, "conflict", "Another device uses this code")
        return MockResponse().setHeader("Sec-WebSocket-Protocol", "pb-connectivity-v1").withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(pending) {
                    pending.socket?.cancel()
                    pending.socket = webSocket
                    webSocket.send(JSONObject().put("type", "waiting").put("code", code).put("request_id", id)
                        .put("expires_at", pending.expiresAt).toString())
                    if (pending.descriptor != null) approved(webSocket, pending)
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val type = runCatching { JSONObject(text).getString("type") }.getOrNull()
                synchronized(pending) {
                    if (type == "complete" && pending.descriptor != null && code !in closed) {
                        end(pending)
                        webSocket.send(JSONObject().put("type", "completed").put("code", code).toString())
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                synchronized(pending) { if (pending.socket === webSocket) pending.socket = null }
            }
        })
    }

    private fun approved(socket: WebSocket, pending: Access) {
        socket.send(JSONObject().put("type", "approved").put("code", pending.code).put("request_id", pending.requestId)
            .put("descriptor", pending.descriptor).put("expires_at", pending.expiresAt).toString())
    }

    private fun end(pending: Access) {
        closed += pending.code
        access.remove(pending.code)
    }

    // ---- server, through the transport origin ----

    private fun serverRoute(request: RecordedRequest): MockResponse {
        val bridge = request.getHeader("X-PB-Native-Bridge")
            ?: request.getHeader("Cookie")?.split(';')?.map { it.trim() }
                ?.firstOrNull { it.startsWith("pb_native_bridge=") }?.substringAfter('=')
        if (bridge.isNullOrBlank()) return error(401, "bridge_required", "A native bridge token is required")
        if (bridge !in Issued.bridgeTokens) return error(403, "bridge_invalid", "Unknown native bridge token")
        val url = request.requestUrl!!
        val parts = url.pathSegments.filter { it.isNotEmpty() }
        val method = request.method!!
        val body by lazy { request.body.clone().readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) } }
        val post = method == "POST"
        return when {
            parts.isEmpty() && method == "GET" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!doctype html><html><head><title>$SERVER_NAME</title></head>" +
                    "<body><h1>$SERVER_NAME</h1><p>Signed in as $USERNAME.</p></body></html>")
            post && parts == listOf("api", "iroh", "v2", "pair", "device-grants", "redeem") -> {
                if (body.optString("capability") !in grants) return error(401, "grant_invalid", "This invitation is not valid")
                require(body.optString("device_name").isNotBlank()) { "device_name is required" }
                enrolled(secret().also { credentials += it })
            }
            post && parts == listOf("api", "iroh", "v2", "pair", "enroll") -> {
                val credential = body.optString("enrollment_credential")
                if (credential !in credentials) return error(401, "endpoint_revoked", "This device was removed from the server")
                enrolled(credential)
            }
            parts.size >= 2 && parts[0] == "stream" && parts[1] == "subtitles" && parts.size in 3..4 && method == "GET" ->
                MockResponse().setHeader("Content-Type", "text/vtt; charset=utf-8")
                    .setBody("WEBVTT\n\n00:00:00.000 --> 00:00:01.500\nA tone begins.\n\n00:00:01.500 --> 00:00:03.000\nThe tone goes on.\n")
            (method == "GET" || method == "HEAD") && mediaRoute(parts) ->
                if (parts.last() == "video.ts") wavResponse(request, video, "video/mp2t") else wavResponse(request)
            parts.size == 4 && parts.take(3) == listOf("api", "play", "session") && method == "GET" -> crop(parts[3])
            parts.size == 5 && parts.take(3) == listOf("api", "play", "session") && parts[4] == "thumbnail" && method == "GET" -> {
                val t = url.queryParameter("t")?.toLongOrNull()?.takeIf { it >= 0 } ?: return error(400, "t", "t must be whole seconds")
                val w = url.queryParameter("w")?.toIntOrNull()?.takeIf { it in 16..1920 } ?: return error(400, "w", "w must be 16 to 1920")
                png(w, w * 9 / 16, t, DURATION_SECONDS.toLong())
            }
            parts.firstOrNull() == "api" && parts.getOrNull(1) == "games" -> games(parts.drop(2), method, { body })
            else -> error(404, "not_found", "Not found")
        }
    }

    private fun enrolled(credential: String): MockResponse {
        val token = secret().also { tokens += it }
        return json(200, JSONObject().put("enrollment_credential", credential).put("token", token)
            .put("server", JSONObject().put("server_id", serverId).put("endpoint_id", endpointId).put("name", SERVER_NAME)))
    }

    private fun mediaRoute(p: List<String>) =
        (p.size >= 3 && p[0] == "stream" && p[1] in setOf("direct", "dash")) ||
            (p.size >= 4 && p.take(3) == listOf("api", "play", "download")) ||
            (p.size == 4 && p.take(3) == listOf("api", "music", "stream")) ||
            (p.size == 5 && p.take(3) == listOf("api", "media", "files") && p[4] == "stream")

    private fun wavResponse(request: RecordedRequest, wav: ByteArray = this.wav, type: String = "audio/wav"): MockResponse {
        val range = request.getHeader("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        val start = range?.groupValues?.get(1)?.toLong() ?: 0L
        val end = range?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.toLong()?.coerceAtMost(wav.size - 1L) ?: (wav.size - 1L)
        if (start >= wav.size || start > end) {
            return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${wav.size}")
        }
        val response = MockResponse().setResponseCode(if (range != null) 206 else 200)
            .setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes")
        if (range != null) response.setHeader("Content-Range", "bytes $start-$end/${wav.size}")
        val slice = wav.copyOfRange(start.toInt(), end.toInt() + 1)
        return if (request.method == "HEAD") response.setBody("").setHeader("Content-Length", slice.size)
        else response.setBody(Buffer().write(slice))
    }

    /** The session's picture is 1920x1080 with 2.39:1 content between 132 px bars. */
    private fun crop(session: String): MockResponse {
        if (!Regex("[A-Za-z0-9-]+").matches(session)) return error(404, "not_found", "Unknown session")
        fun edges() = JSONObject().put("detected", true).put("left", 0).put("right", 0).put("top", 132).put("bottom", 132)
            .put("x", 0).put("y", 132).put("width", 1920).put("height", 816)
        return json(200, JSONObject().put("sessionId", session).put("fileId", "file-$session")
            .put("presentationCropStatus", "complete").put("presentationCrop", edges()).put("clientPresentationCrop", edges()))
    }

    // ---- games ----

    private val library = JSONArray()
    private val achievements = ConcurrentHashMap<String, JSONObject>()
    private val hosts = JSONArray()
    private val invites = JSONArray()

    private fun seedGames() {
        val stamp = "2025-01-12T18:30:00Z"
        fun state(game: String, rom: String, slot: Any) = JSONObject().put("slot", slot).put("updatedAt", stamp).put("size", 8192)
            .put("hasPreview", true).put("previewUrl", "/api/games/$game/roms/$rom/states/$slot/preview")
            .put("url", "/api/games/$game/roms/$rom/states/$slot").put("revision", 3).put("compatible", true)
        fun rom(game: String, id: String, file: String, region: String, missing: Boolean, states: List<Any>) = JSONObject()
            .put("id", id).put("fileName", file).put("relativePath", "roms/$file").put("libraryId", "lib-roms").put("region", region)
            .put("missing", missing).put("sourceRevision", "rev-$id").put("states", JSONArray(states.map { state(game, id, it) }))
            .put("resume", JSONObject().put("available", "suspend" in states).put("updatedAt", if ("suspend" in states) stamp else ""))
        library.put(JSONObject().put("id", "moon-runner").put("title", "Moon Runner").put("platform", "nes").put("year", "1987")
            .put("synopsis", "Run across the moon and collect the lost stars.").put("genres", JSONArray(listOf("Platformer")))
            .put("posterUrl", "/api/games/moon-runner/poster").put("playable", true)
            .put("roms", JSONArray(listOf(rom("moon-runner", "moon-runner-usa", "Moon Runner (USA).nes", "USA", false, listOf(1, 2, "suspend"))))))
        library.put(JSONObject().put("id", "sky-rally-64").put("title", "Sky Rally 64").put("platform", "n64").put("year", "1998")
            .put("synopsis", "Race gliders through canyons.").put("genres", JSONArray(listOf("Racing")))
            .put("posterUrl", "/api/games/sky-rally-64/poster").put("playable", true)
            .put("roms", JSONArray(listOf(
                rom("sky-rally-64", "sky-rally-eu", "Sky Rally 64 (Europe).z64", "Europe", false, emptyList()),
                rom("sky-rally-64", "sky-rally-jp", "Sky Rally 64 (Japan).z64", "Japan", true, emptyList()),
            ))))
        fun achievement(id: Int, title: String, points: Int, unlocked: String, hardcore: String) = JSONObject().put("id", id)
            .put("title", title).put("description", "$title in Moon Runner.").put("points", points)
            .put("badgeUrl", "/api/games/moon-runner/poster").put("badgeLockedUrl", "/api/games/moon-runner/poster")
            .put("unlocked", unlocked.isNotEmpty()).put("unlockedAt", unlocked).put("hardcoreUnlockedAt", hardcore)
        achievements["moon-runner"] = JSONObject().put("linked", true).put("available", true).put("points", 15).put("unlocked", 2).put("total", 3)
            .put("achievements", JSONArray(listOf(achievement(101, "First star", 5, stamp, stamp),
                achievement(102, "Crater jump", 10, stamp, ""), achievement(103, "All stars", 25, "", ""))))
        achievements["sky-rally-64"] = JSONObject().put("linked", false).put("available", false)
            .put("reason", "Link a RetroAchievements account on the server to earn achievements.")
        hosts.put(JSONObject().put("backend", "retroarch").put("videoCodecs", JSONArray(listOf("h264"))).put("hardwareEncoding", false))
        hosts.put(JSONObject().put("backend", "dolphin").put("videoCodecs", JSONArray(listOf("hevc", "h264"))).put("hardwareEncoding", true))
        // A session another member hosts: its invite to us, and a join code for it.
        val session = "gs-" + hex(8)
        val ticket = JSONObject().put("sessionID", session).put("inviteID", "inv-sam").put("inviteToken", joinCode).put("port", 2)
            .put("gameId", "moon-runner").put("gameTitle", "Moon Runner").put("system", "nes")
        tickets[joinCode] = ticket
        Issued.invites["inv-sam"] = joinCode
        invites.put(JSONObject().put("inviteId", "inv-sam").put("sessionId", session).put("gameId", "moon-runner")
            .put("gameTitle", "Moon Runner").put("system", "nes").put("fromMemberName", "Sam").put("port", 2)
            .put("expiresAt", Instant.now().plusSeconds(3_600).toString()))
    }

    private fun games(p: List<String>, method: String, body: () -> JSONObject): MockResponse {
        fun game(id: String) = (0 until library.length()).map(library::getJSONObject).firstOrNull { it.getString("id") == id }
        val get = method == "GET"
        return when {
            get && p.isEmpty() -> json(200, JSONObject().put("items", JSONArray((0 until library.length()).map(library::getJSONObject).map { g ->
                val roms = g.getJSONArray("roms").let { r -> (0 until r.length()).map(r::getJSONObject) }
                JSONObject().put("id", g["id"]).put("title", g["title"]).put("platform", g["platform"]).put("year", g["year"])
                    .put("posterUrl", g["posterUrl"]).put("romCount", roms.size).put("missingCount", roms.count { it.getBoolean("missing") })
            })))
            get && p == listOf("hosts") -> MockResponse().setHeader("Content-Type", "application/json").setBody(hosts.toString())
            get && p == listOf("invites") -> json(200, JSONObject().put("invites", invites))
            get && p.size == 1 -> game(p[0])?.let { json(200, it) } ?: error(404, "not_found", "No such game")
            get && p.size == 2 && p[1] == "achievements" -> achievements[p[0]]?.let { json(200, it) } ?: error(404, "not_found", "No such game")
            get && p.size == 2 && p[1] == "poster" && game(p[0]) != null -> png(200, 280, p[0].length.toLong(), 20)
            get && p.size == 6 && p[1] == "roms" && p[5] == "preview" && game(p[0]) != null -> png(160, 144, p[4].hashCode().toLong() and 15, 16)
            method == "POST" && p == listOf("sessions") -> claim(body(), ::game)
            method == "POST" && p.size == 3 && p[0] == "sessions" && p[2] == "invites" -> {
                val claim = claims[p[1]] ?: return error(404, "not_found", "No such game session")
                val port = body().optInt("port")
                if (port !in 2..4) return error(400, "port", "Invite a player to port 2, 3 or 4")
                val id = "inv-" + hex(6)
                val token = ConnectionRequest.normalizeCode((1..8).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString(""))!!
                val title = game(claim.getString("gameID"))!!.getString("title")
                tickets[token] = JSONObject().put("sessionID", p[1]).put("inviteID", id).put("inviteToken", token).put("port", port)
                    .put("gameId", claim.getString("gameID")).put("gameTitle", title).put("system", claim.getString("system"))
                Issued.invites[id] = token
                json(200, JSONObject().put("inviteId", id).put("token", token).put("port", port)
                    .put("expiresAt", Instant.now().plusSeconds(900).toString()))
            }
            method == "POST" && p.size == 3 && p[0] == "invites" && p[2] == "accept" ->
                tickets.values.firstOrNull { it.getString("inviteID") == p[1] }?.let { json(200, it) }
                    ?: error(404, "not_found", "This invite is no longer available")
            method == "POST" && p == listOf("join") -> {
                val code = body().optString("code").trim().uppercase()
                if (code == refusedJoinCode) return error(410, "expired", REFUSED_MESSAGE)
                tickets[code]?.let { json(200, it) } ?: error(404, "not_found", "No game uses that join code.")
            }
            else -> error(404, "not_found", "Not found")
        }
    }

    private fun claim(body: JSONObject, game: (String) -> JSONObject?): MockResponse {
        claims.values.firstOrNull { it.optString("requestID") == body.optString("requestID") && body.optString("requestID").isNotBlank() }
            ?.let { return json(200, it.getJSONObject("reply")) }
        val detail = game(body.optString("gameID")) ?: return error(404, "not_found", "No such game")
        val roms = detail.getJSONArray("roms").let { r -> (0 until r.length()).map(r::getJSONObject) }
        val rom = roms.firstOrNull { it.getString("id") == body.optString("sourceID") } ?: return error(404, "not_found", "No such ROM")
        if (rom.getBoolean("missing")) return error(409, "missing", "This ROM file is missing on the server")
        if (rom.getString("sourceRevision") != body.optString("sourceRevision")) return error(409, "stale", "The ROM changed; reload the game")
        if ((0 until hosts.length()).none { hosts.getJSONObject(it).getString("backend") == body.optString("backend") }) {
            return error(400, "backend", "No game host runs ${body.optString("backend")}")
        }
        val resume = body.optString("resume")
        val states = rom.getJSONArray("states").let { s -> (0 until s.length()).map { s.getJSONObject(it).get("slot").toString() } }
        if (resume.isNotEmpty() && resume !in states) return error(404, "no_state", "There is no saved state $resume")
        val session = "gs-" + hex(8)
        val reply = JSONObject().put("sessionID", session).put("capability", secret()).put("capabilityEpoch", 1)
            .put("expiresAt", now() + 3_600).put("system", detail.getString("platform"))
        claims[session] = JSONObject(body.toString()).put("system", detail.getString("platform")).put("reply", reply)
        Issued.gameClaims[session] = reply.getString("capability")
        return json(200, reply)
    }

    // ---- helpers ----

    private fun json(status: Int, body: JSONObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(status: Int, code: String, message: String) =
        json(status, JSONObject().put("error", message).put("code", code))

    private fun now() = System.currentTimeMillis() / 1_000L
    private fun secret() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** A 440 Hz mono 16-bit PCM WAV of DURATION_SECONDS at 22,050 Hz. */
    private fun tone(): ByteArray {
        val rate = 22_050
        val samples = rate * DURATION_SECONDS
        val out = Buffer().writeUtf8("RIFF").writeIntLe(36 + samples * 2).writeUtf8("WAVEfmt ").writeIntLe(16)
            .writeShortLe(1).writeShortLe(1).writeIntLe(rate).writeIntLe(rate * 2).writeShortLe(2).writeShortLe(16)
            .writeUtf8("data").writeIntLe(samples * 2)
        for (i in 0 until samples) out.writeShortLe((sin(2 * PI * 440 * i / rate) * 8_000).toInt())
        return out.readByteArray()
    }

    /** An RGB PNG whose hue and bar length follow [t] of [length]. */
    private fun png(width: Int, height: Int, t: Long, length: Long): MockResponse {
        // The colour walks a hue wheel over the length, so each t gives its own picture.
        val step = (t % length * 6 * 255 / length).toInt()
        val ramp = step % 255
        val colour = when (step / 255) {
            0 -> 0xff0000 or (ramp shl 8)
            1 -> 0x00ff00 or ((255 - ramp) shl 16)
            2 -> 0x00ff00 or ramp
            3 -> 0x0000ff or ((255 - ramp) shl 8)
            4 -> 0x0000ff or (ramp shl 16)
            else -> 0xff0000 or (255 - ramp)
        }
        val bar = (width * minOf(t, length) / length).toInt()
        val raw = Buffer()
        for (y in 0 until height) {
            raw.writeByte(0)
            for (x in 0 until width) {
                val c = if (y >= height - height / 10 && x < bar) 0xffffff else colour
                raw.writeByte(c shr 16 and 255).writeByte(c shr 8 and 255).writeByte(c and 255)
            }
        }
        val deflater = Deflater().apply { setInput(raw.readByteArray()); finish() }
        val packed = Buffer()
        val chunk = ByteArray(8192)
        while (!deflater.finished()) packed.write(chunk, 0, deflater.deflate(chunk))
        val png = Buffer().write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun part(type: String, data: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(data) }
            png.writeInt(data.size).writeUtf8(type).write(data).writeInt(crc.value.toInt())
        }
        part("IHDR", Buffer().writeInt(width).writeInt(height).writeByte(8).writeByte(2).writeByte(0).writeByte(0).writeByte(0).readByteArray())
        part("IDAT", packed.readByteArray())
        part("IEND", ByteArray(0))
        return MockResponse().setHeader("Content-Type", "image/png").setBody(png)
    }

    private const val DURATION_SECONDS = 3
    private const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
    private val TOKEN = Regex("[A-Za-z0-9_-]{43}")
}
