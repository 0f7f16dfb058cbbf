/*
 * Keeps a push-to-talk app's audio routing in step with whichever headset is connected, as one
 * shared instance per process. Broadcasts, audio device callbacks and the Bluetooth headset proxy
 * each queue a forced reroute onto a single worker thread. The reroute refreshes the cached
 * Bluetooth, wired and USB flags, then picks a route. Bluetooth gets communication mode, SCO and a
 * silent keep-alive track, and a wired or USB headset gets communication mode with the speaker
 * off. With no headset it falls back to normal mode on the speakerphone. Listeners notice changes
 * to the route category on the main thread, and onDestroy undoes what init registered.
 */
package com.poc.global

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * The constructor is private, so getInstance is the only way in and it also runs init.
 */
class AudioUtils private constructor(private val context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * This is null on devices without Bluetooth, so the profile proxy is never requested and
     * Bluetooth is never reported as available.
     */
    private var bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Set only by the profile listener, so it is null until the headset service connects.
     */
    private var bluetoothHeadset: BluetoothHeadset? = null

    /**
     * One worker thread serializes routing and mute work, so the cached hardware flags are only
     * written from here and from direct calls below. Keep-alive runs on its own thread.
     */
    private val audioExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "AudioUtils-Worker").apply { priority = Thread.MAX_PRIORITY }
    }

    /**
     * Held as Any and cast back only on API 26 and up, because abandonFocus must pass the same
     * request object that requestPOCFocus used.
     */
    private var focusRequest: Any? = null
    /**
     * Filled in by Api23Helper so that onDestroy can unregister the same callback.
     */
    private var deviceCallback: Any? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Created, used and released only by the keep-alive thread.
     */
    private var keepAliveTrack: AudioTrack? = null
    @Volatile private var isKeepAliveRunning: Boolean = false

    // State Variables
    @Volatile var isPttActive: Boolean = false
        private set

    @Volatile var isRxActive: Boolean = false
        private set

    /**
     * Becomes true once startBluetoothSco returns without throwing, which does not confirm that
     * the SCO link is up.
     */
    @Volatile var isScoLocked: Boolean = false
        private set

    /**
     * Volatile because the keep-alive loop on its own thread reads it and exits as soon as it
     * turns true.
     */
    @Volatile private var isHardMuted: Boolean = false

    /**
     * Invoked on the main thread, and only when the route category computed in
     * notifyRoutingChanged differs from the last one reported.
     */
    var onRoutingChanged: (() -> Unit)? = null

    /**
     * Cached snapshot of the hardware, read by routing, by the keep-alive loop and by
     * isAnyHeadsetConnected.
     */
    private var lastBtState = false
    private var lastWiredState = false
    private var lastUsbState = false
    /**
     * Starts at -1, outside the 0 to 3 categories, so the first notification always fires.
     */
    private var lastReportedRoutingType = -1

    /**
     * True when an external audio peripheral (Bluetooth, wired or USB) is connected.
     */
    val isHeadsetMode: Boolean
        get() = isAnyHeadsetConnected()

    companion object {
        private const val TAG = "AudioUtils_POC"
        private const val PREFS_NAME = "PTT_SETTINGS"
        private const val KEY_OUTDOOR_MODE = "OUTDOOR_MODE_ENABLED"
        private const val KEY_MIC_GAIN = "MIC_GAIN_VALUE"

        @Volatile
        private var instance: AudioUtils? = null

        // Double-checked locking on the companion, and the application context is stored so the
        // instance holds no Activity. init runs once, inside the lock.
        fun getInstance(context: Context): AudioUtils {
            return instance ?: synchronized(this) {
                instance ?: AudioUtils(context.applicationContext).also {
                    instance = it
                    it.init()
                }
            }
        }
    }

    /**
     * The profile proxy connects asynchronously, so the snapshot at the end sees no Bluetooth yet.
     * onServiceConnected later forces a reroute, and init itself applies no routing.
     */
    private fun init() {
        setupBluetoothProfileListener()

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_HEADSET_PLUG)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
        }
        context.registerReceiver(hardwareReceiver, filter)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Api23Helper.registerCallback(audioManager, mainHandler, this)
        }

        updateHardwareMatrix()
    }

    /**
     * Not synchronized; it is called from the worker and from requestPOCFocus on the caller's
     * thread.
     */
    private fun updateHardwareMatrix() {
        lastBtState = isBluetoothAvailable()
        lastWiredState = isWiredHeadsetConnected()
        lastUsbState = isAnyUsbHeadsetConnected()
    }

    /**
     * Each change compares the old flags with the new ones on the worker. If nothing is forced,
     * nothing changed and no talk or receive is active, the task does nothing. A Bluetooth headset
     * appearing (false to true) reroutes even without force.
     */
    fun applyPocRouting(force: Boolean = false) {
        audioExecutor.execute {
            val prevBt = lastBtState
            val prevWired = lastWiredState
            val prevUsb = lastUsbState
            updateHardwareMatrix()

            val hardwareChanged = (prevBt != lastBtState ||
                    prevWired != lastWiredState ||
                    prevUsb != lastUsbState)

            if (force || hardwareChanged || isPttActive || isRxActive) {
                applyPocRoutingInternal()
            }
        }
    }

    /**
     * Locked on the instance, so the caller-thread run from requestPOCFocus cannot interleave with
     * the worker's run.
     */
    @Synchronized
    private fun applyPocRoutingInternal() {
        val isHeadsetActive = (lastBtState || lastWiredState || lastUsbState)

        try {
            if (isHeadsetActive) {
                if (audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                }
                audioManager.isSpeakerphoneOn = false

                // Bluetooth outranks wired and USB here, so with both connected SCO is started.
                if (lastBtState) {
                    startScoLocked()
                    toggleKeepAlive(true)
                } else {
                    stopScoLocked()
                    toggleKeepAlive(false)
                }
            } else {
                stopScoLocked()
                toggleKeepAlive(false)
                if (audioManager.mode != AudioManager.MODE_NORMAL) {
                    audioManager.mode = AudioManager.MODE_NORMAL
                }
                audioManager.isSpeakerphoneOn = true
            }

            // While talking or receiving, a muted media stream is raised to 70 percent of its
            // maximum. For example, a maximum of 15 gives 10.5, truncated to 10.
            if (isPttActive || isRxActive) {
                val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                if (current == 0) {
                    val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    val safeVol = (maxVol * 0.7).toInt()
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, safeVol, 0)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Routing Logic Error: ${e.message}")
        }
        // Still runs after a caught exception, so listeners hear about the new flags even if
        // routing failed partway.
        notifyRoutingChanged()
    }

    // --- HARDWARE HELPERS ---

    fun isBluetoothAvailable(): Boolean {
        // On Android 12 and up, a missing BLUETOOTH_CONNECT grant reports no Bluetooth, so routing
        // falls back to wired, USB or the speaker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        // A proxy call that throws counts as disconnected.
        return try { bluetoothHeadset?.connectedDevices?.isNotEmpty() == true } catch (_: Exception) { false }
    }

    fun isWiredHeadsetConnected(): Boolean = audioManager.isWiredHeadsetOn

    /**
     * Below API 23 this always reports false, so USB headsets are only detected from Marshmallow
     * on.
     */
    fun isAnyUsbHeadsetConnected(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            for (device in devices) {
                if (device.type == AudioDeviceInfo.TYPE_USB_DEVICE || device.type == AudioDeviceInfo.TYPE_USB_HEADSET) return true
            }
        }
        return false
    }

    /**
     * Reads the cached flags, not live hardware, so it can lag until the next
     * updateHardwareMatrix.
     */
    fun isAnyHeadsetConnected(): Boolean = (lastBtState || lastWiredState || lastUsbState)

    /**
     * Keep-alive only runs while Bluetooth is the active route and output is not hard-muted.
     */
    fun toggleKeepAlive(enable: Boolean) {
        // Starting requires Bluetooth routing and no hard mute. Stopping only clears the flag; the
        // keep-alive loop notices within about one 300 ms sleep and releases the track itself.
        if (enable && !isKeepAliveRunning && lastBtState && !isHardMuted) {
            startKeepAliveInternal()
        } else if (!enable || !lastBtState) {
            // An enable while Bluetooth is up but the loop is already running, or output is
            // hard-muted, leaves the flag untouched.
            isKeepAliveRunning = false
        }
    }

    private fun startKeepAliveInternal() {
        // The flag is set before the thread starts, so repeated enables before it runs cannot start
        // a second track. Its own thread keeps the loop from holding up the routing worker.
        if (isKeepAliveRunning) return
        isKeepAliveRunning = true
        thread(name = "AudioUtils-KeepAlive") {
            try {
                // 16 kHz mono 16-bit PCM on the voice call stream. The buffer is the platform
                // minimum but at least 1024 bytes.
                val sampleRate = 16000
                val bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                keepAliveTrack = AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize.coerceAtLeast(1024), AudioTrack.MODE_STREAM)
                keepAliveTrack?.play()
                // 320 samples is 20 ms of silence at 16 kHz, written once every 300 ms.
                val silentBuffer = ShortArray(320) { 0 }
                // Losing Bluetooth or a hard mute ends the loop by itself, even without a
                // toggleKeepAlive call.
                while (isKeepAliveRunning && !isHardMuted && lastBtState) {
                    keepAliveTrack?.write(silentBuffer, 0, silentBuffer.size)
                    SystemClock.sleep(300)
                }
            } catch (_: Exception) {} finally {
                try { keepAliveTrack?.stop(); keepAliveTrack?.release() } catch (_: Exception) {}
                keepAliveTrack = null
                isKeepAliveRunning = false
            }
        }
    }

    // --- SCO CONTROLS ---

    private fun startScoLocked() {
        // If SCO is already on, nothing is called and isScoLocked keeps its previous value.
        if (!audioManager.isBluetoothScoOn) {
            try {
                audioManager.startBluetoothSco()
                @Suppress("DEPRECATION")
                audioManager.isBluetoothScoOn = true
                isScoLocked = true
            } catch (e: Exception) {}
        }
    }

    private fun stopScoLocked() {
        if (audioManager.isBluetoothScoOn) {
            try {
                @Suppress("DEPRECATION")
                audioManager.isBluetoothScoOn = false
                audioManager.stopBluetoothSco()
            } catch (e: Exception) {}
        }
        // Cleared even when SCO was already off.
        isScoLocked = false
    }

    // --- PUBLIC API ---

    fun requestPOCFocus(): Boolean {
        // Requests permanent focus as media usage with speech content. The change listener is
        // empty, so losing focus triggers nothing here.
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener { }
                .build()
            focusRequest = request
            audioManager.requestAudioFocus(request)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus({ }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }

        // The snapshot is refreshed first so that the immediate routing uses current hardware
        // rather than the last worker result.
        return if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            updateHardwareMatrix()
            // Runs on the caller's thread, bypassing the worker and the hardware-change check;
            // the routing itself is synchronized with the worker's.
            applyPocRoutingInternal()
            Log.d(TAG, "POC Focus Granted: Hardware Routing Activated Instantly")
            true
        } else {
            Log.w(TAG, "POC Focus Denied")
            false
        }
    }

    /**
     * On API 26 and up, this does nothing if requestPOCFocus never built a request.
     */
    fun abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (focusRequest as? AudioFocusRequest)?.let { audioManager.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(null)
        }
    }

    /**
     * The flag is written before the forced reroute is queued, so the worker sees the new value
     * and applies or skips the volume check.
     */
    fun setPttState(active: Boolean) {
        isPttActive = active
        applyPocRouting(true)
    }

    fun setRxState(active: Boolean) {
        isRxActive = active
        applyPocRouting(true)
    }

    /**
     * The flag is set on the worker, so it is ordered with routing tasks already queued. Unmuting
     * queues a further forced reroute, which can restart the keep-alive.
     */
    fun hardMuteOutput(enable: Boolean) {
        audioExecutor.execute {
            isHardMuted = enable
            if (enable) toggleKeepAlive(false) else applyPocRouting(true)
        }
    }

    /**
     * Only outdoor mode changes anything, by raising media volume to its maximum. Otherwise the
     * volume is left alone.
     */
    fun refreshSpeakerGain() {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_OUTDOOR_MODE, false)) {
            val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, 0)
        }
    }

    /**
     * The stored integer is in tenths: the default 10 gives 1.0 and 15 gives 1.5.
     */
    fun refreshMicGain(): Float {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val gainInt = prefs.getInt(KEY_MIC_GAIN, 10)
        return gainInt / 10f
    }

    // --- CALLBACK & HARDWARE MONITORING ---

    private val hardwareReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Every matching broadcast, including the SCO state updates that this class's own SCO
            // start and stop produce, posts a forced reroute half a second later.
            mainHandler.postDelayed({ applyPocRouting(true) }, 500)
        }
    }

    /**
     * Called only on API 23 and up. Each device added or removed forces a reroute, with callbacks
     * delivered on the main handler.
     */
    private object Api23Helper {
        fun registerCallback(am: AudioManager, handler: Handler, utils: AudioUtils) {
            try {
                am.registerAudioDeviceCallback(object : AudioDeviceCallback() {
                    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                        utils.applyPocRouting(true)
                    }
                    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                        utils.applyPocRouting(true)
                    }
                }.also { utils.deviceCallback = it }, handler)
            } catch (e: Exception) { Log.e(TAG, "DeviceCallback Error: ${e.message}") }
        }
    }

    /**
     * A connect or disconnect of the headset profile swaps the proxy and forces a reroute, so
     * Bluetooth detection follows the proxy's life.
     */
    private fun setupBluetoothProfileListener() {
        bluetoothAdapter?.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
                if (profile == BluetoothProfile.HEADSET) {
                    bluetoothHeadset = proxy as BluetoothHeadset
                    applyPocRouting(true)
                }
            }
            override fun onServiceDisconnected(profile: Int) {
                if (profile == BluetoothProfile.HEADSET) {
                    bluetoothHeadset = null
                    applyPocRouting(true)
                }
            }
        }, BluetoothProfile.HEADSET)
    }

    /**
     * Priority runs Bluetooth 3, USB 2, wired 1, none 0. With Bluetooth and wired both connected
     * the value is 3, and unplugging Bluetooth gives 1 and fires the callback.
     */
    private fun notifyRoutingChanged() {
        val currentType = when {
            lastBtState -> 3
            lastUsbState -> 2
            lastWiredState -> 1
            else -> 0
        }
        if (currentType != lastReportedRoutingType) {
            lastReportedRoutingType = currentType
            mainHandler.post { onRoutingChanged?.invoke() }
        }
    }

    /**
     * Clears the flags and resets audio directly on the caller's thread, then queues a forced
     * reroute that derives the route again from current hardware.
     */
    fun resetAllStates() {
        isHardMuted = false; isPttActive = false; isRxActive = false
        stopScoLocked(); toggleKeepAlive(false); audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = true; applyPocRouting(true)
    }

    /**
     * The receiver and callback are removed at once, so no new events arrive. The SCO, keep-alive
     * and proxy teardown runs on the worker after any routing already queued.
     */
    fun onDestroy() {
        try { context.unregisterReceiver(hardwareReceiver) } catch (_: Exception) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (deviceCallback as? AudioDeviceCallback)?.let { audioManager.unregisterAudioDeviceCallback(it) }
        }
        audioExecutor.execute {
            stopScoLocked()
            toggleKeepAlive(false)
            try {
                bluetoothAdapter?.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset)
            } catch (_: Exception) {}
        }
    }
}
