/*
 * Checks the receive path end to end: another radio announces it is speaking, Main names it and an
 * rx tone plays, then Opus frames from that radio come out of AudioTrack. A Robolectric audio data
 * listener captures the played samples. When the radio stops, Main switches to a "last speaker"
 * line.
 */
package com.poc.global

import android.widget.TextView
import host.Host
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAudioTrack

/** Another radio talks; Main shows it and AudioPlayer plays the decoded voice. */
class ListenTest : AppTest() {

    @Test
    fun voiceOfAnotherRadioIsShownDecodedAndPlayed() {
        val played = CopyOnWriteArrayList<Short>()
        ShadowAudioTrack.addAudioDataListener { _, data, _ ->
            val shorts = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            while (shorts.hasRemaining()) played.add(shorts.get())
        }
        val main = login().get()
        val lastSpeaking = main.findViewById<TextView>(R.id.tvLastSpeaking)
        val sari = radio()
        sari.speaking(true)
        assertTrue(Host.until { lastSpeaking.text.toString() == "Bicara: Sari" })
        assertTrue(Host.until { "rx" in Host.tones })

        val encoder = OpusCodec().apply { init(); setSampleRate(16000); setBitrate(16000) }
        var n = 0
        repeat(40) {
            // 320 samples at 16 kHz is 20 ms, so 40 frames carry 800 ms of a 500 Hz tone at
            // amplitude 6000. n keeps counting across frames, so the sine runs on without a break
            // between them.
            sari.send(encoder.encode(ShortArray(320) { (6000 * sin(2 * Math.PI * 500 * n++ / 16000)).toInt().toShort() }, 320))
            Host.pump(20)
        }
        // Waits for 20 frames' worth (6400 samples), half of what was sent.
        assertTrue(Host.until { played.size >= 320 * 20 })
        // A sine of amplitude 6000 has an RMS of about 4243, so a floor of 500 tells real voice
        // from silence.
        assertTrue(Math.sqrt(played.sumOf { it.toDouble() * it } / played.size) > 500)

        sari.speaking(false)
        assertTrue(Host.until { lastSpeaking.text.startsWith("Terakhir: Sari (") })
    }
}
