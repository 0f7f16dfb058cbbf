/*
 * Covers the screens opened from Main's menu: channel list, online users and logout. fromMenu
 * walks Main, then MenuActivity, then whatever the tapped row starts, using the intents
 * Robolectric records. Each test sets main with login() before calling fromMenu.
 */
package com.poc.global

import android.graphics.Color
import android.view.View
import android.widget.ListView
import android.widget.TextView
import host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Channels, online users, logout: all from Main's menu. */
class MenuTest : AppTest() {

    /**
     * Set by each test before fromMenu is called, because fromMenu clicks through this controller.
     */
    private lateinit var main: ActivityController<MainActivity>

    /** Main's btnMenu, then a menu row: returns the screen that row opens. */
    private fun fromMenu(item: Int): ActivityController<*> {
        main.get().findViewById<View>(R.id.btnMenu).performClick()
        val menu = Robolectric.buildActivity(MenuActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        menu.get().findViewById<View>(item).performClick()
        // Rows that start no activity, such as logout, return the menu itself, so the caller can
        // check that it finished.
        val next = shadowOf(app).nextStartedActivity ?: return menu
        // Builds the activity class named in the recorded intent, passing that intent, so the
        // screen sees the same extras the app sent.
        return Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup()
    }

    @Test
    fun channelListSwitchesChannelAndMainShowsIt() {
        main = login()
        val sari = radio()
        val group = fromMenu(R.id.menuGroup).get() as GroupActivity
        val list = group.findViewById<ListView>(R.id.lvChannels)
        // The relay offers three channels.
        assertTrue(Host.until { list.adapter.count == 3 })
        val rows = (0 until 3).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("Umum", "Patroli", "Info"), rows.map { it.findViewById<TextView>(R.id.tvChannelName).text.toString() })
        // The current channel (Umum) is drawn orange and the others white.
        assertEquals(Color.parseColor("#FF9800"), rows[0].findViewById<TextView>(R.id.tvChannelName).currentTextColor)
        assertEquals(Color.WHITE, rows[1].findViewById<TextView>(R.id.tvChannelName).currentTextColor)

        // Taps row 1, Patroli, which is channel 2.
        list.performItemClick(rows[1], 1, 1)
        // peek leaves the intent queued; the next line takes it and delivers it to the running
        // Main as a new intent.
        assertTrue(Host.until { shadowOf(app).peekNextStartedActivity()?.getBooleanExtra("channel_switched", false) == true })
        main.newIntent(shadowOf(app).nextStartedActivity)
        assertEquals("Patroli (HALF DUPLEX)", main.get().findViewById<TextView>(R.id.tvChannelName).text.toString())
        // Leaving Umum must be announced to Sari as user_left for Budi.
        assertTrue(Host.until { sari.of("user_left").any { it.contains(BUDI) } })
    }

    @Test
    fun channelListIsUsableAgainWhenTheSwitchEndedWhileItWasPaused() {
        main = login()
        val group = fromMenu(R.id.menuGroup)
        val list = group.get().findViewById<ListView>(R.id.lvChannels)
        assertTrue(Host.until { list.adapter.count == 3 })
        // The switch is started and the screen is then paused before the switch completes.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        group.pause()
        val ws = WebSocketManager.getInstance(app)
        // The channel id is held as a string, so 2 becomes "2".
        assertTrue(Host.until { ws.currentChannelId == "2" && !ws.isTransitioning })
        group.resume()
        // Although the completion arrived while the screen was paused, the list must be enabled
        // again on resume.
        assertTrue(list.isEnabled)
    }

    @Test
    fun switchReplyWithoutPayloadEndsTheTransitionAndTellsTheList() {
        main = login()
        fromMenu(R.id.menuGroup)
        // A success reply with no payload is treated as a failure: the app shows the "Gagal pindah
        // channel" toast and the transition flag is cleared.
        relay.command(BUDI, JSONObject().put("type", "switch_channel_success").toString())
        assertTrue(Host.until { ShadowToast.getTextOfLatestToast()?.startsWith("Gagal pindah channel") == true })
        assertTrue(!WebSocketManager.getInstance(app).isTransitioning)
    }

    @Test
    fun channelListClosesWithAToastWhenOffline() {
        // No login here, so the connection is down and the channel list closes at once.
        val group = Robolectric.buildActivity(GroupActivity::class.java).setup().get()
        assertEquals("Koneksi terputus", ShadowToast.getTextOfLatestToast())
        assertTrue(group.isFinishing)
    }

    @Test
    fun onlineUsersFollowJoinsAndLeaves() {
        main = login()
        val users = fromMenu(R.id.menuUser).get() as UserActivity
        val list = users.findViewById<ListView>(R.id.lvUsers)
        // At first only Budi is online.
        assertTrue(Host.until { list.adapter.count == 1 })
        val sari = radio()
        assertTrue(Host.until { list.adapter.count == 2 })
        // Sari, joining later, is the second row.
        assertEquals("Sari", (list.adapter.getItem(1) as WebSocketManager.UserModel).username)
        // The empty-list text is hidden once there are users.
        assertEquals(View.GONE, users.findViewById<View>(R.id.tvEmptyUsers).visibility)
        sari.closeBlocking()
        assertTrue(Host.until { list.adapter.count == 1 })
    }

    @Test
    fun logoutDisconnectsForGood() {
        main = login()
        val sari = radio()
        val menu = fromMenu(R.id.menuLogout).get()
        assertTrue(menu.isFinishing)
        assertTrue(Host.until { sari.of("user_left").any { it.contains(BUDI) } })
        // Waits 4 s, time enough for a reconnect to show if one were scheduled. Exactly one login
        // and no connection prove that logout stops retries.
        Host.pump(4000)
        assertTrue(!WebSocketManager.getInstance(app).isConnected)
        assertEquals(1, relay.received.count { it == "$BUDI login" })
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
