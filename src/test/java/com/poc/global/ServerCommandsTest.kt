/*
 * Drives commands the relay sends to Budi alone: ping, permission change, forced logout,
 * interrupted TX and the talk time limit. startTx presses the screen PTT and waits until the relay
 * has seen user_speaking, so that each TX test starts from an active transmission.
 */
package com.poc.global

import android.view.MotionEvent
import android.widget.ImageButton
import android.widget.TextView
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Commands the relay sends to one user. */
class ServerCommandsTest : AppTest() {

    /**
     * Overrides AppTest's talkLimitMs with 3000 ms. talkTimeLimitEndsALongTx depends on this to
     * see the limit end a held TX.
     */
    override val talkLimitMs = 3000L

    private fun startTx(main: MainActivity) {
        touch(main.findViewById<ImageButton>(R.id.btnPtt), MotionEvent.ACTION_DOWN)
        assertTrue(Host.until { relay.received.contains("$BUDI user_speaking") })
    }

    @Test
    fun pingPermissionAndForceLogout() {
        val main = login().get()
        relay.command(BUDI, """{"type":"ping"}""")
        assertTrue(Host.until { relay.received.contains("$BUDI pong") })
        // An RX permission shows in the channel label as "(RX)".
        relay.command(BUDI, """{"type":"update_permission","payload":{"permission":"RX"}}""")
        assertTrue(Host.until { main.findViewById<TextView>(R.id.tvChannelName).text.toString() == "Umum (RX)" })
        relay.command(BUDI, """{"type":"force_logout"}""")
        assertTrue(Host.until { !WebSocketManager.getInstance(app).isConnected })
        // After a forced logout there is no reconnect: 4 s later the relay still counts a single
        // login.
        Host.pump(4000)
        assertEquals(1, relay.received.count { it == "$BUDI login" })
    }

    @Test
    fun txInterruptedStopsTxWithItsMessage() {
        val main = login().get()
        startTx(main)
        relay.command(BUDI, """{"type":"tx_interrupted","payload":{"message":"Dihentikan operator"}}""")
        // The toast uses the message text from the command's payload.
        assertTrue(Host.until { ShadowToast.getTextOfLatestToast() == "Dihentikan operator" })
        assertTrue(Host.until { !PTTManager.getInstance(app).isTransmitting() })
    }

    @Test
    fun talkTimeLimitEndsALongTx() {
        val main = login().get()
        // The button is never released; only the limit can end this TX.
        startTx(main)
        assertTrue(Host.until { ShadowToast.getTextOfLatestToast() == "Batas bicara habis" })
        assertFalse(PTTManager.getInstance(app).isTransmitting())
    }
}
