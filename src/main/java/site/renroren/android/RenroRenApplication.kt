package site.renroren.android

import android.app.Application
import site.renroren.android.transport.NativeTransport

/** Holds the app-wide parts: the server connection, the default-network monitor and document recents. */
class RenroRenApplication : Application() {
    internal lateinit var connection: ProfileConnection
        private set

    lateinit var networks: DefaultNetworkMonitor
        private set

    internal lateinit var documentRecents: DocumentRecents
        private set

    override fun onCreate() {
        super.onCreate()
        // The runtime needs the application context before any start, metadata or key call.
        NativeTransport.initialize(this)
        connection = ProfileConnection(this)
        documentRecents = DocumentRecents(this)
        networks = DefaultNetworkMonitor(this).also { it.start() }
    }
}
