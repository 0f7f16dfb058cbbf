/*
 * Turns push-to-talk presses into transmit start and stop for a voice channel, and gates incoming
 * audio so the app either sends or receives, never both. Key events arrive on the caller's thread
 * and are debounced with runnables on the main Handler. The hardware work (mic mute, audio focus,
 * tones, recorder and player state) then goes to a single-thread executor, so those steps run in
 * the order they were queued. Transmit state lives in _isTx and isStartingTx, and both the
 * incoming-audio listener and the remote-speaker callback check them. refreshSettings loads
 * preferences into companion fields that the static isPttKey also reads.
 */
package com.poc.global

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The constructor is private, so instances come only from getInstance, which also runs init
 * exactly once.
 */
class PTTManager private constructor(private val context: Context) {

    private val audioUtils: AudioUtils = AudioUtils.getInstance(context)
    private val wsManager: WebSocketManager = WebSocketManager.getInstance(context)
    private val soundManager: SoundManager = SoundManager.getInstance(context)
    private val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val audioRecorder = AudioRecorder(context, wsManager, audioUtils)
    private val audioPlayer = AudioPlayer(context, audioUtils)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    /**
     * There is one worker thread, so a stop queued right after a start waits for the start's
     * warmup sleep to finish before it runs.
     */
    private val audioExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "PTT-Audio-Worker").apply { priority = Thread.MAX_PRIORITY }
    }

    private val _isTx = MutableStateFlow(false)
    val isTx: StateFlow<Boolean> = _isTx.asStateFlow()

    /**
     * This is written on the main thread by the receive callback and on the executor by
     * resetAllStates; the setter mirrors each write into _isRx so observers of isRx see the same
     * value.
     */
    @Volatile var isCurrentlyReceiving = false
        set(value) {
            field = value
            _isRx.value = value // Sync with StateFlow
        }

    private val _isRx = MutableStateFlow(false)
    val isRx: StateFlow<Boolean> = _isRx.asStateFlow()

    fun isTransmitting(): Boolean = _isTx.value

    /**
     * isStartingTx is true from the moment executeStartTx commits until the mic is unmuted after
     * warmup, covering the window where _isTx is already true but no audio is flowing yet.
     */
    @Volatile private var isStartingTx = false
    /**
     * isProcessingAction is true while a hold-mode start is pending, so repeated down events
     * cannot queue a second start.
     */
    @Volatile private var isProcessingAction = false
    @Volatile private var lastPttEventTime = 0L

    /**
     * Only handlePttUp reads this, to measure how long the key was held.
     */
    @Volatile private var lastDownTime = 0L
    @Volatile private var isBlockingInput = false
    @Volatile private var isPttToggleEnabled = false

    // Controlled Runnables
    private var pttDownDebounceRunnable: Runnable? = null
    private var pttUpRunnable: Runnable? = null

    companion object {
        private const val TAG = "PTTManager_POC"
        private const val PREFS_NAME = "PTT_SETTINGS"
        private const val KEY_PTT_CODE = "PTT_KEY_CODE"
        private const val KEY_PTT_SOURCE = "PTT_SOURCE"
        private const val KEY_PTT_MAC = "PTT_LOCKED_MAC"
        private const val KEY_PTT_TOGGLE = "PTT_TOGGLE_ENABLED"

        /**
         * The warmup covers the time between the start tone and speaking status going out and the
         * mic being unmuted; the tail delays the stop after release.
         */
        private const val PTT_WARMUP_MS = 380L
        private const val PTT_TAIL_END_MS = 180L
        private const val PTT_DEBOUNCE_MS = 150L
        private const val PTT_MIN_HOLD_MS = 500L
        private const val PTT_BLOCK_AFTER_TX_MS = 500L

        /**
         * These are static so that isPttKey can run from PTTReceiver without an instance; they
         * stay at these defaults until refreshSettings runs.
         */
        @Volatile private var savedPttKey: Int = 0
        @Volatile private var savedPttSource: String = ""
        @Volatile private var savedPttMac: String = "00:00:00:00:00:00"

        @Volatile private var instance: PTTManager? = null

        /**
         * This is double-checked locking on the volatile instance; init runs inside the lock, so a
         * second caller cannot see a half-initialised manager.
         */
        fun getInstance(context: Context): PTTManager {
            return instance ?: synchronized(this) {
                instance ?: PTTManager(context.applicationContext).also {
                    instance = it
                    it.init()
                }
            }
        }

        /**
         * This returns false whenever the saved source mentions Bluetooth and the adapter is off
         * or absent. A positive saved key must match exactly; with savedPttKey 0, any code in the
         * fixed list is accepted.
         */
        fun isPttKey(keyCode: Int): Boolean {
            val isBtEnabled = BluetoothAdapter.getDefaultAdapter()?.isEnabled ?: false
            if (savedPttSource.contains("Bluetooth") && !isBtEnabled) return false
            if (savedPttKey > 0) return keyCode == savedPttKey

            return listOf(79, 131, 142, 249, 250, 228, 261, 288, 289, 290, 5).contains(keyCode)
        }
    }

    private fun init() {
        // The order matters: the player is handed to wsManager before the stream listener is
        // bound, and the recorder engine starts on the audio thread.
        wsManager.audioPlayer = audioPlayer
        refreshSettings()
        rebindStream()

        audioExecutor.execute { audioRecorder.startEngine() }

        wsManager.addPttListener(object : WebSocketManager.PttStateListener {
            override fun onUserSpeaking(username: String, isSpeaking: Boolean) {
                // Speaking events for our own username are echoes and are ignored.
                if (username == wsManager.currentUserName) return

                // SEMI-DUPLEX: Abaikan RX jika TX sedang aktif atau dalam tahap starting
                if (isSpeaking && (_isTx.value || isStartingTx)) {
                    Log.d(TAG, "Simplex Lock Active: Incoming RX blocked")
                    return
                }

                // State changes are applied on the main thread; on a new burst, player hardware is
                // stopped before handleRxAudioState restarts it.
                mainHandler.post {
                    isCurrentlyReceiving = isSpeaking
                    if (isSpeaking) audioPlayer.stopAudioHardware()
                    handleRxAudioState(isSpeaking)
                }
            }

            override fun onTxInterrupted(message: String) {
                forceStop()
            }
        })
    }

    /**
     * This replaces the audio listener each time it is called. Frames are dropped while
     * transmitting or starting, which is what enforces the half-duplex rule for audio, and any
     * exception is only logged.
     */
    fun rebindStream() {
        try {
            wsManager.setAudioDataListener(object : WebSocketManager.AudioDataListener {
                override fun onAudioDataReceived(data: ByteArray) {
                    if (!_isTx.value && !isStartingTx) {
                        audioPlayer.playAudio(data)
                    }
                }
            })
            refreshSettings()
        } catch (e: Exception) {
            Log.e(TAG, "Rebind Failed")
        }
    }

    /**
     * Playback starts only if audio focus is granted. On stop, the worker waits 300 ms and
     * re-checks isCurrentlyReceiving, so a new burst that arrives within that window keeps the
     * player running and the focus held.
     */
    private fun handleRxAudioState(isSpeaking: Boolean) {
        audioExecutor.execute {
            if (isSpeaking) {
                audioUtils.setRxState(true)
                if (audioUtils.requestPOCFocus()) {
                    audioPlayer.start()
                }
            } else {
                audioUtils.setRxState(false)
                SystemClock.sleep(300)
                if (!isCurrentlyReceiving) {
                    audioPlayer.stop()
                    audioUtils.abandonFocus()
                }
            }
        }
    }

    /**
     * Any event within 150 ms of the last accepted one is dropped. In toggle mode each press flips
     * TX but needs 600 ms since the last one: a press at t=1000 followed by one at t=1400 gives
     * 400 < 600, so the second press is ignored. In hold mode the start is queued 50 ms out and
     * guarded by isProcessingAction.
     */
    fun handlePttDown(onStart: () -> Unit = {}, onStop: () -> Unit = {}) {
        val now = SystemClock.elapsedRealtime()
        if (isBlockingInput || now - lastPttEventTime < PTT_DEBOUNCE_MS) return

        cancelPttUpAntrean()

        if (isPttToggleEnabled) {
            if (now - lastPttEventTime < 600) return
            lastPttEventTime = now
            if (_isTx.value) internalStopTx(onStop) else executeStartTx(onStart, onStop)
            return
        }

        if (_isTx.value || isStartingTx || isProcessingAction) return

        lastPttEventTime = now
        lastDownTime = now
        isProcessingAction = true

        pttDownDebounceRunnable = Runnable {
            executeStartTx(onStart, onStop)
            isProcessingAction = false
        }
        mainHandler.postDelayed(pttDownDebounceRunnable!!, 50)
    }

    /**
     * If the socket is not connected or audio is being received, this returns silently and onStop
     * is not called. The flags are set before the hop to the executor, so incoming frames are
     * dropped at once and a quick release already sees TX as active.
     */
    private fun executeStartTx(onStart: () -> Unit, onStop: () -> Unit) {
        if (!wsManager.isConnected || isCurrentlyReceiving) return

        // Kunci status segera
        isStartingTx = true
        _isTx.value = true

        audioExecutor.execute {
            try {
                // 1. Pastikan hardware mic mute dulu
                audioManager.setMicrophoneMute(true)
                audioPlayer.stopAudioHardware()

                audioUtils.setPttState(true)

                if (audioUtils.requestPOCFocus()) {
                    triggerHapticFeedback()
                    soundManager.play(SoundManager.DefaultSound.PTT_START)
                    wsManager.sendSpeakingStatus(true)

                    // 2. Jeda warmup
                    SystemClock.sleep(PTT_WARMUP_MS)

                    // 3. Aktivasi Mic Final
                    if (_isTx.value) {
                        isStartingTx = false
                        audioManager.setMicrophoneMute(false)
                        audioRecorder.setPttActive(true)
                        mainHandler.post { onStart() }
                    } else {
                        internalStopTx(onStop)
                    }
                } else {
                    // Focus was refused. The flags set before the hop and the mic mute are rolled
                    // back here, with no end tone and no focus release.
                    cancelTxLocally(onStop)
                }
            } catch (e: Exception) {
                Log.e(TAG, "TX Error: ${e.message}")
                cancelTxLocally(onStop)
            }
        }
    }

    /**
     * This runs on the audio thread and rolls back a start. Unlike internalStopTx, it plays no end
     * tone, abandons no focus and adds no delay.
     */
    private fun cancelTxLocally(onStop: () -> Unit) {
        isStartingTx = false
        _isTx.value = false
        audioManager.setMicrophoneMute(false)
        // Clears a speaking status already sent; without one nothing is sent.
        wsManager.sendSpeakingStatus(false)
        audioUtils.setPttState(false)
        mainHandler.post { onStop() }
    }

    /**
     * This handles hold mode only. Example: a down at t=1000 queues a start for t=1050, so an up
     * at t=1030 still finds _isTx false and cancels it. That cancelled runnable would have cleared
     * isProcessingAction, which is why it is reset by hand here.
     */
    fun handlePttUp(onStop: () -> Unit = {}) {
        if (isPttToggleEnabled) return

        val holdDuration = SystemClock.elapsedRealtime() - lastDownTime

        // Proteksi Ekstra: Jika status TX belum sempat aktif (hard discrete click),
        // abaikan event UP agar tidak memicu antrean stop yang tidak perlu.
        if (holdDuration < 200 && !_isTx.value) {
            cancelPttDownAntrean()
            isProcessingAction = false
            return
        }

        // Otherwise the stop is queued 180 ms out, and a pending start is cancelled so it cannot
        // fire after the release.
        cancelPttDownAntrean()
        cancelPttUpAntrean()

        pttUpRunnable = Runnable {
            if (_isTx.value || isStartingTx) {
                // After the stop completes, input is blocked for 500 ms.
                internalStopTx {
                    onStop()
                    // Blokir input sebentar setelah transmisi selesai
                    startInputBlocking()
                }
            }
            isProcessingAction = false
        }
        mainHandler.postDelayed(pttUpRunnable!!, PTT_TAIL_END_MS)
    }

    private fun startInputBlocking() {
        // handlePttDown drops every event while this is set; resetAllStates also clears it.
        isBlockingInput = true
        mainHandler.postDelayed({ isBlockingInput = false }, PTT_BLOCK_AFTER_TX_MS)
    }

    private fun cancelPttDownAntrean() {
        pttDownDebounceRunnable?.let { mainHandler.removeCallbacks(it) }
        pttDownDebounceRunnable = null
    }

    private fun cancelPttUpAntrean() {
        pttUpRunnable?.let { mainHandler.removeCallbacks(it) }
        pttUpRunnable = null
    }

    /**
     * This runs on the executor, so it queues behind a pending start. If nothing is active it only
     * posts onStop. The connection state is read before the flags are cleared; the end tone and a
     * 400 ms wait happen only when connected and not transitioning. Unmuting, releasing the PTT
     * state and abandoning focus follow in that order.
     */
    private fun internalStopTx(onStop: () -> Unit) {
        audioExecutor.execute {
            if (!_isTx.value && !isStartingTx) {
                mainHandler.post { onStop() }
                return@execute
            }
            val wsAlive = wsManager.isConnected

            // Update status segera
            _isTx.value = false
            isStartingTx = false
            audioRecorder.setPttActive(false)
            wsManager.sendSpeakingStatus(false)

            if (wsAlive && !wsManager.isTransitioning) {
                soundManager.play(SoundManager.DefaultSound.PTT_END)
                SystemClock.sleep(400) // Tunggu suara 'end' beres
            }
            audioManager.setMicrophoneMute(false)
            audioUtils.setPttState(false)
            audioUtils.abandonFocus()
            mainHandler.post { onStop() }
        }
    }

    private fun triggerHapticFeedback() {
        try {
            // Gives a 60 ms one-shot pulse; any exception from the vibrator is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE))
            else vibrator.vibrate(60)
        } catch (_: Exception) {}
    }

    /**
     * This is also what onTxInterrupted calls. onFinished is invoked even when nothing was
     * transmitting, because internalStopTx then posts its callback anyway.
     */
    fun forceStop(onFinished: (() -> Unit)? = null) {
        cancelPttUpAntrean()
        cancelPttDownAntrean()
        internalStopTx { onFinished?.invoke() }
    }

    /**
     * Missing keys fall back to defaults (key 0, source "Default", toggle off). The gain refresh
     * runs on the audio thread, and its exceptions are ignored.
     */
    fun refreshSettings() {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        savedPttKey = prefs.getInt(KEY_PTT_CODE, 0)
        savedPttSource = prefs.getString(KEY_PTT_SOURCE, "Default") ?: "Default"
        savedPttMac = prefs.getString(KEY_PTT_MAC, "00:00:00:00:00:00") ?: "00:00:00:00:00:00"
        isPttToggleEnabled = prefs.getBoolean(KEY_PTT_TOGGLE, false)
        audioExecutor.execute {
            try { audioRecorder.refreshMicGain(); audioPlayer.refreshSpeakerGain() } catch (_: Exception) {}
        }
    }

    fun getSavedMacAddress(): String = savedPttMac

    /**
     * The pending runnables are cancelled on the calling thread, while the flag reset runs on the
     * executor, after any audio work already queued.
     */
    fun resetAllStates() {
        cancelPttUpAntrean()
        cancelPttDownAntrean()
        audioExecutor.execute {
            _isTx.value = false
            isCurrentlyReceiving = false
            isStartingTx = false
            isBlockingInput = false
            audioRecorder.setPttActive(false)
            audioPlayer.stop()
            audioUtils.resetAllStates()
            audioManager.setMicrophoneMute(false)
        }
    }
}
