package com.poc.global

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.KeyEvent
import host.Host
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** PTT broadcasts, start on boot, staying connected: as Android delivers them. */
class SystemTest : AppTest() {

    /** Delivers what PTTReceiver started to the running PTTService, as Android would. */
    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        Host.pump(50)
        shadowOf(app).nextStartedService?.let { service.onStartCommand(it, 0, 2) }
    }

    private fun speaking(radio: Radio, on: Boolean) = Host.until { radio.of("user_speaking").any { it.contains(BUDI) && it.contains("\"speaking\":$on") } }

    @Test
    fun pttBroadcastsStartAndStopTx() {
        login()
        val sari = radio()
        broadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 79, 1)))
        assertNull(shadowOf(app).nextStartedService)
        broadcast(Intent("android.intent.action.PTT_BUTTON_DOWN"))
        assertTrue(speaking(sari, true))
        broadcast(Intent("android.intent.action.PTT_BUTTON_UP"))
        assertTrue(speaking(sari, false))
    }

    @Test
    fun bootStartsSplashOnlyWhenEnabled() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.pump(50)
        assertNull(shadowOf(app).nextStartedActivity)
        app.getSharedPreferences("PTT_SETTINGS", Context.MODE_PRIVATE).edit().putBoolean("ENABLE_START_ON_BOOT", true).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.pump(50)
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun lostRelayIsReconnectedAndLoggedInAgain() {
        login()
        val ws = WebSocketManager.getInstance(app)
        // The relay comes back only after a retry met its closed port: the loss counts one attempt, that refusal a second.
        // The app notices the stopped relay only when a ping fails, up to 10 s later.
        val retries = WebSocketManager::class.java.getDeclaredField("reconnectAttempt").apply { isAccessible = true }
        relay.stop(1000)
        assertTrue(Host.until(25000) { retries.getInt(ws) >= 2 })
        relay = startRelay()
        assertTrue(Host.until(15000) { ws.isConnected && relay.received.contains("$BUDI login") })

        relay.stop(1000)
        assertTrue(Host.until(25000) { retries.getInt(ws) >= 2 })
        // The next retry hangs on a port that never answers; the network callback drops it while it is in flight.
        val stalled = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", 3000)) }
        val held = CompletableFuture.supplyAsync { stalled.accept() }
        assertTrue(Host.until { held.isDone })
        stalled.close()
        relay = startRelay()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        assertTrue(Host.until(15000) { ws.isConnected && relay.received.contains("$BUDI login") })
        held.get().close()
    }

    @Test
    fun channelTapWhileReconnectingThenNetworkReturnKeepsTheNewConnectionUsable() {
        val main = login().get()
        val ws = WebSocketManager.getInstance(app)
        relay.stop(1000)
        assertTrue(Host.until { !ws.isConnected })
        // Something takes the next attempt's connection and never answers it.
        val stalled = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", 3000)) }
        val held = CompletableFuture.supplyAsync { stalled.accept() }
        assertTrue(Host.until { held.isDone })
        ws.switchChannel(2)
        stalled.close()
        relay = startRelay()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        assertTrue(Host.until(15000) { shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }; ws.isConnected })
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
        assertTrue(Host.until { relay.received.contains("$BUDI user_speaking") })
        held.get().close()
    }
}
