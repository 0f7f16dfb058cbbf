package com.poc.global

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Plays the relay's Opus frames: packets wait in a bounded queue, a worker decodes them and writes
 * 16 kHz mono PCM to an AudioTrack. Packets that arrive before start() wait in the queue.
 */
class AudioPlayer(
    private val context: Context,
    private val audioUtils: AudioUtils
) : WebSocketManager.AudioPlayerProxy {

    private val queue = LinkedBlockingQueue<ByteArray>(MAX_QUEUE)
    private val opus = OpusCodec().apply {
        init()
        setSampleRate(SAMPLE_RATE)
    }
    private val soundManager = SoundManager.getInstance(context)

    @Volatile private var track: AudioTrack? = null
    @Volatile private var isRunning = false
    @Volatile private var isRemoteSpeaking = false
    @Volatile private var framesWritten = 0L
    private var worker: Thread? = null

    fun playAudio(data: ByteArray) {
        // The oldest packet gives way when the queue is full, so latency stays bounded.
        if (!queue.offer(data)) {
            queue.poll()
            queue.offer(data)
        }
    }

    @Synchronized
    override fun start() {
        if (isRunning) return
        try {
            val minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val stream = if (audioUtils.isHeadsetMode) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC
            @Suppress("DEPRECATION")
            val newTrack = AudioTrack(stream, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize.coerceAtLeast(MIN_BUFFER_BYTES), AudioTrack.MODE_STREAM)
            newTrack.play()
            framesWritten = 0
            track = newTrack
            isRunning = true
            worker = thread(name = "PTT-Player-Worker", priority = Thread.MAX_PRIORITY) { playLoop() }
            Log.d(TAG, "Player started")
        } catch (e: Exception) {
            Log.e(TAG, "Player start failed: ${e.message}")
        }
    }

    private fun playLoop() {
        while (isRunning) {
            val packet = queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
            val pcm = opus.decode(packet) ?: continue
            val bytes = ByteArray(pcm.size * 2)
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm)
            val written = track?.write(bytes, 0, bytes.size) ?: break
            if (written > 0) framesWritten += written / 2
        }
    }

    @Synchronized
    override fun stop() {
        isRunning = false
        worker?.join(500)
        worker = null
        queue.clear()
        track?.let {
            try { it.stop() } catch (_: Exception) {}
            it.release()
        }
        track = null
    }

    override fun stopAudioHardware() {
        queue.clear()
        track?.let {
            try {
                it.pause(); it.flush()
                if (isRunning) it.play()
            } catch (_: Exception) {}
        }
        framesWritten = 0
    }

    override fun setRemoteSpeaking(isSpeaking: Boolean) {
        if (isSpeaking == isRemoteSpeaking) return
        isRemoteSpeaking = isSpeaking
        soundManager.play(if (isSpeaking) SoundManager.DefaultSound.RX_START else SoundManager.DefaultSound.RX_END)
    }

    /** True while written audio has not been played out yet. */
    override fun isAudioPlayingHardware(): Boolean {
        val t = track ?: return false
        return t.playState == AudioTrack.PLAYSTATE_PLAYING && t.playbackHeadPosition.toLong() < framesWritten
    }

    override fun getQueueSize(): Int = queue.size

    override fun refreshSpeakerGain() {
        audioUtils.refreshSpeakerGain()
    }

    companion object {
        private const val TAG = "AudioPlayer_POC"
        private const val SAMPLE_RATE = 16000
        private const val MIN_BUFFER_BYTES = 6400
        private const val MAX_QUEUE = 50
    }
}
