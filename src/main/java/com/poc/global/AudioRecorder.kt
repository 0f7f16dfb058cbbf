/*
 * Captures 16 kHz mono PCM from the microphone on a dedicated worker thread and gates it by
 * push-to-talk plus an RMS-driven envelope. It then filters, limits and Opus-encodes each 20 ms
 * frame, and hands the result to the WebSocket manager while it is connected. startEngine builds
 * the AudioRecord and spawns the worker; stopEngine and restartEngine only stop recording, and the
 * worker's finally block releases the recorder and noise suppressor after its loop exits.
 * setPttActive opens the gate after a delay on the main looper, and audioUtils routing changes
 * trigger a delayed restart.
 */
package com.poc.global

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.PI

/**
 * AudioRecorder - Procedural Audio Processing
 * Installed: Multi-Band EQ, Soft-Knee Limiter, and Anti-Thump Gate.
 */
class AudioRecorder(
    private val context: Context,
    private val wsManager: WebSocketManager,
    private val audioUtils: AudioUtils
) {

    /**
     * Volatile because startEngine assigns it on the caller's thread while the worker reads it and
     * nulls it in internalRelease.
     */
    @Volatile
    private var audioRecord: AudioRecord? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private val isEngineRunning = AtomicBoolean(false)
    /**
     * Set only by the delayed runnable and cleared by setPttActive(false) or stopEngine; the
     * worker reads it once per frame.
     */
    private val isPttGateOpen = AtomicBoolean(false)
    private val isReinitializing = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so a later setPttActive or stopEngine can cancel an open that is still pending.
     */
    private var pttDelayedRunnable: Runnable? = null

    @Volatile
    private var currentMicMultiplier = 1.0f

    // Opus encoder
    private val opus = OpusCodec().apply {
        init()
        setSampleRate(SAMPLE_RATE)
        setBitrate(OPUS_BITRATE)
    }
    
    /**
     * Gate gain in the range 0 to 1, written by the worker each frame and reset by setPttActive on
     * release.
     */
    @Volatile
    private var gateEnvelope = 0f
    
    // Transmit noise gate thresholds (PTT is primary, gate is secondary)
    private val RMS_THRESHOLD_OPEN = 14.0   // Low — let PTT users speak freely
    private val RMS_THRESHOLD_CLOSE = 10.0   // Very low
    private val PTT_ACTIVATE_DELAY_MS = 250L
    private val RESTART_DELAY_MS = 800L

    // Professional Biquad Filters
    // 1. High-Pass: Removes "Podpakka" (Handling noise)
    private val lowCut = BiquadFilter(BiquadFilter.Type.HIGH_PASS, SAMPLE_RATE, 80f, 0.7f, 0f)
    // 2. EQ Bands: Enhance Voice Clarity
    private val warmthBoost = BiquadFilter(BiquadFilter.Type.PEAK, SAMPLE_RATE, 280f, 0.8f, +6.0f)
    private val midPresence = BiquadFilter(BiquadFilter.Type.PEAK, SAMPLE_RATE, 1200f, 0.7f, +3.5f)
    // 3. Low-Pass: Removes Metallic "Sibilance"
    private val softenHighs = BiquadFilter(BiquadFilter.Type.LOW_PASS, SAMPLE_RATE, 4500f, 0.8f, 0f)

    init {
        // Restarts only if the engine is running, so a routing change while stopped does not start
        // recording.
        audioUtils.onRoutingChanged = {
            if(isEngineRunning.get()) {
                Log.d(TAG, "Hardware routing changed, restarting recorder...")
                restartEngine()
            }
        }
        refreshMicGain()
    }

    fun refreshMicGain() {
        currentMicMultiplier = audioUtils.refreshMicGain()
        Log.d(TAG, "Recorder Gain Updated: ${currentMicMultiplier}x")
    }

    fun startEngine() {
        if (isEngineRunning.get() || isReinitializing.get()) return

        // Four times the platform minimum, but never below 6400 bytes, which is 200 ms of 16-bit
        // mono at 16 kHz (32000 bytes per second).
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT) * 4
        
        try {
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufferSize.coerceAtLeast(6400)
            )
            // If initialization fails, internalRelease frees the object and isEngineRunning stays
            // false, so a later startEngine can try again.
            if (audioRecord?.state == AudioRecord.STATE_INITIALIZED) {
                applyHardwareEffects(audioRecord!!.audioSessionId)
                audioRecord?.startRecording()
                isEngineRunning.set(true)
                thread(name = "PTT-Mic-Worker", priority = Thread.MAX_PRIORITY) {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
                    processLoop()
                }
                Log.d(TAG, "Mic Engine Started (Locked @ 16kbps)")
            } else internalRelease()
        } catch (e: Exception) {
            Log.e(TAG, "Mic Init Failed: ${e.message}")
            isEngineRunning.set(false)
        }
    }

    fun setPttActive(active: Boolean) {
        // Cancelling first means a press released within 250 ms never opens the gate, and repeated
        // presses never stack openings.
        pttDelayedRunnable?.let { mainHandler.removeCallbacks(it) }
        if (active) {
            refreshMicGain()
            pttDelayedRunnable = Runnable {
                isPttGateOpen.set(true)
                Log.d(TAG, "PTT Gate Opened")
            }
            mainHandler.postDelayed(pttDelayedRunnable!!, PTT_ACTIVATE_DELAY_MS)
        } else {
            isPttGateOpen.set(false)
            // Reset envelope immediately when closing.
            gateEnvelope = 0f 
            Log.d(TAG, "PTT Gate Closed")
        }
    }

    private fun processLoop() {
        val buffer = ShortArray(FRAME_SAMPLES)
        val processed = ShortArray(FRAME_SAMPLES)

        try {
            while (isEngineRunning.get()) {
                val rec = audioRecord ?: break
                // When Bluetooth is available but SCO is not locked, each loop pauses 10 ms before
                // reading.
                if (audioUtils.isBluetoothAvailable() && !audioUtils.isScoLocked) {
                    Thread.sleep(10)
                }

                val read = rec.read(buffer, 0, FRAME_SAMPLES)
                // A negative error code ends the loop, which releases the recorder. Short reads are
                // dropped, so Opus only ever gets a full 320-sample frame.
                if (read < 0) break
                if (read < FRAME_SAMPLES) continue

                // Short reads are skipped, so the RMS always covers a full 320-sample frame.
                val rms = calculateRMS(buffer)
                val threshold = if (gateEnvelope > 0.5f) RMS_THRESHOLD_CLOSE else RMS_THRESHOLD_OPEN

                // Tracing loud frames from 0: the envelope goes 0.2, 0.4, 0.6 and then uses the
                // close threshold, reaching 1.0 after five frames (100 ms). Fading from 1.0 at
                // 0.08 per frame takes 13 frames, about 260 ms.
                if (isPttGateOpen.get()) {
                    // Gate ramps up quickly and fades out slowly.
                    gateEnvelope = if (rms > threshold) {
                        (gateEnvelope + 0.2f).coerceAtMost(1.0f)
                    } else {
                        (gateEnvelope - 0.08f).coerceAtLeast(0f)
                    }
                } else gateEnvelope = 0f

                // While the envelope is zero or the socket is down, nothing is filtered, encoded
                // or sent for that frame.
                if (gateEnvelope > 0 && wsManager.isConnected) {
                    for (i in 0 until read) {
                        // Mic gain is applied before filtering, so the EQ boosts act on the
                        // already amplified signal.
                        var s = buffer[i] * currentMicMultiplier

                        // Processing Chain
                        s = lowCut.process(s)
                        s = warmthBoost.process(s)
                        s = midPresence.process(s)
                        s = softenHighs.process(s)

                        // The gate scales the output after the filters, so the filter state is
                        // unaffected by gating.
                        s *= gateEnvelope

                        // Soft-knee limiting
                        if (Math.abs(s) > LIMIT_THRESHOLD) {
                            val sign = if (s > 0) 1f else -1f
                            val excess = (Math.abs(s) - LIMIT_THRESHOLD) / (LIMIT_MAX - LIMIT_THRESHOLD)
                            s = sign * (LIMIT_THRESHOLD + (LIMIT_MAX - LIMIT_THRESHOLD) * Math.tanh(excess.toDouble()).toFloat())
                        }
                        // The final clamp guards the Short conversion against overflow.
                        processed[i] = s.coerceIn(-32768f, 32767f).toInt().toShort()
                    }
                    // Encode with Opus
                    val encoded = opus.encode(processed, read)
                    if (encoded != null && encoded.isNotEmpty()) {
                        wsManager.sendAudioData(encoded)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Mic Loop Error", e)
        } finally {
            internalRelease()
        }
    }

    /**
     * For a constant amplitude of 14 across all samples, the result is exactly 14, which equals
     * the open threshold but does not exceed it.
     */
    private fun calculateRMS(buffer: ShortArray): Double {
        var sum = 0.0
        for (s in buffer) sum += s.toDouble() * s.toDouble()
        return Math.sqrt(sum / buffer.size)
    }

    private fun applyHardwareEffects(sessionId: Int) {
        if (NoiseSuppressor.isAvailable()) {
            // The hardware suppressor is optional; failure is only logged, and recording continues
            // without it.
            try { noiseSuppressor = NoiseSuppressor.create(sessionId)?.apply { setEnabled(true) } } catch (e: Exception) { Log.w(TAG, "Hardware NoiseSuppressor failed") }
        }
    }

    /**
     * Clears the running flag and stops recording so the worker exits and releases the recorder,
     * then starts again after 800 ms. Calls made while a restart is pending are ignored.
     */
    fun restartEngine() {
        if (isReinitializing.get()) return
        isReinitializing.set(true)
        isEngineRunning.set(false)
        stopRecording()
        mainHandler.postDelayed({
            isReinitializing.set(false)
            startEngine()
        }, RESTART_DELAY_MS)
    }

    /**
     * The recorder itself is released by the worker once its loop sees the cleared flag or a
     * failed read.
     */
    fun stopEngine() {
        isEngineRunning.set(false)
        isPttGateOpen.set(false)
        pttDelayedRunnable?.let { mainHandler.removeCallbacks(it) }
        stopRecording()
    }

    fun release() {
        stopEngine()
        // The encoder is released after the engine is told to stop, and any failure is ignored.
        try { opus.release() } catch (e: Exception) {}
    }

    /**
     * Stopping wakes a worker blocked in read; the worker then releases the recorder itself, so it
     * is never released during a read.
     */
    private fun stopRecording() {
        try { audioRecord?.stop() } catch (e: Exception) {}
    }

    private fun internalRelease() {
        try {
            noiseSuppressor?.release()
            noiseSuppressor = null
            // stop is called only if the recorder is still recording, and release always follows.
            audioRecord?.let { if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) it.stop(); it.release() }
            audioRecord = null
        } catch (e: Exception) {}
    }

    /**
     * A second-order IIR filter in transposed direct form II, with coefficients computed once from
     * the type, frequency, Q and gain. The constructor normalises all coefficients by a0.
     */
    class BiquadFilter(val type: Type, sampleRate: Int, freq: Float, q: Float, gainDB: Float) {
        enum class Type { HIGH_PASS, LOW_PASS, PEAK }
        private var a0 = 1f; private var b1 = 0f; private var b2 = 0f; private var a1 = 0f; private var a2 = 0f
        private var z1 = 0f; private var z2 = 0f
        private var b0 = 1f

        init {
            // Amplitude factor from dB: +6 dB gives 10^0.15 ≈ 1.41. A PEAK band's centre gain is
            // this value squared, about 2.0.
            val a = Math.pow(10.0, (gainDB / 40f).toDouble()).toFloat()
            // Normalised angular frequency; for example, 80 Hz at 16 kHz gives about 0.0314 rad.
            val w0 = 2f * PI.toFloat() * freq / sampleRate
            val alpha = (kotlin.math.sin(w0) / (2f * q))
            val cosw0 = kotlin.math.cos(w0)

            when(type) {
                Type.HIGH_PASS -> {
                    val v = (1f + cosw0) / 2f
                    b0 = v; b1 = -(1f + cosw0); b2 = v
                    a0 = 1f + alpha; a1 = -2f * cosw0; a2 = 1f - alpha
                }
                Type.LOW_PASS -> {
                    val v = (1f - cosw0) / 2f
                    b0 = v; b1 = 1f - cosw0; b2 = v
                    a0 = 1f + alpha; a1 = -2f * cosw0; a2 = 1f - alpha
                }
                Type.PEAK -> {
                    b0 = 1f + alpha * a; b1 = -2f * cosw0; b2 = 1f - alpha * a
                    a0 = 1f + alpha / a; a1 = -2f * cosw0; a2 = 1f - alpha / a
                }
            }

            // After division, a0 is treated as 1, which is why process never uses it.
            b0 /= a0; b1 /= a0; b2 /= a0; a1 /= a0; a2 /= a0
        }

        /**
         * z1 and z2 carry state between calls, so each instance must process a single stream's
         * samples in order.
         */
        fun process(input: Float): Float {
            val out = b0 * input + z1
            z1 = b1 * input - a1 * out + z2
            z2 = b2 * input - a2 * out
            return out
        }
    }

    companion object {
        private const val TAG = "AudioRecorder_POC"
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        /**
         * 320 samples at 16 kHz is 20 ms per frame.
         */
        private const val FRAME_SAMPLES = 320 // 20ms: 50 calls/sec, stable CPU usage
        private const val OPUS_BITRATE = 16000 // Fixed 16kbps Stable Opus
        /**
         * Samples are left untouched up to 12000; above that, tanh compresses the excess toward
         * 28000.
         */
        private const val LIMIT_THRESHOLD = 12000f
        private const val LIMIT_MAX = 28000f
    }
}
