// Stand-in set-up (tests only) for the hosts and device parts the app needs: starts the server stand-in, makes its
// dashboard.example certificate trusted the way a device trusts a public one, and installs the device stand-ins.
package site.renroren.stubs

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import site.renroren.android.PlaybackService

object StandIns {
    private var installed = false

    /** One call before the app starts; later calls only add the codec again. */
    @Synchronized
    fun install() {
        // Robolectric resets its codec list after each test, so the decoder is added on every call.
        CodecStandIn.install()
        if (installed) return
        // -Djdk.net.hosts.file=stubs/hosts (surefire's argLine) names this machine dashboard.example.
        check(InetAddress.getByName("dashboard.example").isLoopbackAddress) { "dashboard.example must resolve to loopback (stubs/hosts)" }
        val store = File(System.getProperty("user.dir"), "target/standins/dashboard-trust.p12")
        store.parentFile.mkdirs()
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("dashboard.example", ServerStandIn.certificate.certificate)
            store.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        // Read again whenever a TrustManagerFactory initialises, so the app's OkHttp trusts the broker.
        System.setProperty("javax.net.ssl.trustStore", store.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        ServerStandIn.start()
        AndroidKeyStoreStandIn.install()
        DocumentsStandIn.install()
        installed = true
    }

    /**
     * Creates PlaybackService and hands its binder to the app's controllers, as Android binds a
     * MediaSessionService; Robolectric needs it handed over. The caller destroys it after the run.
     */
    fun playbackService(): ServiceController<PlaybackService> = Robolectric.buildService(PlaybackService::class.java).create().also {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            it.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
    }

    private const val PASSWORD = "standins"
}
