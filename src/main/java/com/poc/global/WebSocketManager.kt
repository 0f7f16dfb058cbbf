/*
 * Keeps one app-wide WebSocket link to a push-to-talk relay server: it connects, logs in,
 * reconnects with backoff, and routes JSON control messages and binary audio frames to registered
 * listeners. Text frames are parsed on OkHttp's reader thread and dispatched by their "type" to
 * handlers that update shared state (user, channel, permission, active speaker, online users) and
 * post listener callbacks to the main looper. A local talk request goes from sendSpeakingStatus to
 * executePttSignal and then to a queue drained by a single worker thread; outgoing audio is sent
 * only after that worker has handed the start signal to the socket. Main-looper runnables debounce
 * disconnects, delay offline notifications, clear a remote speaker only after playback drains or
 * after 5 s without audio, and drive reconnects, which disconnect() suspends until connect() is
 * called again.
 */
package com.poc.global

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * Only getInstance creates this, and it passes the application context, so the singleton holds no
 * shorter-lived context.
 */
class WebSocketManager private constructor(private val context: Context) {

    // --- Interfaces ---
    interface PttStateListener {
        /**
         * Reports both local transmit changes, named with currentUserName, and remote speakers;
         * resets report "-" as the name. Every call in this class is posted to the main looper.
         */
        fun onUserSpeaking(username: String, isSpeaking: Boolean)
        fun onTxInterrupted(message: String)
    }
    interface LoginResponseListener {
        fun onLoginSuccess()
        fun onLoginFailure(message: String)
    }
    interface AudioPlayerProxy {
        fun setRemoteSpeaking(isSpeaking: Boolean)
        /**
         * Polled by idleCheckRunnable together with getQueueSize; the remote speaker is cleared
         * only when both report idle.
         */
        fun isAudioPlayingHardware(): Boolean
        fun refreshSpeakerGain(); fun start(); fun stop(); fun stopAudioHardware(); fun getQueueSize(): Int
    }
    interface UserPresenceListener { fun onUserListUpdated(users: List<UserModel>) }
    data class UserModel(val userid: String, val username: String)
    interface OnMessageListener { fun onMessage(text: String) }
    interface ChannelListener {
        fun onChannelsLoaded(channels: List<ChannelModel>)
        fun onChannelSwitched(channelId: Int, channelName: String, permission: String)
        fun onSwitchFailed(message: String)
    }
    /**
     * isTransitioning is true while a connect, login or channel switch is in progress, so the UI
     * can show an intermediate state.
     */
    interface ConnectionStatusListener { fun onConnectionStateChanged(isConnected: Boolean, isTransitioning: Boolean) }
    /**
     * Called directly from OkHttp's WebSocket callback thread, not the main looper.
     */
    interface AudioDataListener { fun onAudioDataReceived(data: ByteArray) }

    // --- Konfigurasi ---
    private val SERVER_URL = "ws://voice-relay.example:3000"
    private val TAG = "WebSocketManager"
    private val PREFS_NAME = "PTT_SETTINGS"
    private val KEY_LAST_CHANNEL = "LAST_CHANNEL_ID"
    /**
     * The worker tells the start signal from the stop signal by looking for "true" in the payload,
     * so only the start payload may contain that word.
     */
    private val PAYLOAD_PTT_START = "{\"type\":\"user_speaking\",\"payload\":{\"speaking\":true}}"
    private val PAYLOAD_PTT_STOP = "{\"type\":\"user_speaking\",\"payload\":{\"speaking\":false}}"

    // --- State Management ---
    private var webSocket: WebSocket? = null
    /**
     * Bumped by each connect() and by a login_failure; each socket listener captures its own
     * value, so callbacks from a superseded socket fail the attempt check.
     */
    @Volatile private var connectAttempt = 0
    /**
     * isConnected turns true only on login_success, while actualSocketConnected is already true
     * from onOpen. Between the two, send() works but the UI still sees the link as offline.
     */
    @Volatile var isConnected = false
    @Volatile private var actualSocketConnected = false
    @Volatile var isTransitioning = false
    /**
     * Set by disconnect() and cleared by connect(). While set, reconnectRunnable,
     * scheduleReconnect, triggerReconnect and onClosed all stop short of reconnecting.
     */
    private var isManualDisconnect = false
    var audioPlayer: AudioPlayerProxy? = null
    /**
     * Name of the remote speaker, or null when the channel is idle. It drives the busy check in
     * executePttSignal, the audio watchdog and the idle check.
     */
    @Volatile var lastActiveSpeaker: String? = null
    @Volatile var isUserCurrentlySpeaking = false

    /**
     * Sent as last_channel in the login payload, so the server can put the user back in the
     * channel persisted by saveLastChannel.
     */
    private var lastSelectedChannelId: Int? = null
    var currentUserName: String = "-"
    var currentChannel: String = "-"
    var currentChannelId: String = "0"
    var currentPermission: String = "FULL DUPLEX"

    /**
     * Unlike lastActiveSpeaker, these survive speaker resets. An audio frame that arrives with no
     * known speaker is labelled with globalLastSpeaker.
     */
    var globalLastSpeaker: String = "-"
    var globalLastTime: String = "-"

    /**
     * 0.0 means nothing has been sent yet, and sendLocationUpdate then sends regardless of
     * distance.
     */
    private var lastSentLatitude = 0.0
    private var lastSentLongitude = 0.0
    private val MIN_DISTANCE_THRESHOLD_METERS = 10.0
    private var mapListener: OnMessageListener? = null

    /**
     * Exponent of the reconnect backoff. onOpen resets it to 0.
     */
    private var reconnectAttempt = 0
    /**
     * Timestamp used by triggerReconnect to ignore calls less than 1500 ms apart.
     */
    private var lastReconnectCall = 0L
    private val maxReconnectDelay = 6000L
    private val initialReconnectDelay = 1000L

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Pending delayed offline notification. notifyConnectionChanged replaces it on every call.
     */
    private var uiUpdateRunnable: Runnable? = null
    private val UI_SMOOTH_DELAY = 1500L
    /**
     * Non-null while a debounced disconnect is pending, so repeated losses schedule only one.
     */
    private var disconnectDebounceRunnable: Runnable? = null
    private val DEBOUNCE_DISCONNECT_MS = 3000L

    /**
     * Rechecks both flags when it runs, because a login or a manual disconnect may have happened
     * during the delay.
     */
    private val reconnectRunnable = Runnable { if (!isConnected && !isManualDisconnect) connect() }

    private val watchdogHandler = Handler(Looper.getMainLooper())
    private val AUDIO_WATCHDOG_TIMEOUT = 5000L

    /**
     * Holds only the delayed stop signal. The delayed start runs on mainHandler, and both handlers
     * use the main looper.
     */
    private val pttHandler = Handler(Looper.getMainLooper())
    private var stopPttRunnable: Runnable? = null
    private var startPttRunnable: Runnable? = null
    /**
     * Extra wait after playback looks idle before the speaker is cleared, so a short gap between
     * audio bursts does not end the speaker.
     */
    private val EXTRA_DRAINAGE_MS = 700L

    /**
     * Holds at most the latest start signal: executePttSignal and forceStopLocalTx clear it before
     * adding, so an unsent start is dropped rather than delivered late.
     */
    private val pttControlQueue: BlockingQueue<String> = LinkedBlockingQueue<String>()
    /**
     * A single thread keeps start and stop signals in the order they were queued.
     */
    private val pttExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "PTT-Signaling-Worker").apply { priority = Thread.MAX_PRIORITY }
    }
    /**
     * Set by the worker once socket.send accepted the start payload into OkHttp's outgoing queue.
     * sendAudioData sends nothing until then, so audio never goes ahead of the start signal.
     */
    @Volatile private var isStartSignalAcknowledged = false

    /**
     * Created on first connect. The 10 s ping interval makes OkHttp fail the socket through
     * onFailure when pongs stop arriving.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .pingInterval(10, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Iterating this list needs its lock; handlePresenceUpdate holds it while changing the list.
     */
    val onlineUsersList = Collections.synchronizedList(mutableListOf<UserModel>())
    private val loginListeners = CopyOnWriteArraySet<LoginResponseListener>()
    private val pttListeners = CopyOnWriteArraySet<PttStateListener>()
    private val channelListeners = CopyOnWriteArraySet<ChannelListener>()
    private val userPresenceListeners = CopyOnWriteArraySet<UserPresenceListener>()
    private val audioDataListeners = CopyOnWriteArraySet<AudioDataListener>()
    private val connectionListeners = CopyOnWriteArraySet<ConnectionStatusListener>()

    companion object {
        // Double-checked locking: the lock is taken only while no instance exists, and the inner
        // check stops two threads from both creating one.
        @Volatile private var instance: WebSocketManager? = null
        fun getInstance(context: Context): WebSocketManager {
            return instance ?: synchronized(this) {
                instance ?: WebSocketManager(context.applicationContext).also {
                    instance = it
                    // The worker is started and the saved channel loaded once, inside the lock,
                    // before any other thread can see the instance.
                    it.startPttWorker()
                    it.loadLastChannel()
                }
            }
        }
    }

    /**
     * Read from DeviceInfo on every access rather than cached.
     */
    private val FIXED_USER_ID: String get() = DeviceInfo.getUserId(context)

    fun setMapListener(l: OnMessageListener?) { mapListener = l }
    /**
     * The local user's own name never counts as "someone else".
     */
    fun isSomeoneElseSpeaking(): Boolean { return lastActiveSpeaker != null && lastActiveSpeaker != currentUserName }

    // --- Listener Management ---
    fun addLoginListener(l: LoginResponseListener) = loginListeners.add(l)
    fun removeLoginListener(l: LoginResponseListener) = loginListeners.remove(l)
    fun addPttListener(l: PttStateListener) = pttListeners.add(l)
    fun removePttListener(l: PttStateListener) = pttListeners.remove(l)
    fun addChannelListener(l: ChannelListener) = channelListeners.add(l)
    fun removeChannelListener(l: ChannelListener) = channelListeners.remove(l)
    fun addUserListener(l: UserPresenceListener) = userPresenceListeners.add(l)
    fun removeUserListener(l: UserPresenceListener) = userPresenceListeners.remove(l)
    /**
     * Keeps exactly one audio listener; a new one replaces the old.
     */
    fun setAudioDataListener(l: AudioDataListener) {
        audioDataListeners.clear()
        audioDataListeners.add(l)
    }
    fun addConnectionListener(l: ConnectionStatusListener) = connectionListeners.add(l)
    fun removeConnectionListener(l: ConnectionStatusListener) = connectionListeners.remove(l)

    /**
     * Works as soon as the socket opens, even before login succeeds; while offline the message is
     * dropped with a log entry and not queued.
     */
    fun send(message: String) {
        if (actualSocketConnected) webSocket?.send(message)
        else Log.w(TAG, "Socket offline, cannot send message")
    }

    private fun loadLastChannel() {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // -1 marks "nothing saved", so a channel id of -1 can never be restored.
        val savedId = prefs.getInt(KEY_LAST_CHANNEL, -1)
        if (savedId != -1) lastSelectedChannelId = savedId
    }

    private fun saveLastChannel(channelId: Int) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() writes asynchronously; the in-memory copy below is what the next login uses.
        prefs.edit().putInt(KEY_LAST_CHANNEL, channelId).apply()
        lastSelectedChannelId = channelId
    }

    /**
     * The loop runs on the executor's one thread for the life of the singleton, blocking in take()
     * until a signal is queued.
     */
    private fun startPttWorker() {
        pttExecutor.execute {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    val payload = pttControlQueue.take()
                    // If webSocket is null or the send is refused, the acknowledged flag keeps its
                    // old value and the signal is dropped.
                    if (webSocket?.send(payload) == true) {
                        isStartSignalAcknowledged = payload.contains("true")
                        // The 30 ms pause after a start delays any following stop on this thread,
                        // giving the start a head start on the wire.
                        if (isStartSignalAcknowledged) Thread.sleep(30)
                    }
                } catch (e: Exception) { Log.e(TAG, "Worker error") }
            }
        }
    }

    /**
     * Calling connect() also ends a manual disconnect, so reconnection becomes automatic again.
     */
    fun connect() {
        if (isManualDisconnect) isManualDisconnect = false
        // Guards against a second socket while one is open or still opening.
        if (actualSocketConnected || isTransitioning) return
        isTransitioning = true
        notifyConnectionChanged()

        val request = Request.Builder().url(SERVER_URL).addHeader("Connection", "Upgrade").build()
        // This value is captured by the listener below and compared in onFailure and onClosed.
        val attempt = ++connectAttempt
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Cancelling the pending disconnect debounce here keeps speaker and transmit state
                // intact across a drop shorter than 3 s.
                cancelDisconnectDebounce(); reconnectAttempt = 0; actualSocketConnected = true
                val loginJson = JSONObject().apply {
                    put("type", "login")
                    put("payload", JSONObject().apply {
                        put("userid", FIXED_USER_ID)
                        // The key is left out when no channel was ever saved.
                        lastSelectedChannelId?.let { put("last_channel", it) }
                    })
                }
                webSocket.send(loginJson.toString())
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Audio masuk diabaikan saat sedang bicara, offline, atau dalam mode TX
                if (isUserCurrentlySpeaking || !actualSocketConnected || currentPermission == "TX") return
                resetAudioWatchdog()
                val audioData = bytes.toByteArray()
                audioDataListeners.forEach { it.onAudioDataReceived(audioData) }
                // When audio arrives before any user_speaking signal, a speaker label is set on
                // the main thread so the watchdog and idle logic have someone to track.
                if (lastActiveSpeaker == null) {
                    mainHandler.post {
                        val nameToDisplay = if (globalLastSpeaker != "-") globalLastSpeaker else "Incoming..."
                        updateSpeakingState(nameToDisplay, true)
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Every text frame, pings included, is forwarded raw to the map listener before it
                // is parsed.
                mainHandler.post { mapListener?.onMessage(text) }
                try {
                    val json = JSONObject(text)
                    when (json.optString("type")) {
                        "ping" -> webSocket.send(JSONObject().put("type", "pong").toString())

                        // Server menghentikan TX lokal
                        "tx_interrupted" -> {
                            val msg = json.optJSONObject("payload")?.optString("message") ?: "Interupsi"
                            forceStopLocalTx(msg)
                        }

                        "login_success" -> handleSilentLoginSuccess(json)
                        "login_failure" -> {
                            // Bumping connectAttempt makes this socket's own onClosed fail the
                            // attempt check, so the close below does not start a reconnect;
                            // immediate loss clears state without the debounce.
                            connectAttempt++; handleConnectionLoss(immediate = true)
                            webSocket.close(1000, null)
                            val msg = json.optJSONObject("payload")?.optString("message") ?: "Login gagal"
                            mainHandler.post { loginListeners.forEach { it.onLoginFailure(msg) } }
                        }
                        "force_logout" -> disconnect()

                        "update_permission" -> handlePermissionSync(json)

                        "users_online", "user_joined", "user_left" -> handlePresenceUpdate(json)
                        "user_speaking" -> handleUserSpeakingSignal(json)
                        "allowed_channels" -> handleChannelsLoaded(json)
                        "switch_channel_success" -> handleSwitchSuccess(json)
                    }
                } catch (e: Exception) { Log.e(TAG, "JSON error") }
            }

            // Only the attempt connect() started last speaks for the connection, even before the field holds it.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (attempt == connectAttempt) handleConnectionLoss(immediate = false) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { if(!isManualDisconnect && attempt == connectAttempt) handleConnectionLoss(immediate = false) }
        })
    }

    /**
     * Only the permission changes; the unchanged channel is reported again through
     * onChannelSwitched so listeners refresh.
     */
    private fun handlePermissionSync(json: JSONObject) {
        val payload = json.optJSONObject("payload") ?: return
        // A missing permission keeps the current value.
        val newPerm = payload.optString("permission", currentPermission).uppercase()
        currentPermission = newPerm

        mainHandler.post {
            channelListeners.forEach {
                // currentChannelId always holds a number written by toString, so toInt does not
                // fail here.
                it.onChannelSwitched(currentChannelId.toInt(), currentChannel, currentPermission)
            }
        }
    }

    /**
     * Runs on the OkHttp thread. isTransitioning stays true for 1 s after login so the watchdog
     * and idle check do not reset the speaker set below.
     */
    private fun handleSilentLoginSuccess(json: JSONObject) {
        cancelDisconnectDebounce(); isTransitioning = true
        // getJSONObject throws when payload is missing; the exception is caught in onMessage and
        // isConnected stays false.
        val payload = json.getJSONObject("payload")
        currentUserName = payload.optString("username", "-")
        val serverChannelId = payload.optInt("channel_id", 0)
        currentChannel = payload.optString("channel", "Default")
        currentPermission = payload.optString("permission", "FULL DUPLEX").uppercase()
        isConnected = true
        // The channel the server chose overrides whatever was saved locally.
        saveLastChannel(serverChannelId)
        currentChannelId = serverChannelId.toString()

        mainHandler.post { channelListeners.forEach { it.onChannelSwitched(serverChannelId, currentChannel, currentPermission) } }

        requestAllowedChannels()
        webSocket?.send(JSONObject().put("type", "request_users_online").toString())
        // The location is sent 1.5 s after login, once the channel and user lists have been
        // requested.
        mainHandler.postDelayed({ triggerLocationUpdate() }, 1500)

        val activeSpeaker = payload.optJSONObject("active_speaker")
        if (activeSpeaker != null) {
            val user = activeSpeaker.optString("username", "Unknown")
            // The user is marked as listening only when the active speaker is someone else; in
            // every other case the state stays as it was.
            if (activeSpeaker.optString("userid", "") != FIXED_USER_ID) updateSpeakingState(user, true)
        } else resetToIdleState()
        notifyConnectionChanged()
        mainHandler.post { loginListeners.forEach { it.onLoginSuccess() } }
        mainHandler.postDelayed({ isTransitioning = false }, 1000)
    }

    /**
     * Every kind of loss clears the flags and the socket reference right away. Only a
     * non-immediate, non-manual loss keeps transmit and speaker state for 3 s, so a quick
     * reconnect inside that window leaves it untouched.
     */
    private fun handleConnectionLoss(immediate: Boolean) {
        actualSocketConnected = false; isConnected = false; isTransitioning = false; webSocket = null
        // Stops a pending speaker-clear from running while offline.
        mainHandler.removeCallbacks(idleCheckRunnable)
        if (!immediate && !isManualDisconnect) {
            if (disconnectDebounceRunnable == null) {
                disconnectDebounceRunnable = Runnable { performDisconnectLogic() }
                mainHandler.postDelayed(disconnectDebounceRunnable!!, DEBOUNCE_DISCONNECT_MS)
            }
            scheduleReconnect()
        } else {
            cancelDisconnectDebounce(); performDisconnectLogic()
        }
        notifyConnectionChanged()
    }

    private fun performDisconnectLogic() {
        pttControlQueue.clear(); watchdogHandler.removeCallbacks(audioWatchdogRunnable)
        forceStopLocalTx("Offline")
        forceResetSpeakingStateSilent()
    }

    private fun scheduleReconnect() {
        if (isManualDisconnect) return
        mainHandler.removeCallbacks(reconnectRunnable)
        // toLong() truncates the power before the multiply, so attempts 0–2 wait 1000 ms, 3–4 wait
        // 2000 ms, 5 waits 3000 ms, 6 waits 4000 ms, and from 7 on the wait is capped at 6000 ms.
        val delay = (initialReconnectDelay * 1.3.pow(reconnectAttempt.toDouble()).toLong()).coerceAtMost(maxReconnectDelay)
        mainHandler.postDelayed(reconnectRunnable, delay)
        // Stopping the count at 100 keeps 1.3^n small enough for Long; the delay is capped anyway.
        if (reconnectAttempt < 100) reconnectAttempt++
    }

    private fun cancelDisconnectDebounce() { disconnectDebounceRunnable?.let { mainHandler.removeCallbacks(it) }; disconnectDebounceRunnable = null }

    fun sendAudioData(data: ByteArray) {
        // All three checks must hold: socket open, local PTT active, and the worker has pushed the
        // start signal.
        if (actualSocketConnected && isUserCurrentlySpeaking && isStartSignalAcknowledged) {
            try {
                // A copy is sent, so the caller can reuse its buffer right after this returns.
                webSocket?.send(ByteString.of(*data.copyOf()))
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Synchronized because it cancels and replaces the shared start and stop runnables.
     */
    @Synchronized
    fun sendSpeakingStatus(isSpeaking: Boolean) {
        // A press cancels a pending release and vice versa. A release followed by a press within
        // 150 ms never sends the stop.
        stopPttRunnable?.let { pttHandler.removeCallbacks(it) }
        startPttRunnable?.let { mainHandler.removeCallbacks(it) }
        if (isSpeaking) {
            // When offline, a reconnect is triggered and the start is retried 800 ms later.
            if (actualSocketConnected) executePttSignal(true)
            else { triggerReconnect(); startPttRunnable = Runnable { executePttSignal(true) }; mainHandler.postDelayed(startPttRunnable!!, 800L) }
        } else {
            // The stop waits 150 ms so the last audio frames can be sent before the server sees
            // speaking=false.
            stopPttRunnable = Runnable { executePttSignal(false) }
            pttHandler.postDelayed(stopPttRunnable!!, 150L)
        }
    }

    private fun executePttSignal(speaking: Boolean) {
        if (speaking) {
            // Permission values are compared uppercased, as stored by the handlers that set them.
            if (currentPermission == "RX") {
                mainHandler.post {
                    pttListeners.forEach { it.onTxInterrupted("Mode RX: Anda tidak diizinkan untuk bicara") }
                }
                return
            }
            // In any mode other than FULL DUPLEX, a remote speaker blocks local transmit.
            if (lastActiveSpeaker != null && currentPermission != "FULL DUPLEX") {
                mainHandler.post {
                    pttListeners.forEach { it.onTxInterrupted("Jalur sibuk: Tunggu rekan selesai") }
                }
                return
            }

            triggerLocationUpdate()
            // Cleared first so that no audio is sent until the worker has pushed this new start.
            isStartSignalAcknowledged = false
            isUserCurrentlySpeaking = true
            pttControlQueue.clear()
            pttControlQueue.offer(PAYLOAD_PTT_START)
            mainHandler.post { pttListeners.forEach { it.onUserSpeaking(currentUserName, true) } }

        } else {
            // A stop without an active local transmit sends nothing, so duplicate releases are
            // harmless.
            if (isUserCurrentlySpeaking) {
                isUserCurrentlySpeaking = false
                isStartSignalAcknowledged = false
                pttControlQueue.offer(PAYLOAD_PTT_STOP)
                mainHandler.post { pttListeners.forEach { it.onUserSpeaking(currentUserName, false) } }
            }
        }
    }

    /**
     * Lat 0.0 is treated as "no fix" and skipped.
     */
    private fun triggerLocationUpdate() {
        if (!actualSocketConnected) return

        LocationHelper.getLastKnownLocation(context) { lat, lon, acc, address ->
            if (lat != 0.0) {
                sendLocationUpdate(lat, lon, acc, address, force = true)
            }
        }
    }

    fun sendLocationUpdate(latitude: Double, longitude: Double, accuracy: Float, address: String?, force: Boolean = false) {
        if (!actualSocketConnected || latitude == 0.0) return

        val results = FloatArray(1)
        // The distance goes into results[0], in meters.
        Location.distanceBetween(lastSentLatitude, lastSentLongitude, latitude, longitude, results)

        // Example: moving 6 m from the last sent point without force sends nothing, because 6 <
        // 10; a move of 12 m is sent.
        if (force || lastSentLatitude == 0.0 || results[0] >= MIN_DISTANCE_THRESHOLD_METERS) {
            try {
                val data = JSONObject().apply {
                    put("type", "update_location")
                    put("payload", JSONObject().apply {
                        put("lat", latitude)
                        put("lng", longitude)
                        put("accuracy", accuracy)
                        put("address", address ?: "Alamat tidak tersedia")
                        put("userid", FIXED_USER_ID)
                        put("username", currentUserName)
                    })
                }
                // The last sent position changes only when OkHttp accepted the message, so a
                // failed send is retried on the next update.
                if (webSocket?.send(data.toString()) == true) {
                    lastSentLatitude = latitude
                    lastSentLongitude = longitude
                }
            } catch (e: Exception) { Log.e(TAG, "Sync Location Error") }
        }
    }

    private fun handleUserSpeakingSignal(json: JSONObject) {
        val p = json.optJSONObject("payload") ?: return
        val user = p.optString("username", "Unknown")
        val uid = p.optString("userid", "")
        val isSpk = p.optBoolean("speaking", false)

        // For the user's own id, only a stop whose reason contains "timeout" matters; echoes of
        // local start and stop are ignored.
        if (uid == FIXED_USER_ID) {
            if (!isSpk) {
                val reason = p.optString("reason", "")
                if (reason.contains("timeout")) forceStopLocalTx("Batas bicara habis")
            }
        } else {
            // Jika rekan mulai bicara saat saya bicara dan mode saya bukan FULL DUPLEX, saya harus stop.
            if (isSpk && isUserCurrentlySpeaking && currentPermission != "FULL DUPLEX") {
                forceStopLocalTx("Diterjang oleh $user")
            }
            // Starts and stops from other users go through the same path that shows the speaker
            // and later clears it.
            updateSpeakingState(user, isSpk)
        }
    }

    /**
     * Used by server interrupts, login timeouts, collisions and going offline; it notifies
     * listeners even when no local transmit was active.
     */
    fun forceStopLocalTx(message: String) {
        isUserCurrentlySpeaking = false
        isStartSignalAcknowledged = false
        pttControlQueue.clear()
        // The stop goes straight to the socket after the queue is cleared, so a start still
        // waiting in the queue can never follow it.
        webSocket?.send(PAYLOAD_PTT_STOP)
        mainHandler.post {
            pttListeners.forEach {
                it.onUserSpeaking(currentUserName, false)
                it.onTxInterrupted(message)
            }
        }
    }

    private fun updateSpeakingState(username: String, isSpeaking: Boolean) {
        if (isSpeaking) {
            mainHandler.removeCallbacks(idleCheckRunnable)
            // A repeated start for the same speaker only cancels a pending clear and sends no new
            // callback.
            if (lastActiveSpeaker == username) return
            lastActiveSpeaker = username

            globalLastSpeaker = username
            // Hours and minutes in the device's default locale and time zone.
            globalLastTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

            audioPlayer?.setRemoteSpeaking(true)
            resetAudioWatchdog()
            mainHandler.post { pttListeners.forEach { it.onUserSpeaking(username, true) } }
        } else {
            mainHandler.removeCallbacks(idleCheckRunnable)
            // A stop is not applied at once; idleCheckRunnable waits until playback has drained.
            mainHandler.postDelayed(idleCheckRunnable, 50L)
        }
    }

    private fun resetAudioWatchdog() {
        watchdogHandler.removeCallbacks(audioWatchdogRunnable)
        // Armed only while a remote speaker is set; every audio frame pushes the 5 s deadline
        // forward.
        if (lastActiveSpeaker != null) watchdogHandler.postDelayed(audioWatchdogRunnable, AUDIO_WATCHDOG_TIMEOUT)
    }

    /**
     * After 5 s without audio the speaker is cleared, unless a connect or channel switch is in
     * progress.
     */
    private val audioWatchdogRunnable = Runnable { if (lastActiveSpeaker != null && !isTransitioning) forceResetSpeakingState() }

    // Menunggu audio selesai diputar sebelum status pembicara direset
    private val idleCheckRunnable = object : Runnable {
        override fun run() {
            // Remembers which speaker this check was for, so a new speaker who starts during the
            // wait is not cleared.
            val speakerBeforeCheck = lastActiveSpeaker ?: return
            val hardwareBusy = audioPlayer?.isAudioPlayingHardware() == true
            val queueSize = audioPlayer?.getQueueSize() ?: 0

            // Example: if the hardware is busy or 3 frames are queued, the check runs again every
            // 100 ms; once both are idle, it waits 700 ms more and then clears.
            if (!hardwareBusy && queueSize <= 0 && !isTransitioning) {
                mainHandler.postDelayed({
                    val finalUserCheck = lastActiveSpeaker
                    // The speaker is cleared only if it is still the same one that was idle at the
                    // check.
                    if (finalUserCheck != null && finalUserCheck == speakerBeforeCheck) {
                        lastActiveSpeaker = null
                        audioPlayer?.setRemoteSpeaking(false)
                        if (!isTransitioning) {
                            mainHandler.post {
                                pttListeners.forEach {
                                    it.onUserSpeaking(finalUserCheck, false)
                                }
                            }
                        }
                    }
                }, EXTRA_DRAINAGE_MS)
            } else {
                // Keeps polling while audio is playing, with no upper limit; the watchdog and the
                // reset methods end it.
                mainHandler.postDelayed(this, 100)
            }
        }
    }

    /**
     * Clears both remote and local talking state and tells listeners who stopped, using "-" if no
     * one was set.
     */
    fun forceResetSpeakingState() {
        mainHandler.removeCallbacks(idleCheckRunnable)
        val lastUser = lastActiveSpeaker ?: "-"
        audioPlayer?.setRemoteSpeaking(false)
        lastActiveSpeaker = null
        isUserCurrentlySpeaking = false
        isStartSignalAcknowledged = false
        pttControlQueue.clear()
        mainHandler.post { pttListeners.forEach { it.onUserSpeaking(lastUser, false) } }
    }

    /**
     * Silent variant: no listener callback, and the queue and acknowledged flag are left alone,
     * but the audio hardware is stopped.
     */
    fun forceResetSpeakingStateSilent() {
        mainHandler.removeCallbacks(idleCheckRunnable)
        audioPlayer?.setRemoteSpeaking(false)
        lastActiveSpeaker = null
        isUserCurrentlySpeaking = false
        audioPlayer?.stopAudioHardware()
    }

    /**
     * Used when a login or switch reports no other active speaker.
     */
    private fun resetToIdleState() {
        lastActiveSpeaker = null
        audioPlayer?.setRemoteSpeaking(false)
        audioPlayer?.stopAudioHardware()
        mainHandler.post { pttListeners.forEach { it.onUserSpeaking("-", false) } }
    }

    /**
     * Sent only while the socket is open; the reply is handled by handleChannelsLoaded.
     */
    fun requestAllowedChannels() {
        if (actualSocketConnected) webSocket?.send(JSONObject().put("type", "request_allowed_channels").toString())
    }

    private fun handleChannelsLoaded(json: JSONObject) {
        val channels = mutableListOf<ChannelModel>()
        // An absent or non-array payload leaves listeners without an update.
        val p = json.optJSONArray("payload") ?: return
        for (i in 0 until p.length()) {
            val obj = p.getJSONObject(i)
            // A missing channel_id, name or permission makes getInt or getString throw, which
            // drops the whole list in onMessage's catch.
            channels.add(ChannelModel(obj.getInt("channel_id"), obj.getString("name"), obj.optString("display_name"), obj.optBoolean("is_default", false), obj.getString("permission").uppercase()))
        }
        mainHandler.post { channelListeners.forEach { it.onChannelsLoaded(channels) } }
    }

    /**
     * The id is saved before the server confirms, so while offline the choice only takes effect at
     * the next login.
     */
    fun switchChannel(channelId: Int) {
        isTransitioning = true
        saveLastChannel(channelId)
        mainHandler.removeCallbacks(idleCheckRunnable)
        // Audio and speaker state from the old channel is dropped immediately.
        forceResetSpeakingStateSilent()
        mainHandler.post { pttListeners.forEach { it.onUserSpeaking("-", false) } }
        if (!actualSocketConnected) {
            isTransitioning = false
            return
        }
        val json = JSONObject().apply { put("type", "switch_channel"); put("payload", JSONObject().put("channelId", channelId)) }
        webSocket?.send(json.toString())
    }

    private fun handleSwitchSuccess(json: JSONObject) {
        // A success message without a payload is reported to listeners as a failed switch.
        val p = json.optJSONObject("payload") ?: run {
            isTransitioning = false
            mainHandler.post { channelListeners.forEach { it.onSwitchFailed("Data channel kosong") } }
            return
        }
        isTransitioning = true
        // A missing channelId becomes 0.
        val newId = p.optInt("channelId")
        currentChannelId = newId.toString()
        currentChannel = p.optString("channelName", "-")
        currentPermission = p.optString("permission", "FULL DUPLEX").uppercase()
        saveLastChannel(newId)

        val activeSpeaker = p.optJSONObject("active_speaker")
        if (activeSpeaker != null) {
            val user = activeSpeaker.optString("username", "Unknown")
            // An active speaker that is the local user is treated as idle.
            if (activeSpeaker.optString("userid", "") != FIXED_USER_ID) updateSpeakingState(user, true)
            else resetToIdleState()
        } else resetToIdleState()

        notifyConnectionChanged()

        mainHandler.post { channelListeners.forEach { it.onChannelSwitched(newId, currentChannel, currentPermission) } }
        mainHandler.postDelayed({ isTransitioning = false }, 1000L)
    }

    /**
     * Runs on the OkHttp thread and holds the list lock for the whole update.
     */
    private fun handlePresenceUpdate(json: JSONObject) {
        synchronized(onlineUsersList) {
            try {
                when (json.optString("type")) {
                    "users_online" -> {
                        val array = json.getJSONArray("payload")
                        onlineUsersList.clear()
                        for (i in 0 until array.length()) {
                            val u = array.getJSONObject(i)
                            onlineUsersList.add(UserModel(u.getString("userid"), u.getString("username")))
                        }
                    }
                    "user_joined" -> {
                        val p = json.getJSONObject("payload")
                        val incomingId = p.getString("userid")
                        val incomingUsername = p.getString("username")

                        // No check is made for an existing entry with the same userid, so a
                        // repeated join adds a second entry.
                        onlineUsersList.add(UserModel(incomingId, incomingUsername))
                    }
                    "user_left" -> {
                        val leftId = json.getJSONObject("payload").getString("userid")
                        // Removes every entry with that id, duplicates included.
                        onlineUsersList.removeAll { user ->
                            user.userid == leftId
                        }
                    }
                }
            } catch (e: Exception) { }
        }
        // Listeners are notified even when parsing failed, and they receive a snapshot copy
        // instead of the live list.
        mainHandler.post {
            userPresenceListeners.forEach { it.onUserListUpdated(ArrayList(onlineUsersList)) }
        }
    }

    fun triggerReconnect() {
        val now = System.currentTimeMillis()
        // Example: calls at 0 ms and 1000 ms start only one reconnect; a call at 1600 ms starts
        // another.
        if (now - lastReconnectCall < 1500) return
        lastReconnectCall = now
        mainHandler.post {
            if (isManualDisconnect) return@post
            // The old socket is cancelled, and connect() then raises connectAttempt, so the
            // cancelled socket's later onFailure or onClosed no longer matches and is ignored.
            webSocket?.cancel(); webSocket = null; actualSocketConnected = false; isConnected = false
            connect()
        }
    }

    /**
     * Unlike a loss, this clears state at once with no debounce and stops automatic reconnection.
     */
    fun disconnect() {
        isManualDisconnect = true; isConnected = false; actualSocketConnected = false; isTransitioning = false
        // Drops every pending main-handler task, including reconnects, idle checks and delayed UI
        // notifications.
        audioPlayer?.stopAudioHardware(); cancelDisconnectDebounce(); mainHandler.removeCallbacksAndMessages(null)
        webSocket?.close(1000, "Logout"); webSocket = null
        forceResetSpeakingStateSilent()
        notifyConnectionChanged()
    }

    /**
     * Going online is reported at once; going offline is reported only after 1.5 s and is
     * cancelled if any newer change comes first, so a quick reconnect shows no offline flicker.
     */
    private fun notifyConnectionChanged() {
        uiUpdateRunnable?.let { mainHandler.removeCallbacks(it) }
        if (isConnected) {
            mainHandler.post { connectionListeners.forEach { it.onConnectionStateChanged(true, isTransitioning) } }
        } else {
            // isTransitioning is read when the callback runs, 1.5 s later, not when it is
            // scheduled.
            uiUpdateRunnable = Runnable { mainHandler.post { connectionListeners.forEach { it.onConnectionStateChanged(false, isTransitioning) } } }
            mainHandler.postDelayed(uiUpdateRunnable!!, UI_SMOOTH_DELAY)
        }
    }
}
