package com.poc.global

import android.util.Log
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder

/**
 * Mono Opus voice codec (pure-Java concentus). Encoder and decoder are built on first use with the
 * sample rate and bitrate set at that time.
 */
class OpusCodec {

    private var sampleRate = 16000
    private var bitrate = 16000
    private var encoder: OpusEncoder? = null
    private var decoder: OpusDecoder? = null

    fun init() {
        release()
    }

    fun setSampleRate(rate: Int) {
        sampleRate = rate
        release()
    }

    fun setBitrate(bps: Int) {
        bitrate = bps
        encoder?.bitrate = bps
    }

    fun encode(pcm: ShortArray, frameSize: Int): ByteArray? {
        return try {
            val enc = encoder ?: OpusEncoder(sampleRate, 1, OpusApplication.OPUS_APPLICATION_VOIP).also {
                it.bitrate = bitrate
                encoder = it
            }
            val out = ByteArray(MAX_PACKET_BYTES)
            val len = enc.encode(pcm, 0, frameSize, out, 0, out.size)
            out.copyOf(len)
        } catch (e: Exception) {
            Log.e(TAG, "Encode failed: ${e.message}")
            null
        }
    }

    /** Returns the decoded samples of one packet, or null when it can't be decoded. */
    fun decode(packet: ByteArray): ShortArray? {
        return try {
            val dec = decoder ?: OpusDecoder(sampleRate, 1).also { decoder = it }
            val pcm = ShortArray(sampleRate * MAX_FRAME_MS / 1000)
            val samples = dec.decode(packet, 0, packet.size, pcm, 0, pcm.size, false)
            pcm.copyOf(samples)
        } catch (e: Exception) {
            Log.e(TAG, "Decode failed: ${e.message}")
            null
        }
    }

    fun release() {
        encoder = null
        decoder = null
    }

    companion object {
        private const val TAG = "OpusCodec_POC"
        private const val MAX_PACKET_BYTES = 1275
        private const val MAX_FRAME_MS = 120
    }
}
