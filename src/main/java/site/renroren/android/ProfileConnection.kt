/*
 * Keeps an encrypted store of server profiles and runs the native transport that links the app to
 * one of them. connect picks or stages a profile and pairs through a short-lived "pair" transport
 * that posts to a loopback HTTP endpoint. It then saves the returned token and starts the
 * long-lived "app" transport, recording its loopback origins, bridge token and endpoint ids.
 * checkRuntime later probes that runtime and restarts it from the saved config, requiring the same
 * origins and identities. close and signOut clear this state, and handle, origins and bridge token
 * are volatile so other threads can read them.
 */
package site.renroren.android

import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject
import site.renroren.android.transport.NativeTransport

internal class ProfileConnection(private val context: Context) {
    /**
     * Native transport handle; 0 means no runtime, and connect refuses to run unless it is 0.
     */
    @Volatile var handle = 0L
        private set
    /**
     * App-mode config plus the listen addresses chosen at first start; it is set only after a
     * successful connect, and checkRuntime restarts from it.
     */
    private var runtimeConfig: String? = null
    @Volatile var origin = ""
        private set
    @Volatile var mediaOrigin = ""
        private set
    var serverId = ""
        private set
    @Volatile var bridgeToken = ""
        private set
    var bridgeCookieName = ""
        private set
    /**
     * Endpoint ids from the first start; checkRuntime rejects a restored runtime whose ids differ.
     */
    private var runtimeLocalId = ""
    private var runtimeRemoteId = ""
    /**
     * Reset after each successful start or restore; checkRuntime retires a stopped handle and asks
     * it whether another restart attempt is allowed.
     */
    private val runtimeRecovery = RuntimeRecovery()
    private val store = EncryptedDeviceStore(context, "server-profile.aes")
    internal val remoteEndpointId: String get() = runtimeRemoteId

    /**
     * A non-null descriptor is a new invitation to redeem; with null, the saved profile for
     * selectedServer or the stored active id is reconnected.
     */
    @Synchronized
    fun connect(descriptor: JSONObject? = null, selectedServer: String? = null): JSONObject {
        check(handle == 0L) { "A server connection is already active" }
        val root = load() ?: JSONObject().put("profiles", JSONObject())
        val profiles = root.getJSONObject("profiles")
        // Id order is descriptor server_id, then selectedServer, then the stored active id; with
        // none, the id is "", no profile matches and the routing lookup below throws "Connect a
        // server first".
        val server = descriptor?.getString("server_id") ?: selectedServer ?: root.optString("active")
        val existing = profiles.optJSONObject(server)
        if (descriptor == null) check(existing?.optBoolean("signed_out") != true) { "Approve this device again to sign in" }
        val pending = root.optJSONObject("pending_profiles") ?: JSONObject().also { root.put("pending_profiles", it) }
        val pendingProfile = pending.optJSONObject(server)
        var routing = descriptor ?: existing?.getJSONObject("routing") ?: throw IllegalStateException("Connect a server first")
        // A saved profile can only be re-invited by the same server endpoint, so the stored key is
        // never paired with another server.
        if (existing != null) require(existing.getJSONObject("routing").getString("endpoint_id") == routing.getString("endpoint_id")) {
            "This invitation has a different server identity from the saved profile"
        }
        val existingRouting = pendingProfile?.optJSONObject("routing")
        // A pending profile is reused only while the invitation capability is unchanged
        val staging = descriptor != null && existingRouting?.optString("capability") != routing.getString("capability")
        // A staged profile starts as a copy of the saved one, keeping its secret key; a key is
        // generated only when the copy has none.
        val profile = if (descriptor == null) requireNotNull(existing) else if (!staging) requireNotNull(pendingProfile) else JSONObject(existing?.toString() ?: "{}").apply {
            put("server_id", server)
            if (!has("secret_key_hex")) put("secret_key_hex", NativeTransport.generateSecretKey())
            remove("replacement_identity")
        }
        profile.put("routing", routing)
        // Persists the pending profile, including any new key, before any pairing request is sent.
        if (descriptor != null) stage(pending, server, profile, root)
        try {
            val grant = descriptor != null
            // The retry runs only for invitations and only for the two listed reasons;
            // replacement_identity marks a profile that already got a fresh key, so a second
            // failure is rethrown.
            val enrollment = try { pair(profile, routing, grant) } catch (first: ConnectionHTTPFailure) {
                // A revoked or conflicting identity gets one retry with a fresh key
                if (descriptor == null || first.reason !in setOf("endpoint_revoked", "endpoint_membership_conflict") || profile.optBoolean("replacement_identity")) throw first
                profile.put("secret_key_hex", NativeTransport.generateSecretKey()).put("replacement_identity", true)
                stage(pending, server, profile, root)
                pair(profile, routing, true)
            }
            // Clears signed_out and the replacement marker, since pairing succeeded.
            profile.put("enrollment_credential", enrollment.getString("enrollment_credential"))
                .put("token", enrollment.getString("token"))
                .put("signed_out", false)
                .remove("replacement_identity")
            // Routing is swapped only when the server reports a different relay set for the same
            // server and endpoint.
            withServerRelays(routing, enrollment.optJSONObject("server"))?.let { profile.put("routing", it); routing = it }
            profiles.put(server, profile)
            pending.remove(server)
            // The profile is saved and its pending entry dropped before the app transport starts,
            // so a later start failure keeps the enrollment.
            save(root)
            val config = config(profile, routing, "app").put("auth_token", profile.getString("token"))
            handle = NativeTransport.start(config.toString())
            check(handle != 0L) { "Unable to start server transport" }
            val metadata = JSONObject(NativeTransport.metadata(handle))
            origin = metadata.getString("base_url").trimEnd('/')
            mediaOrigin = metadata.getString("media_base_url").trimEnd('/')
            check(isLoopbackOrigin(origin) && isLoopbackOrigin(mediaOrigin)) { "Transport returned an invalid local origin" }
            bridgeToken = metadata.getString("bridge_token")
            bridgeCookieName = metadata.getString("bridge_cookie_name")
            config.put("listen_addr", metadata.getString("listen_addr"))
                .put("media_listen_addr", URI(mediaOrigin).let { "${it.host}:${it.port}" })
            runtimeConfig = config.toString()
            runtimeLocalId = metadata.getString("local_endpoint_id")
            runtimeRemoteId = metadata.getString("remote_endpoint_id")
            runtimeRecovery.reset()
            serverId = server!!
            // The active id is written only after the runtime is up and its metadata passed the
            // checks.
            root.put("active", server)
            save(root)
            return metadata
        } catch (failure: Throwable) {
            // Stops any started runtime and clears the live fields; the saved profile and token
            // stay on disk.
            if (handle != 0L) NativeTransport.stop(handle)
            handle = 0L; origin = ""; mediaOrigin = ""; bridgeToken = ""; bridgeCookieName = ""
            throw failure
        }
    }

    private fun stage(pending: JSONObject, server: String, profile: JSONObject, root: JSONObject) { pending.put(server, profile); save(root) }

    /**
     * Starts a temporary pair-mode transport, sends one enrollment request through its loopback
     * origin and always stops it in finally.
     */
    private fun pair(profile: JSONObject, routing: JSONObject, grant: Boolean): JSONObject {
        val pairConfig = config(profile, routing, "pair")
        val pairing = NativeTransport.start(pairConfig.toString())
        check(pairing != 0L) { "Unable to start pairing transport" }
        try {
            val info = JSONObject(NativeTransport.metadata(pairing))
            val local = info.getString("base_url").trimEnd('/')
            check(isLoopbackOrigin(local)) { "Transport returned an invalid pairing origin" }
            val body = JSONObject().put("device_name", Build.MODEL).put("device_platform", "android")
                .put("device_model", Build.MODEL).put("os_version", Build.VERSION.RELEASE).put("app_version", "0.1.0")
                .put("transport_policy", "native_direct_media")
            val credential = profile.optString("enrollment_credential")
            // A reconnect with a stored credential re-enrolls; an invitation or a profile without
            // a credential must redeem an add_device capability.
            val path = if (!grant && credential.isNotBlank()) {
                body.put("enrollment_credential", credential)
                "/api/iroh/v2/pair/enroll"
            } else {
                check(routing.optString("kind") == "add_device") { "Use an Add device invitation for this profile" }
                body.put("capability", routing.getString("capability"))
                "/api/iroh/v2/pair/device-grants/redeem"
            }
            return post("$local$path", body, info.optString("bridge_token"))
        } finally {
            NativeTransport.stop(pairing)
        }
    }

    /**
     * Expires the bridge cookie in the WebView cookie store, then stops the runtime and clears
     * every live field.
     */
    @Synchronized
    fun close() {
        if (origin.isNotBlank() && bridgeCookieName.isNotBlank()) {
            CookieManager.getInstance().setCookie(origin, "$bridgeCookieName=; Max-Age=0; Path=/; HttpOnly; SameSite=Strict", null)
        }
        if (handle != 0L) NativeTransport.stop(handle)
        bridgeToken = ""; bridgeCookieName = ""
        runtimeConfig = null; runtimeLocalId = ""; runtimeRemoteId = ""; runtimeRecovery.reset()
        handle = 0L; origin = ""; mediaOrigin = ""; serverId = ""
    }

    /**
     * True only when the active profile exists and signed_out is not true; a missing signed_out
     * reads as false.
     */
    fun hasProfile(): Boolean {
        val root = load() ?: return false
        return root.optJSONObject("profiles")?.optJSONObject(root.optString("active"))?.optBoolean("signed_out") == false
    }

    @Synchronized
    internal fun savedServers(): List<SavedServer> {
        val root = load() ?: return emptyList()
        val profiles = root.getJSONObject("profiles")
        return profiles.keys().asSequence().map { id ->
            val profile = profiles.getJSONObject(id)
            val routing = profile.optJSONObject("routing")
            val presentation = routing?.optJSONObject("presentation")
            SavedServer(
                id,
                presentation?.optString("server_name")?.takeIf { it.isNotBlank() } ?: "Pixel Brite server",
                presentation?.optString("username").orEmpty(),
                profile.optBoolean("signed_out"),
            )
        }.toList()
    }

    @Synchronized
    internal fun signOut(id: String) {
        if (serverId == id) close()
        val root = load() ?: return
        root.getJSONObject("profiles").getJSONObject(id).apply {
            put("signed_out", true)
            remove("token")
            remove("enrollment_credential")
        }
        if (root.optString("active") == id) root.remove("active")
        save(root)
    }

    @Synchronized
    fun networkChanged() { if (handle != 0L) NativeTransport.networkChange(handle) }

    @Synchronized
    internal fun canRetryRuntime() = runtimeRecovery.canRetry(handle)

    @Synchronized
    internal fun runtimeEnded() = runtimeRecovery.isRetired(handle)

    /**
     * The caller passes the handle it saw, so a connect or close in between makes this throw
     * instead of acting on another runtime.
     */
    @Synchronized
    internal fun checkRuntime(expectedHandle: Long): RuntimeCheck {
        check(expectedHandle != 0L && handle == expectedHandle) { "Server connection changed during recovery" }
        if (!runtimeRecovery.isRetired(handle)) {
            NativeTransport.networkChange(handle)
            val metadata = JSONObject(NativeTransport.metadata(handle))
            // A running runtime is kept and reported with replaced set to false.
            if (metadata.getJSONObject("transport_diagnostics").getBoolean("runtime_running")) return RuntimeCheck(handle, false)
            NativeTransport.stop(handle)
            runtimeRecovery.retire(handle)
        }
        val config = checkNotNull(runtimeConfig) { "Server runtime configuration is unavailable" }
        // The old cookie name is captured before the restart can overwrite it, so the caller can
        // expire it.
        val expiredCookie = bridgeCookieName
        // Once the recovery limit is reached, no restart is tried and the user must reconnect.
        check(runtimeRecovery.attempt(handle)) { "Server connection could not be restored. Reconnect your profile." }
        val restored = NativeTransport.start(config)
        check(restored != 0L) { "Unable to restore the server connection" }
        try {
            val metadata = JSONObject(NativeTransport.metadata(restored))
            // The restored runtime must keep the same local origins and endpoint identities
            check(metadata.getString("base_url").trimEnd('/') == origin) { "Restored server connection changed its local authority" }
            check(metadata.getString("media_base_url").trimEnd('/') == mediaOrigin) { "Restored server connection changed its local authority" }
            check(metadata.getString("local_endpoint_id") == runtimeLocalId) { "Restored server identity changed" }
            check(metadata.getString("remote_endpoint_id") == runtimeRemoteId) { "Restored server identity changed" }
            bridgeToken = metadata.getString("bridge_token")
            bridgeCookieName = metadata.getString("bridge_cookie_name")
            // The new handle is stored only after every identity check passes; a failed check
            // stops the new runtime and leaves the retired handle.
            handle = restored
            runtimeRecovery.reset()
            return RuntimeCheck(restored, true, expiredCookie)
        } catch (failure: Throwable) {
            NativeTransport.stop(restored)
            throw failure
        }
    }
    /**
     * Builds transport config from the profile key and routing; optional routing keys are copied
     * only when present.
     */
    private fun config(profile: JSONObject, routing: JSONObject, mode: String) = JSONObject().apply {
        put("secret_key_hex", profile.getString("secret_key_hex"))
        put("server_endpoint_id", routing.getString("endpoint_id"))
        put("origin_authority", routing.getString("origin_authority"))
        put("mode", mode)
        listOf("endpoint_addr", "relay_urls", "mdns_service_name").forEach { if (routing.has(it)) put(it, routing.get(it)) }
    }
    /**
     * POSTs JSON with no redirects; a 2xx body is returned, a blank body becomes an empty object,
     * and any other status throws with the server's code field.
     */
    private fun post(url: String, payload: JSONObject, localToken: String): JSONObject {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Content-Type", "application/json")
        if (localToken.isNotBlank()) connection.setRequestProperty("X-PB-Native-Bridge", localToken)
        try {
            connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            val code = connection.responseCode
            val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
            // Retry-After is read in seconds, capped at one day and passed on in milliseconds
            if (code !in 200..299) throw ConnectionHTTPFailure(
                code,
                connection.getHeaderField("Retry-After")?.toLongOrNull()?.coerceIn(0, 86_400)?.times(1000L) ?: 0,
                body.optString("code").takeIf { it.isNotBlank() },
            )
            return body
        } finally {
            connection.disconnect()
        }
    }

    private fun load(): JSONObject? = store.load()

    private fun save(value: JSONObject) = store.save(value)

    /**
     * replaced tells the caller a new runtime took over; expiredCookie names the cookie from the
     * old runtime, or is empty.
     */
    internal data class RuntimeCheck(
        val handle: Long,
        val replaced: Boolean,
        val expiredCookie: String = "",
    )

    /**
     * profile holds the username from the routing presentation, or an empty string.
     */
    internal data class SavedServer(
        val id: String,
        val name: String,
        val profile: String,
        val signedOut: Boolean,
    )

    companion object {
        private fun relaysOf(server: JSONObject?) = server?.optJSONArray("relay_urls")?.let { relays ->
            (0 until relays.length()).map(relays::getString).toSet()
        }.orEmpty()

        // Returns a routing copy with the server's relay_urls, or null when the server gives no
        // relays, the same set, or a different server or endpoint id.
        fun withServerRelays(routing: JSONObject, server: JSONObject?): JSONObject? {
            val serverRelays = relaysOf(server)
            if (server == null || serverRelays.isEmpty() || serverRelays == relaysOf(routing) ||
                server.optString("server_id") != routing.optString("server_id") ||
                server.optString("endpoint_id") != routing.optString("endpoint_id")) return null
            return JSONObject(routing.toString()).put("relay_urls", server.getJSONArray("relay_urls"))
        }

        fun isLoopbackOrigin(value: String): Boolean = runCatching {
            val uri = URI(value)
            uri.scheme == "http" &&
                uri.host == "127.0.0.1" &&
                uri.port in 1..65535 &&
                uri.rawUserInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                (uri.path.isNullOrEmpty() || uri.path == "/")
        }.getOrDefault(false)

        // The origin must itself be loopback; the candidate must match scheme, host and port with
        // no user info, and its path is not checked.
        fun sameOrigin(value: String, origin: String): Boolean = runCatching {
            val candidate = URI(value)
            val expected = URI(origin)
            isLoopbackOrigin(origin) &&
                candidate.scheme == expected.scheme &&
                candidate.host == expected.host &&
                candidate.port == expected.port &&
                candidate.rawUserInfo == null
        }.getOrDefault(false)
    }
}
