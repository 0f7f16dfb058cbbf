/*
 * Covers talking: holding the screen PTT or the headset key sends user_speaking and Opus frames to
 * the other radio, and the push and end tones play. The frames are decoded here at 16 kHz to check
 * that they carry real voice from the recorder. A microphone that reports a dead object must make
 * the recorder's worker thread end.
 */
package com.poc.global

import android.media.AudioRecord
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.ImageButton
import host.Host
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAudioRecord

/** Talk by holding PTT, on the screen and with the hardware key. */
class TalkTest : AppTest() {

    /**
     * Root mean square of the samples, used as a loudness measure.
     */
    private fun rms(pcm: ShortArray) = Math.sqrt(pcm.sumOf { it.toDouble() * it } / pcm.size)

    @Test
    fun holdingPttSendsOpusVoiceToTheOtherRadio() {
        val sari = radio()
        val main = login().get()
        val ptt = main.findViewById<ImageButton>(R.id.btnPtt)
        touch(ptt, MotionEvent.ACTION_DOWN)
        assertTrue(Host.until { sari.of("user_speaking").any { it.contains("\"speaking\":true") && it.contains(BUDI) } })
        // Waits for at least 20 frames, about 400 ms at 20 ms per frame.
        assertTrue(Host.until { sari.frames.size >= 20 })
        touch(ptt, MotionEvent.ACTION_UP)
        assertTrue(Host.until { sari.of("user_speaking").any { it.contains("\"speaking\":false") && it.contains(BUDI) } })
        val decoder = OpusCodec().apply { init(); setSampleRate(16000) }
        // Only frames after the first 10 are checked, and frames that decode to null are dropped.
        val voice = sari.frames.drop(10).mapNotNull { decoder.decode(it) }
        // Every frame must decode to 320 samples, 20 ms at 16 kHz, with an average RMS above 500.
        assertTrue(voice.isNotEmpty() && voice.all { it.size == 320 } && voice.map { rms(it) }.average() > 500)
        assertTrue(Host.until { Host.tones.containsAll(listOf("push", "end")) })
    }

    @Test
    fun hardwareKeyTalksThroughMainsDispatchKeyEvent() {
        val sari = radio()
        val main = login().get()
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
        assertTrue(Host.until { sari.frames.isNotEmpty() })
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK))
        assertTrue(Host.until { sari.of("user_speaking").any { it.contains("\"speaking\":false") } })
    }

    @Test
    fun microphoneErrorsEndTheRecorderLoop() {
        // Every microphone read returns ERROR_DEAD_OBJECT.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean) =
                AudioRecord.ERROR_DEAD_OBJECT
        })
        login()
        Host.pump(2000) // past the restart that the first routing report asks for
        // The recorder's worker thread, named PTT-Mic-Worker, must no longer exist.
        assertTrue(Host.until { Thread.getAllStackTraces().keys.none { it.name == "PTT-Mic-Worker" } })
    }
}
