/*
 * Drives one device enrollment request from creation to completion. It keeps at most one pending
 * request, encrypted on disk, and listens to a broker WebSocket for waiting, approved, completed
 * and cancelled events. When approval arrives it enrolls app.connection from a verified
 * descriptor. The public calls (foreground, requestAccess, retry, cancel, background) update state
 * and then call resume(), which picks the next step from the request's flags. Socket, HTTP and
 * io-thread results are posted to the main looper and are used only if their socket or call is
 * still the current one. Errors either stop the request with a stored message or schedule a
 * backoff retry that re-enters resume().
 */
package site.renroren.android

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import site.renroren.android.transport.NativeTransport

/**
 * Holds the pending request, mirrored on disk by persist(), plus the live socket, HTTP call and
 * retry timer that serve it. Each of those three is null when idle, and resume() and
 * cancelRemote() check them so they never start a second piece of work.
 */
class Connectivity(private val app: RenroRenApplication) {
    private val store = EncryptedDeviceStore(app, "connection-request.aes")
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single background thread, so connection setup and code inspection run one at a time and
     * off the main thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Redirects are not followed, so a 3xx from the broker comes back as a status code instead of
     * being followed to another location.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    private var broker = "https://dashboard.example"
    private var socket: WebSocket? = null
    private var operation: Call? = null
    /**
     * When non-null, a backoff or acknowledgement timer is posted on main, and resume() does
     * nothing until that timer fires or is removed.
     */
    private var retry: Runnable? = null
    /**
     * Counts transient failures in a row and sets the backoff exponent in failed(). It is reset by
     * a valid waiting event and by retry().
     */
    private var attempts = 0
    private var foreground = false
    private var observer: (() -> Unit)? = null
    /**
     * Once set, nothing in this class clears it. It blocks requestAccess, retry and resume for the
     * life of this object.
     */
    private var storageFailure = false
    /**
     * While true, a saved request first checks over HTTP that the broker still has it before a
     * socket is opened. A 200 sets it false. background() and an acknowledgement timeout set it
     * back to true.
     */
    private var checkAcknowledgement = true

    var pending: ConnectionRequest? = null
        private set
    var message: String? = null
        private set
    var enrolling = false
        private set
    var registered = false
        private set

    init {
        try {
            // If loading or decoding fails, including a failed require in decode, pending stays
            // null and the storage error is shown instead.
            pending = store.load()?.let(::decode)
        } catch (_: Exception) {
            storageFailure = true
            message = app.getString(R.string.connection_storage_error)
        }
    }

    /**
     * Calls the observer at once so the UI shows the current state before any network work starts.
     */
    fun foreground(observer: () -> Unit) {
        this.observer = observer
        foreground = true
        observer()
        resume()
    }

    /**
     * Tears down the same things as disconnect(), and also drops the observer and stops future
     * retries. It leaves pending in place, so the request carries on at the next foreground call.
     */
    fun background() {
        foreground = false
        observer = null
        retry?.let(main::removeCallbacks)
        retry = null
        socket?.cancel()
        socket = null
        registered = false
        operation?.cancel()
        operation = null
        checkAcknowledgement = true
    }

    private fun changed() {
        observer?.invoke()
    }

    private fun persist(value: ConnectionRequest?) {
        // The store is written before pending is assigned. If save or delete throws, pending keeps
        // its old value and the caller's catch handles the error.
        if (value == null) store.delete() else store.save(encode(value))
        pending = value
    }

    /**
     * An unexpired or saved request is reused rather than replaced. Only an expired, unsaved
     * request leads to a fresh ConnectionRequest.create(now()).
     */
    fun requestAccess() {
        if (storageFailure || enrolling) {
            changed()
            return
        }
        pending?.let {
            if (it.expiresAt > now() || it.saved) {
                message = null
                changed()
                resume()
                return
            }
        }
        // Disconnecting first means callbacks still queued for the old socket or call fail their
        // identity checks and are dropped.
        disconnect()
        try {
            persist(ConnectionRequest.create(now()))
        } catch (_: Throwable) {
            failStorage()
            return
        }
        message = null
        changed()
        resume()
    }

    fun retry() {
        if (storageFailure || enrolling) return
        pending?.let {
            try {
                // Clearing the stored failure lets resume() pass its failure guard again.
                persist(it.copy(failure = null))
            } catch (_: Throwable) {
                failStorage()
                return
            }
        }
        // With attempts at 0, the next backoff starts again from 1 s.
        attempts = 0
        message = null
        resume()
    }

    fun cancel() {
        val value = pending ?: return
        // Requests already marked saved, or in the middle of enrolling, cannot be cancelled.
        if (enrolling || value.saved) return
        try {
            // The cancelling flag is stored before any network call, so the cancellation is taken
            // up again after a restart.
            persist(value.copy(cancelling = true, failure = null))
        } catch (_: Throwable) {
            failStorage()
            return
        }
        disconnect()
        changed()
        resume()
    }

    private fun disconnect() {
        retry?.let(main::removeCallbacks)
        retry = null
        socket?.cancel()
        socket = null
        registered = false
        operation?.cancel()
        operation = null
    }

    /**
     * Checks run in a fixed order. For example, a request with a descriptor that is not saved goes
     * to enroll(). A saved request with a nonzero handle, no socket and checkAcknowledgement set
     * goes to recoverAcknowledgement(). Otherwise the event socket is opened.
     */
    private fun resume() {
        val value = pending ?: return
        // Nothing runs in the background, while a timer is armed, or after stop() has stored a
        // failure.
        if (!foreground || storageFailure || enrolling || retry != null || value.failure != null) return
        if (value.cancelling) {
            cancelRemote(value)
            return
        }
        if (value.expiresAt <= now() && !value.saved) {
            stop(app.getString(R.string.connection_expired))
            return
        }
        // A saved request is enrolled again when app.connection.handle is 0L.
        if (value.descriptor != null && (!value.saved || app.connection.handle == 0L)) {
            enroll(value)
            return
        }
        // When a socket already exists, nothing more happens here; its events drive the next
        // steps.
        if (socket == null) {
            if (value.saved && checkAcknowledgement) {
                recoverAcknowledgement(value)
                return
            }
            // The poll credentials travel as a second WebSocket subprotocol entry.
            val token = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(
                    JSONObject()
                        .put("client", "native")
                        .put("request_id", value.requestId)
                        .put("poll_token", value.secret)
                        .put("expires_at", value.expiresAt)
                        .toString()
                        .toByteArray(),
                )
            val url = broker.replaceFirst("https:", "wss:").replaceFirst("http:", "ws:") +
                "/api/tv-approvals/${value.code}/events"
            socket = http.newWebSocket(
                Request.Builder()
                    .url(url)
                    .header("Sec-WebSocket-Protocol", "pb-connectivity-v1, auth.$token")
                    .build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        dispatch(webSocket) {
                            if (response.header("Sec-WebSocket-Protocol") != "pb-connectivity-v1") {
                                stop(app.getString(R.string.connection_invalid_response))
                            }
                        }
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        dispatch(webSocket) {
                            try {
                                // Messages longer than 20,480 characters are rejected before
                                // parsing. Any failed require lands in the catch below.
                                require(text.length <= 20_480)
                                val event = JSONObject(text)
                                when (event.getString("type")) {
                                    "waiting" -> {
                                        // The event must repeat this request's code and id. The
                                        // server may only shorten the expiry. With a stored expiry
                                        // of 1000 and now at 800, an event saying 900 is stored,
                                        // while one saying 1100 is rejected.
                                        require(
                                            event.getString("code") == value.code &&
                                                event.getString("request_id") == value.requestId,
                                        )
                                        val expires = event.getLong("expires_at")
                                        require(expires > now() && expires <= pending!!.expiresAt)
                                        persist(pending!!.copy(expiresAt = expires))
                                        attempts = 0
                                        registered = true
                                        message = null
                                        changed()
                                    }

                                    "approved" -> {
                                        // A saved request has already enrolled, so a repeated
                                        // approval only needs the completion acknowledgement.
                                        if (pending?.saved == true) {
                                            acknowledge(webSocket)
                                            return@dispatch
                                        }
                                        val descriptor = event.getString("descriptor")
                                        val decoded = verifiedDescriptor(descriptor)
                                        // Takes the earlier of the event expiry and the descriptor
                                        // expiry. The descriptor is stored before enrolling so a
                                        // restart can finish enrollment from disk.
                                        val expires = minOf(
                                            event.getLong("expires_at"),
                                            decoded.getLong("expires_at"),
                                        )
                                        require(expires > now())
                                        persist(
                                            pending!!.copy(
                                                expiresAt = expires,
                                                descriptor = descriptor,
                                                serverId = decoded.getString("server_id"),
                                            ),
                                        )
                                        enroll(pending!!)
                                    }

                                    "completed" -> {
                                        // Completion is accepted only after enrollment has been
                                        // saved. It then deletes the stored request and closes the
                                        // socket.
                                        require(pending?.saved == true)
                                        persist(null)
                                        disconnect()
                                        message = null
                                        changed()
                                    }

                                    "cancelled" -> {
                                        // A cancellation is accepted only if this device asked for
                                        // it.
                                        require(pending?.cancelling == true)
                                        persist(null)
                                        disconnect()
                                        changed()
                                    }

                                    else -> stop(app.getString(R.string.connection_invalid_response))
                                }
                            } catch (_: Exception) {
                                // Reached on bad JSON, a missing key, a failed require, or a
                                // storage error from persist. In each case the request stops with
                                // an invalid-response message.
                                stop(app.getString(R.string.connection_invalid_response))
                            }
                        }
                    }

                    override fun onFailure(webSocket: WebSocket, failure: Throwable, response: Response?) {
                        dispatch(webSocket) {
                            socket = null
                            registered = false
                            val status = response?.code
                            // A saved request the broker reports as 404 or 410 is treated as
                            // finished and deleted with no error shown.
                            if ((status == 404 || status == 410) && pending?.saved == true) {
                                try {
                                    persist(null)
                                    message = null
                                    changed()
                                } catch (_: Exception) {
                                    failStorage()
                                }
                                return@dispatch
                            }
                            // An HTTP response is wrapped with its status and Retry-After delay,
                            // while transport errors pass through unchanged.
                            failed(
                                if (response != null) {
                                    ConnectionHTTPFailure(response.code, retryAfter(response))
                                } else {
                                    failure
                                },
                            )
                        }
                    }

                    // A close from the server is answered, so onClosed runs and the request retries.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(1000, null)
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        dispatch(webSocket) {
                            socket = null
                            registered = false
                            // A normal close is wrapped as an IOException, so failed() treats it
                            // as transient and schedules a retry.
                            failed(IOException("Connection listener closed ($code)"))
                        }
                    }
                },
            )
        }
    }

    // Runs the action on the main thread only while the socket is still the current one.
    private fun dispatch(owner: WebSocket, action: () -> Unit) {
        main.post {
            // Events from a socket that was replaced or cancelled, or from one that has already
            // failed, are dropped here.
            if (socket === owner) action()
        }
    }

    /**
     * Sends the completion message and arms a 5 s timer in the retry slot, which also holds off
     * resume(). A completed event calls disconnect(), which removes the timer. If the timer fires
     * first, it drops the socket and records an IOException. The next resume() then rechecks the
     * request over HTTP.
     */
    private fun acknowledge(owner: WebSocket) {
        owner.send("""{"type":"complete"}""")
        retry?.let(main::removeCallbacks)
        val expired = Runnable {
            retry = null
            if (socket === owner) {
                socket = null
                checkAcknowledgement = true
                owner.cancel()
                failed(IOException("Connection acknowledgement interrupted"))
            }
        }
        retry = expired
        main.postDelayed(expired, 5_000L)
    }

    private fun enroll(value: ConnectionRequest) {
        // The enrolling flag keeps a second approval or resume from starting a parallel connect.
        if (enrolling || value.descriptor == null) return
        enrolling = true
        message = app.getString(R.string.connection_connecting)
        changed()
        io.execute {
            val created = runCatching {
                // A saved request passes null instead of checking its stored descriptor again.
                val descriptor = if (value.saved) null else verifiedDescriptor(value.descriptor!!)
                if (app.connection.handle != 0L) app.connection.close()
                app.connection.connect(descriptor, value.serverId)
            }
            main.post {
                enrolling = false
                // enrolling is always reset, but the result is thrown away if the pending request
                // was replaced or cleared meanwhile.
                if (pending?.requestId != value.requestId) return@post
                created.onSuccess {
                    try {
                        // On success the request is marked saved. It is then acknowledged on the
                        // live socket, or resume() opens a connection, checking over HTTP first
                        // when checkAcknowledgement is set.
                        persist(pending!!.copy(saved = true))
                        message = null
                        changed()
                        val owner = socket
                        if (owner != null) acknowledge(owner) else resume()
                    } catch (_: Exception) {
                        failStorage()
                    }
                }.onFailure(::failed)
            }
        }
    }

    /**
     * Sends an authorized DELETE for the request. The guard skips it while a timer or another call
     * is pending, so only one runs at a time.
     */
    private fun cancelRemote(value: ConnectionRequest) {
        if (retry != null || operation != null) return
        val request = Request.Builder()
            .url("$broker/api/tv-approvals/${value.code}")
            .delete()
            .header("Authorization", "Bearer ${value.secret}")
            .build()
        val call = http.newCall(request)
        operation = call
        call.enqueue(
            object : Callback {
                override fun onFailure(call: Call, failure: IOException) {
                    main.post {
                        if (operation === call) {
                            operation = null
                            failed(failure)
                        }
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        // The status and Retry-After are read on the OkHttp thread before use()
                        // closes the response. Only plain values reach the main thread.
                        val status = it.code
                        val delay = retryAfter(it)
                        main.post {
                            if (operation !== call || pending?.requestId != value.requestId) return@post
                            operation = null
                            // A 200, 404 or 410 all mean the broker no longer holds the request,
                            // so it is deleted locally.
                            if (status in listOf(200, 404, 410)) {
                                try {
                                    persist(null)
                                    message = null
                                    changed()
                                } catch (_: Exception) {
                                    failStorage()
                                }
                            } else {
                                failed(ConnectionHTTPFailure(status, delay))
                            }
                        }
                    }
                }
            },
        )
    }

    /**
     * Asks whether the broker still has the saved request. A 200 opens the event socket to finish
     * the acknowledgement. A 404 or 410 means it is gone, so the local copy is deleted.
     */
    private fun recoverAcknowledgement(value: ConnectionRequest) {
        if (operation != null) return
        val request = Request.Builder()
            .url("$broker/api/tv-approvals/${value.code}")
            .header("Authorization", "Bearer ${value.secret}")
            .build()
        val call = http.newCall(request)
        operation = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, failure: IOException) {
                main.post {
                    if (operation === call) {
                        operation = null
                        failed(failure)
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val status = it.code
                    val delay = retryAfter(it)
                    main.post {
                        if (operation !== call || pending?.requestId != value.requestId) return@post
                        operation = null
                        try {
                            when (status) {
                                200 -> {
                                    checkAcknowledgement = false
                                    resume()
                                }

                                404, 410 -> {
                                    persist(null)
                                    message = null
                                    changed()
                                }

                                else -> failed(ConnectionHTTPFailure(status, delay))
                            }
                        } catch (_: Exception) {
                            failStorage()
                        }
                    }
                }
            }
        })
    }

    /**
     * HTTP failures with a status that retryableStatus rejects stop the request, and 410 shows the
     * expired message. Any other error that is not an IOException also stops it. The remaining
     * errors schedule a retry.
     */
    private fun failed(failure: Throwable) {
        val value = pending ?: return
        if (
            failure is ConnectionHTTPFailure &&
            !ConnectionRequest.retryableStatus(failure.status)
        ) {
            stop(if (failure.status == 410) app.getString(R.string.connection_expired) else failure.message.orEmpty())
            return
        }
        if (failure !is IOException) {
            stop(app.getString(R.string.connection_failed, "ANDROID_ENROLLMENT"))
            return
        }
        message = app.getString(R.string.connection_retrying)
        changed()
        // In the background only the message changes. The next foreground call restarts through
        // resume().
        if (!foreground) return
        // attempts is read, then incremented. Attempt 0 waits 1,000 ms, 1 waits 2,000 ms, and 5 or
        // more wait 32,000 ms. A Retry-After of 10 s on attempt 0 raises the wait to 10,000 ms.
        val backoff = 1_000L shl minOf(attempts++, 5)
        val delay = maxOf(backoff, (failure as? ConnectionHTTPFailure)?.retryAfterMillis ?: 0L)
        retry?.let(main::removeCallbacks)
        val scheduled = Runnable {
            retry = null
            resume()
        }
        retry = scheduled
        // The delay never passes the expiry of a request that can still expire. expiresAt is in
        // seconds, so 30 s left caps it at 30,000 ms, and a past expiry gives 0. Saved and
        // cancelling requests never expire in resume(), so their backoff is not capped.
        val cap = if (value.saved || value.cancelling) delay else maxOf(0L, (value.expiresAt - now()) * 1000L)
        main.postDelayed(scheduled, minOf(delay, cap))
    }

    /**
     * The failure text is stored with the request, so resume() stays idle, even after a restart,
     * until retry() clears it. If that write fails, the storage error is shown instead.
     */
    private fun stop(error: String) {
        disconnect()
        try {
            pending?.let { persist(it.copy(failure = error)) }
            message = error
        } catch (_: Exception) {
            storageFailure = true
            message = app.getString(R.string.connection_storage_error)
        }
        changed()
    }

    /**
     * Sets the flag that blocks requestAccess, retry and resume, so no later write is attempted.
     */
    private fun failStorage() {
        storageFailure = true
        disconnect()
        message = app.getString(R.string.connection_storage_error)
        changed()
    }

    /**
     * The callback runs on the main thread in every case. Invalid codes fail at once, without a
     * network call.
     */
    fun inspectCode(raw: String, callback: (Result<JSONObject>) -> Unit) {
        val code = ConnectionRequest.normalizeCode(raw)
        if (code == null) {
            callback(Result.failure(IllegalArgumentException(app.getString(R.string.connection_invalid_code))))
            return
        }
        io.execute {
            val result = runCatching {
                // Only a 2xx response is accepted. Any other status is thrown as
                // ConnectionHTTPFailure with that code.
                http.newCall(Request.Builder().url("$broker/api/connection-codes/$code").build()).execute().use {
                    if (!it.isSuccessful) throw ConnectionHTTPFailure(it.code)
                    val body = it.body?.source() ?: error("Missing connection response")
                    // Buffer one byte past the limit so oversized responses are rejected.
                    body.request(24_577)
                    // If 30,000 bytes are available, 24,577 are read and the require rejects them.
                    // A body of exactly 24,576 bytes passes.
                    val bytes = body.readByteArray(minOf(body.buffer.size, 24_577L))
                    require(bytes.size <= 24_576)
                    // Adds the normalized code to the parsed object, so callers get it back with
                    // the broker's fields.
                    JSONObject(String(bytes)).put("code", code)
                }
            }
            main.post { callback(result) }
        }
    }

    internal fun useTestBroker(origin: String) {
        // Outside debug builds, check throws IllegalStateException and the broker stays unchanged.
        check(BuildConfig.DEBUG)
        broker = origin
    }

    private fun retryAfter(response: Response): Long =
        response.header("Retry-After")?.toLongOrNull()?.coerceIn(0, 86_400)?.times(1_000) ?: 0L

    /**
     * Epoch seconds, the same unit as expiresAt and the broker's expires_at fields.
     */
    private fun now(): Long = System.currentTimeMillis() / 1_000L

    /**
     * org.json drops keys whose value is null, and decode reads missing keys back as blank, which
     * becomes null.
     */
    private fun encode(value: ConnectionRequest) =
        JSONObject()
            .put("code", value.code)
            .put("request_id", value.requestId)
            .put("secret", value.secret)
            .put("expires_at", value.expiresAt)
            .put("descriptor", value.descriptor)
            .put("saved", value.saved)
            .put("cancelling", value.cancelling)
            .put("failure", value.failure)
            .put("server_id", value.serverId)

    private fun decode(value: JSONObject): ConnectionRequest {
        val request = ConnectionRequest(
            code = value.getString("code"),
            requestId = value.getString("request_id"),
            secret = value.getString("secret"),
            expiresAt = value.getLong("expires_at"),
            descriptor = value.optString("descriptor").ifBlank { null },
            saved = value.optBoolean("saved"),
            cancelling = value.optBoolean("cancelling"),
            failure = value.optString("failure").ifBlank { null },
            serverId = value.optString("server_id").ifBlank { null },
        )
        // A stored record is used only if its code is already normalized and its id and secret are
        // 43 characters from A-Z, a-z, 0-9, underscore and dash. Otherwise require throws, and
        // init reports a storage failure.
        require(
            ConnectionRequest.normalizeCode(request.code) == request.code &&
                Regex("[A-Za-z0-9_-]{43}").matches(request.requestId) &&
                Regex("[A-Za-z0-9_-]{43}").matches(request.secret),
        )
        return request
    }

    internal fun verifiedDescriptor(encoded: String): JSONObject {
        // Limits the input to 1 through 16,384 characters before NativeTransport decodes it. The
        // result must have the kind add_device.
        require(encoded.length in 1..16_384)
        val descriptor = JSONObject(NativeTransport.decodeDescriptor(encoded))
        if (descriptor.getString("kind") != "add_device") {
            throw IllegalArgumentException(app.getString(R.string.connection_add_device_required))
        }
        return descriptor
    }
}
