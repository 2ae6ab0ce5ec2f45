/*
 * Checks the app's support code under Robolectric, with StandIns.install run before each test:
 * encrypted storage on disk, the recents list for picked documents, how playback failures start
 * recovery, retry timing for connection requests, the clear area left by display cutouts, and
 * matching receiver tracks to the server's inventory. Most tests work on the running application.
 * The storage tests read results back through fresh instances, so they come from disk rather than
 * from the object that wrote them. The private fields engine and broker are reached by reflection
 * so a test can drive the player directly and point Connectivity at a local address.
 */
package site.renroren.android

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import site.renroren.stubs.StandIns
import site.renroren.stubs.User.await

/** The app's support classes, as their jobs use them. */
@RunWith(RobolectricTestRunner::class)
class SupportTest {
    /**
     * A getter, so each access returns the application Robolectric made for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as RenroRenApplication

    @Before
    fun start() = StandIns.install()

    @Test
    fun profileStoreIsReadByANewInstanceAndIsNotPlainTextOnDisk() {
        val profile = JSONObject().put("active", "srv-1").put("profiles", JSONObject().put("srv-1", JSONObject().put("secret_key_hex", "a1b2c3d4e5f6")))
        EncryptedDeviceStore(app, "server-profile.aes").save(profile)
        val file = File(app.noBackupFilesDir, "server-profile.aes")
        // ISO-8859-1 maps each byte to one char, so contains() searches the raw file bytes without
        // any decoding step failing.
        val raw = file.readBytes().toString(Charsets.ISO_8859_1)
        assertFalse(raw.contains("secret_key_hex") || raw.contains("a1b2c3d4e5f6") || raw.contains("srv-1"))
        // A second instance is used so the result comes from the file, not from the instance that
        // saved it.
        assertEquals(profile.toString(), EncryptedDeviceStore(app, "server-profile.aes").load().toString())
        // Another file's contents do not open under this name, and a changed byte does not open.
        file.copyTo(File(app.noBackupFilesDir, "connection-request.aes"))
        // Load must throw here rather than return null or another profile; runCatching turns the
        // throw into a failure.
        assertTrue(runCatching { EncryptedDeviceStore(app, "connection-request.aes").load() }.isFailure)
        // Adds one to the last byte; toByte wraps 127 to -128, so that byte always changes.
        file.writeBytes(file.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertTrue(runCatching { EncryptedDeviceStore(app, "server-profile.aes").load() }.isFailure)
        EncryptedDeviceStore(app, "server-profile.aes").delete()
        // Once the file is deleted, load returns null instead of throwing, so a missing file is
        // told apart from a damaged one.
        assertNull(EncryptedDeviceStore(app, "server-profile.aes").load())
    }

    @Test
    fun documentsResumeHalfwayAndStartOverWhenFinished() {
        val uri = Uri.parse("content://media.example/document/7")
        val first = PlaybackSource.Document("document:a", uri, "Trip", "video/mp4")
        app.documentRecents.checkpoint(first, 61_000, 120_000, completed = false)
        val other = PlaybackSource.Document("document:b", Uri.parse("content://media.example/document/8"), "Song", "audio/mpeg")
        app.documentRecents.checkpoint(other, 119_000, 120_000, completed = false)
        DocumentRecents(app).list().let { recents ->
            assertEquals(listOf("document:b", "document:a"), recents.map { it.id })
            // The near-end position 119 000 of 120 000 ms comes back as 0 although completed is
            // false, while 61 000 is kept.
            assertEquals(0L, recents[0].resumePositionMs)
            assertEquals(61_000L, recents[1].resumePositionMs)
            assertEquals("video/mp4", recents[1].mimeType)
        }
        // Picked again: a new id for the same file replaces its entry; played to the end it starts over.
        app.documentRecents.checkpoint(first.copy(id = "document:c"), 30_000, 120_000, completed = true)
        DocumentRecents(app).list().let { recents ->
            assertEquals(listOf("document:c", "document:b"), recents.map { it.id })
            // completed = true yields 0 even from 30 000 ms, a quarter of the way in.
            assertEquals(0L, recents[0].resumePositionMs)
        }
        app.documentRecents.remove("document:b")
        assertEquals(listOf("document:c"), DocumentRecents(app).list().map { it.id })
        assertEquals(0L, DocumentResume.position(0, 120_000, false))
        // A negative duration, here Long.MIN_VALUE + 1, leaves the 5 000 ms position unchanged.
        assertEquals(5_000L, DocumentResume.position(5_000, -9_223_372_036_854_775_807L, false))
    }

    @Test
    fun aServerConnectionFailureStartsRecoveryAndOtherFailuresDoNot() {
        val service = Robolectric.setupService(PlaybackService::class.java)
        // engine is private; reflection gives the test the ExoPlayer the service itself plays
        // with.
        val player = PlaybackService::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(service) as ExoPlayer
        player.setMediaItem(MediaItem.Builder().setMediaId("session-1").setUri("http://127.0.0.1:9/stream/hls/session-1/index.m3u8").build())
        // Runs the queued main-looper work so the service sees the new item before activeSource is
        // read.
        ShadowLooper.idleMainLooper()
        assertEquals(PlaybackSource.Server("session-1"), service.activeSource)
        val listener = PlaybackPlayerListener(player) { service }
        fun failure(cause: IOException, code: Int) = ExoPlaybackException.createForSource(cause, code)
        val spec = DataSpec(Uri.parse("http://127.0.0.1:9/stream/hls/session-1/index.m3u8"))
        // An HTTP 404 is recorded as the last failure but does not put the session into recovery.
        listener.onPlayerError(failure(HttpDataSource.InvalidResponseCodeException(404, null, null, emptyMap(), spec, ByteArray(0)), PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        assertFalse(PlaybackService.recovering("session-1"))
        assertEquals(404, PlaybackService.lastFailure?.httpStatus)
        // A refused connection with ERROR_CODE_IO_NETWORK_CONNECTION_FAILED is the failure that
        // puts session-1 into recovery.
        listener.onPlayerError(
            failure(
                HttpDataSource.HttpDataSourceException(ConnectException("refused"), spec, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, HttpDataSource.HttpDataSourceException.TYPE_OPEN),
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            ),
        )
        assertTrue(PlaybackService.recovering("session-1"))
        // Recovery runs from the main looper; idling it lets the first attempt happen.
        ShadowLooper.idleMainLooper()
        // The queued recovery took its first attempt at restoring the transport.
        assertEquals(1, service.recovery.attempts)
        // A new server item starts with a fresh recovery.
        player.setMediaItem(MediaItem.Builder().setMediaId("session-2").setUri("http://127.0.0.1:9/stream/hls/session-2/index.m3u8").build())
        ShadowLooper.idleMainLooper()
        assertEquals("session-2", service.recovery.sessionId)
        assertEquals(0, service.recovery.attempts)
        // Switching to session-2 also clears lastFailure, so the earlier refusal is not reported
        // against the new item.
        assertNull(PlaybackService.lastFailure)
    }

    @Test
    fun requestsRetryWithBackoffWhenOfflineAndWhenTheServerClosesTheirSocket() {
        // broker is private; setting it per instance points each Connectivity at a local address.
        val broker = Connectivity::class.java.getDeclaredField("broker").apply { isAccessible = true }
        val retrying = app.getString(R.string.connection_retrying)
        // The argument is in seconds since the epoch: now minus 86 401 s, one day and one second.
        val request = ConnectionRequest.create(System.currentTimeMillis() / 1_000L - 86_401)
        EncryptedDeviceStore(app, "connection-request.aes").save(
            JSONObject().put("code", request.code).put("request_id", request.requestId).put("secret", request.secret)
                .put("expires_at", request.expiresAt).put("saved", true),
        )
        // A saved request past its expiry meets a closed port on this machine, as a device that is offline does.
        val offline = Connectivity(app)
        // ServerSocket(0) takes a free port and use closes it at once, so the broker address
        // refuses connections.
        broker.set(offline, "https://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        var changes = 0
        // changes counts every callback from foreground, so later asserts can tell whether another
        // attempt ran.
        offline.foreground { changes++ }
        await("retrying") { offline.message == retrying }
        val seen = changes
        // The first retry waits a second, so half a second brings no new attempt.
        repeat(10) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(50) }
        assertEquals(seen, changes)
        offline.background()
        // With the saved request gone, the second case starts its own request through
        // requestAccess.
        EncryptedDeviceStore(app, "connection-request.aes").delete()
        // A new request whose events socket the server closes retries as well.
        val server = MockWebServer().apply {
            enqueue(MockResponse().setHeader("Sec-WebSocket-Protocol", "pb-connectivity-v1").withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.close(1001, "going away") }
            }))
            start()
        }
        val closing = Connectivity(app)
        // Plain http here, against MockWebServer's port, where the first case used https against a
        // closed port.
        broker.set(closing, "http://127.0.0.1:${server.port}")
        closing.foreground {}
        closing.requestAccess()
        await("retrying after the close") { closing.message == retrying }
        closing.background()
        server.shutdown()
    }

    @Test
    fun cutoutClearKeepsTheLargestClearRectangle() {
        // PictureRect takes left, top, width and height; with no cutouts, the whole 1000 × 500
        // view comes back.
        assertEquals(PictureRect(0.0, 0.0, 1000.0, 500.0), PictureRect.cutoutClear(1000, 500, emptyList()))
        // A top notch: the band below it beats the sides.
        assertEquals(PictureRect(0.0, 50.0, 1000.0, 450.0), PictureRect.cutoutClear(1000, 500, listOf(PictureRect(400.0, 0.0, 200.0, 50.0))))
        // A side cutout in landscape, and one partly outside the view.
        assertEquals(PictureRect(60.0, 0.0, 940.0, 500.0), PictureRect.cutoutClear(1000, 500, listOf(PictureRect(-10.0, 200.0, 70.0, 100.0))))
        // A notch and a corner cutout: beside the corner (970 x 460) beats the middle band (1000 x 400).
        assertEquals(
            PictureRect(30.0, 40.0, 970.0, 460.0),
            PictureRect.cutoutClear(1000, 500, listOf(PictureRect(450.0, 0.0, 100.0, 40.0), PictureRect(0.0, 440.0, 30.0, 60.0))),
        )
    }

    @Test
    fun trackInventoryMatchesReceiverTracksAndReportsTheSelection() {
        val inventory = JSONObject().put(
            "tracks",
            org.json.JSONArray()
                .put(JSONObject().put("id", "audio:1").put("type", "audio").put("index", 1).put("label", "English").put("language", "en").put("playlist", "/stream/hls/s1/audio_1.m3u8").put("publishedNames", org.json.JSONArray().put("English")))
                .put(JSONObject().put("id", "audio:2").put("type", "audio").put("index", 2).put("label", "French").put("playlists", org.json.JSONArray().put("audio_2.m3u8")))
                .put(JSONObject().put("id", "external:5").put("type", "subtitle").put("index", 5).put("label", "English").put("forced", true).put("url", "http://127.0.0.1:9/stream/subtitles/s1?cast_grant=g&subtitleStreamIndex=5&full=1"))
                .put(JSONObject().put("id", "video:0").put("type", "video").put("index", 0))
                .put(JSONObject().put("type", "audio").put("index", 3)),
        )
        // video:0 and the entry without an id are left out, and the audio and subtitle tracks keep
        // their input order.
        val tracks = NativeTrackInventory.parse(inventory)
        assertEquals(listOf("audio:1", "audio:2", "external:5"), tracks.map { it.id })
        // Only the entry with a url gets one; audio:1 has a playlist, but its url stays blank.
        assertTrue(tracks[2].forced && tracks[2].url.isNotBlank() && tracks[0].url.isBlank())
        assertEquals(listOf("English"), tracks[0].publishedNames)
        assertTrue(NativeTrackInventory.parse(null).isEmpty())
        val byPath = NativeTrackInventory.byPath(tracks)
        // Receiver content ids: a full URL, and a relative playlist name matched by file name.
        assertEquals("/stream/hls/s1/audio_1.m3u8", NativeTrackInventory.path("http://127.0.0.1:9/stream/hls/s1/./x/../audio_1.m3u8?t=1#a"))
        assertEquals("audio:1", byPath[NativeTrackInventory.path("http://127.0.0.1:9/stream/hls/s1/audio_1.m3u8?t=1")]?.id)
        // audio:2 lists only a relative playlists entry, so it is found by the file name
        // audio_2.m3u8.
        assertEquals("audio:2", byPath[NativeTrackInventory.path("http://127.0.0.1:9/stream/hls/s1/audio_2.m3u8").substringAfterLast('/')]?.id)
        // A subtitle is keyed by its url's path; the cast_grant query plays no part.
        assertEquals("external:5", byPath["/stream/subtitles/s1"]?.id)
        // Each track is paired with whether the receiver has it selected; only audio:2 is.
        val selection = NativeTrackInventory.selection(listOf(tracks[0] to false, tracks[1] to true, tracks[2] to false))
        assertEquals(2, selection.getInt("audioStreamIndex"))
        // With no subtitle selected, the key is still present, holding JSON null rather than being
        // absent.
        assertTrue(selection.has("subtitleStreamIndex") && selection.isNull("subtitleStreamIndex"))
    }
}
