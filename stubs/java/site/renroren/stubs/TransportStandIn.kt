// Stand-in for the native peer-to-peer runtime librenroren_transport (transport/NativeTransport, NativeGame):
// stubs/transport.c forwards every `external` here. A runtime's origin is the server stand-in named by the
// config's endpoint_addr; it issues bridge tokens into Issued.bridgeTokens. Tests and the start command only.
package site.renroren.stubs

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject
import site.renroren.android.transport.GameListener

/**
 * Keeps runtimes and game hosts in concurrent maps keyed by handles drawn from one counter
 * starting at 0x5A000, so a runtime handle never equals a game handle. start checks the config: a
 * 64-hex secret, a server endpoint id and a loopback endpoint_addr. It then records a random
 * 32-byte base64url bridge token in Issued.bridgeTokens, and metadata reports endpoint_addr as
 * both base and media URL. stop, or a failed dial after a network change, retires the runtime: it
 * marks the runtime stopped, withdraws its token and marks its games lost. The entry stays in the
 * map, so metadata still answers with runtime_running false. Game calls on unknown handles return
 * false.
 */
object TransportStandIn {
    private class Runtime(val config: JSONObject, val token: String) {
        @Volatile var running = true
    }

    private val random = SecureRandom()
    private val handles = AtomicLong(0x5A000)
    private val runtimes = ConcurrentHashMap<Long, Runtime>()
    private val games = ConcurrentHashMap<Long, GameHostStandIn>()

    /** The context NativeTransport.initialize gave. */
    @Volatile var context: Context? = null
        private set

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun bytes(count: Int) = ByteArray(count).also(random::nextBytes)

    @JvmStatic fun initialize(context: Context) { this.context = context }

    @JvmStatic fun generateSecretKey(): String = hex(bytes(32))

    @JvmStatic fun endpointId(secretHex: String): String {
        require(Regex("[0-9a-fA-F]{64}").matches(secretHex)) { "The secret key must be 32 bytes of hex" }
        val key = secretHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return hex(MessageDigest.getInstance("SHA-256").digest(key))
    }

    /** Base64url (padded or not) of a descriptor's JSON; anything else throws IllegalArgumentException. */
    @JvmStatic fun decodeDescriptor(encoded: String): String {
        val text = try {
            String(Base64.getUrlDecoder().decode(encoded.trim()), Charsets.UTF_8)
        } catch (failure: IllegalArgumentException) {
            throw IllegalArgumentException("The invitation is not valid", failure)
        }
        val descriptor = runCatching { JSONObject(text) }.getOrNull()
        require(descriptor != null && listOf("kind", "server_id", "endpoint_id").all { descriptor.optString(it).isNotBlank() }) {
            "The invitation is not valid"
        }
        return descriptor.toString()
    }

    /** Starts a runtime for the config; routes only by its loopback endpoint_addr. */
    @JvmStatic fun start(configJson: String): Long {
        val config = JSONObject(configJson)
        endpointId(config.getString("secret_key_hex"))
        require(config.optString("server_endpoint_id").isNotBlank()) { "The config names no server endpoint" }
        val address = config.optString("endpoint_addr")
        require(Regex("127\\.0\\.0\\.1:\\d{1,5}").matches(address)) { "This stand-in reaches a server only by a loopback endpoint_addr" }
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32))
        val handle = handles.incrementAndGet()
        runtimes[handle] = Runtime(config, token)
        Issued.bridgeTokens += token
        return handle
    }

    private fun runtime(handle: Long) = runtimes[handle] ?: throw IllegalStateException("No transport runtime $handle")

    @JvmStatic fun metadata(handle: Long): String {
        val runtime = runtime(handle)
        val config = runtime.config
        val origin = "http://" + config.getString("endpoint_addr")
        return JSONObject()
            .put("base_url", origin)
            .put("media_base_url", origin)
            .put("listen_addr", config.getString("endpoint_addr"))
            .put("bridge_token", runtime.token)
            .put("bridge_cookie_name", "pb_native_bridge")
            .put("local_endpoint_id", endpointId(config.getString("secret_key_hex")))
            .put("remote_endpoint_id", config.getString("server_endpoint_id"))
            .put("mode", config.optString("mode"))
            .put("transport_diagnostics", JSONObject().put("runtime_running", runtime.running))
            .toString()
    }

    /** Re-dials the server after a network change: a runtime whose server no longer answers ends. */
    @JvmStatic fun networkChange(handle: Long): Boolean {
        val runtime = runtimes[handle] ?: return false
        if (!runtime.running) return false
        val (host, port) = runtime.config.getString("endpoint_addr").split(":")
        val reachable = runCatching { Socket().use { it.connect(InetSocketAddress(host, port.toInt()), 1_000) } }.isSuccess
        if (!reachable) retire(runtime)
        return reachable
    }

    private fun retire(runtime: Runtime) {
        runtime.running = false
        Issued.bridgeTokens -= runtime.token
        games.values.filter { it.runtime == runtime }.forEach { it.lost() }
    }

    @JvmStatic fun stop(handle: Long) {
        runtimes[handle]?.let(::retire)
    }

    /** True while the handle's runtime is live (for the game host). */
    internal fun live(handle: Long): Any? = runtimes[handle]?.takeIf { it.running }

    @JvmStatic fun gameConnect(runtime: Long, configJson: String, listener: GameListener): Long {
        val live = checkNotNull(live(runtime)) { "The transport runtime is not running" }
        val handle = handles.incrementAndGet()
        games[handle] = GameHostStandIn(live, JSONObject(configJson), listener).also { it.start() }
        return handle
    }

    private fun game(handle: Long) = games[handle]

    @JvmStatic fun gameSendInput(
        game: Long, port: Int, connected: Boolean, buttons: Int, controllerGeneration: Long, axes: FloatArray,
        motion: FloatArray?, motionTimestampNs: Long, hasRotationRate: Boolean, pointer: FloatArray,
        pointerVisible: Boolean, pointerPressed: Boolean,
    ): Boolean = game(game)?.input(port, connected, buttons, controllerGeneration, axes, motion, motionTimestampNs,
        hasRotationRate, pointer, pointerVisible, pointerPressed) ?: false

    @JvmStatic fun gameSendCommand(game: Long, json: String): Boolean = game(game)?.command(json) ?: false

    @JvmStatic fun gameRequestKeyframe(game: Long): Boolean = game(game)?.requestKeyframe() ?: false

    @JvmStatic fun gameStatistics(game: Long): String = game(game)?.statistics() ?: JSONObject().put("running", false).toString()

    @JvmStatic fun gameStop(game: Long) { games.remove(game)?.stop() }
}
