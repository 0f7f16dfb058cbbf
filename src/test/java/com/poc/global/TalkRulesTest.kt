/*
 * Checks the rules that can refuse or shape a transmission: RX-only permission, a half-duplex
 * channel another radio holds, toggle mode, refused audio focus, and a press made while offline.
 * onChannel moves both Budi and Sari to a channel and waits for Main's label. press holds the
 * screen PTT for 1.5 s and then releases it, after which a test checks what Sari received.
 */
package com.poc.global

import android.content.Context
import android.media.AudioManager
import android.view.MotionEvent
import android.widget.ImageButton
import android.widget.TextView
import host.Host
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rules that talking rests on: RX permission, a busy channel, toggle mode. */
class TalkRulesTest : AppTest() {

    /**
     * True once Sari has received a user_speaking message from Budi with the given state.
     */
    private fun sendsFrom(radio: Radio, speaking: Boolean) =
        radio.of("user_speaking").any { it.contains(BUDI) && it.contains("\"speaking\":$speaking") }

    /** Budi (Main) and the other radio both move to the channel. */
    private fun onChannel(id: Int, shown: String): Pair<MainActivity, Radio> {
        val main = login().get()
        val sari = radio()
        // Sari asks the relay to move itself, and Budi moves through WebSocketManager, so both end
        // up on the same channel.
        sari.send(sari.msg("switch_channel", JSONObject().put("channelId", id)))
        WebSocketManager.getInstance(app).switchChannel(id)
        assertTrue(Host.until { main.findViewById<TextView>(R.id.tvChannelName).text.toString() == shown })
        // Gives the switch 1.2 s to settle before the test acts.
        Host.pump(1200)
        return main to sari
    }

    private fun press(main: MainActivity) {
        val ptt = main.findViewById<ImageButton>(R.id.btnPtt)
        touch(ptt, MotionEvent.ACTION_DOWN)
        // Holds 1.5 s, then waits 1 s after release so that refused or late effects can arrive.
        Host.pump(1500)
        touch(ptt, MotionEvent.ACTION_UP)
        Host.pump(1000)
    }

    @Test
    fun rxPermissionRefusesTxWithItsMessage() {
        // Channel 3, Info, grants Budi only RX.
        val (main, sari) = onChannel(3, "Info (RX)")
        press(main)
        assertTrue(Host.until { ShadowToast.getTextOfLatestToast() == "Mode RX: Anda tidak diizinkan untuk bicara" })
        // A refusal sends neither a speaking=true message nor any audio frame.
        assertTrue(!sendsFrom(sari, true) && sari.frames.isEmpty())
    }

    @Test
    fun busyHalfDuplexChannelRefusesTx() {
        // Channel 2, Patroli, is half duplex, so Sari speaking there makes the channel busy.
        val (main, sari) = onChannel(2, "Patroli (HALF DUPLEX)")
        sari.speaking(true)
        assertTrue(Host.until { main.findViewById<TextView>(R.id.tvLastSpeaking).text.toString() == "Bicara: Sari" })
        press(main)
        assertTrue(Host.until { ShadowToast.getTextOfLatestToast() == "Jalur Sibuk: Sari" })
        assertTrue(!sendsFrom(sari, true) && sari.frames.isEmpty())
    }

    @Test
    fun toggleModeFlipsTxOnEachPress() {
        // Toggle mode is written before login, so the app reads it from the start.
        app.getSharedPreferences("PTT_SETTINGS", Context.MODE_PRIVATE).edit().putBoolean("PTT_TOGGLE_ENABLED", true).commit()
        val main = login().get()
        val sari = radio()
        Host.pump(600) // the fake clock starts near 0; a device's uptime is past the 600 ms press window
        press(main)
        // In toggle mode, one down-up press starts TX, and TX continues after the release.
        assertTrue(Host.until { sendsFrom(sari, true) } && PTTManager.getInstance(app).isTransmitting())
        // The release of the first press must not send speaking=false.
        assertTrue(!sendsFrom(sari, false))
        press(main)
        // The second press stops TX and sends speaking=false.
        assertTrue(Host.until { sendsFrom(sari, false) && !PTTManager.getInstance(app).isTransmitting() })
    }

    @Test
    fun refusedAudioFocusUnmutesTheMicAgain() {
        val main = login().get()
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The next audio focus request fails.
        shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        press(main)
        // Without focus, TX does not start and the mic is not left muted.
        assertTrue(!PTTManager.getInstance(app).isTransmitting() && !am.isMicrophoneMute)
    }

    @Test
    fun pressReleasedWhileOfflineStartsNoTxLater() {
        login()
        val ws = WebSocketManager.getInstance(app)
        relay.stop(1000)
        assertTrue(Host.until { !ws.isConnected })
        // Press and release happen while disconnected, 100 ms apart.
        ws.sendSpeakingStatus(true)
        Host.pump(100)
        ws.sendSpeakingStatus(false)
        Host.pump(1500)
        // 1.5 s later the released press has not turned into a TX.
        assertTrue(!ws.isUserCurrentlySpeaking)
    }
}
