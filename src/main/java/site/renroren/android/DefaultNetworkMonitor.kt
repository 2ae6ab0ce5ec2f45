/*
 * Follows the system default network through a callback delivered on the main looper and keeps its
 * availability, transport kind and link properties. It counts each relevant change and reports it
 * to PlaybackService. When a connection handle exists and no document is playing, it first runs a
 * runtime check on a single worker thread. If the check reports a replacement, it expires one
 * cookie and sets the bridge cookie before reporting. Completions that arrive while a check runs
 * are queued and all receive that check's result. start must be called before any callback
 * arrives.
 */
package site.renroren.android

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import java.util.concurrent.Executors

/** Tracks the default network and reports its changes to playback. */
class DefaultNetworkMonitor(
    private val app: RenroRenApplication,
) {
    /**
     * Network callbacks and check results both run on this handler, which is where the callback
     * and the posted completions update this class's fields.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One worker thread runs checkRuntime and networkChanged calls in submission order, off the
     * main thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    /**
     * changed() captures this count as a generation; a completion reports only if no newer change
     * arrived meanwhile.
     */
    var changes = 0L
        private set
    private var properties: LinkProperties? = null
    /**
     * Read once before registration; kind stays "unknown" until capabilities arrive.
     */
    private var network = connectivity.activeNetwork
    var available = network != null
        private set
    var kind = "unknown"
        private set
    private var preparing = false
    private val waiting = ArrayList<(Throwable?) -> Unit>()

    fun start() {
        connectivity.registerDefaultNetworkCallback(callback, main)
    }

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // A new default network replaces the old one; clearing properties makes its first
            // link-properties callback count as a change.
            this@DefaultNetworkMonitor.network = network
            properties = null
            available = true
            kind = "unknown"
            changed()
        }

        override fun onLost(network: Network) {
            // Loss of a network that is no longer the default is ignored.
            if (network != this@DefaultNetworkMonitor.network) return
            this@DefaultNetworkMonitor.network = null
            properties = null
            available = false
            kind = "none"
            changed()
        }

        override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
            // Repeated equal properties for the same network do not count as a change.
            if (network != this@DefaultNetworkMonitor.network || properties == this@DefaultNetworkMonitor.properties) return
            this@DefaultNetworkMonitor.properties = properties
            changed()
        }

        // Capabilities only update kind and never call changed(); VPN is tested first, so a VPN
        // over wifi reports "vpn".
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            if (network != this@DefaultNetworkMonitor.network) return
            kind = when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        }
    }

    private fun changed() {
        changes += 1
        val generation = changes
        // While a document plays, the connection only gets networkChanged when it has a handle,
        // and playback is told at once without a check.
        if (PlaybackService.playingDocument()) {
            if (app.connection.handle != 0L) worker.execute { app.connection.networkChanged() }
            PlaybackService.defaultNetworkChanged(available)
            return
        }
        val expected = app.connection.handle
        // A handle of 0 means no connection to check, so the change is reported directly.
        if (expected == 0L) {
            PlaybackService.defaultNetworkChanged(available)
            return
        }
        // Example: a check starts at generation 3, then a change raises changes to 4; both
        // callbacks get the same result, the one for 3 is dropped and the one for 4 reports.
        prepareTransport(expected) { error -> if (generation == changes) PlaybackService.defaultNetworkChanged(available, error) }
    }

    fun prepareTransport(expectedHandle: Long, complete: (Throwable?) -> Unit) {
        // Every caller's callback is queued; only the first call starts a check and later ones
        // share its result.
        waiting += complete
        if (preparing) {
            // A check is already running; only tell the connection about the new network.
            worker.execute { app.connection.networkChanged() }
            return
        }
        preparing = true
        // The list is copied and cleared before the calls, so a callback that calls
        // prepareTransport again starts a new batch instead of being lost.
        fun finish(error: Throwable?) {
            preparing = false
            val callbacks = waiting.toList()
            waiting.clear()
            callbacks.forEach { it(error) }
        }
        worker.execute {
            // runCatching turns any exception from checkRuntime into the failure passed to finish.
            val recovered = runCatching { app.connection.checkRuntime(expectedHandle) }
            main.post {
                recovered.fold(onSuccess = { check ->
                    // The connection may have changed while the check ran on the worker.
                    if (app.connection.handle != check.handle) {
                        finish(IllegalStateException("Server connection changed during recovery"))
                        return@fold
                    }
                    if (!check.replaced) {
                        // An unreplaced check needs no cookie changes and succeeds.
                        finish(null)
                        return@fold
                    }
                    val connection = app.connection
                    val cookieManager = CookieManager.getInstance()
                    cookieManager.setCookie(
                        connection.origin,
                        "${check.expiredCookie}=; Max-Age=0; Path=/; HttpOnly; SameSite=Strict",
                    ) {
                        // The handle is checked again after each asynchronous cookie step, because
                        // the connection may have changed between them.
                        if (connection.handle != check.handle) {
                            finish(IllegalStateException("Server connection changed during recovery"))
                            return@setCookie
                        }
                        // The bridge cookie is set only after the old cookie was expired; if it is
                        // refused or the handle moved, callers get an error.
                        cookieManager.setCookie(
                            connection.origin,
                            "${connection.bridgeCookieName}=${connection.bridgeToken}; Path=/; HttpOnly; SameSite=Strict",
                        ) { accepted ->
                            finish(
                                if (accepted && connection.handle == check.handle) null
                                else IllegalStateException("Unable to restore the private server connection"),
                            )
                        }
                    }
                }, onFailure = ::finish)
            }
        }
    }
}
