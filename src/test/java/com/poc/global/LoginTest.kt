/*
 * Covers the splash-to-Main login. A known device reaches Main with a foreground service
 * notification and the relay's user and channel shown. An unknown Android id leaves the splash
 * showing the failure and the id, and no next screen is started.
 */
package com.poc.global

import android.widget.TextView
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Start and log in. */
class LoginTest : AppTest() {

    @Test
    fun knownDeviceLogsInAndMainShowsTheRelaysUserAndChannel() {
        val main = login().get()
        // The service must have posted a foreground notification by the time Main is up.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals("Budi", main.findViewById<TextView>(R.id.tvWelcome).text.toString())
        assertEquals("ID: $BUDI", main.findViewById<TextView>(R.id.tvUserId).text.toString())
        assertEquals("Umum (FULL DUPLEX)", main.findViewById<TextView>(R.id.tvChannelName).text.toString())
        // Online is only reached once the connection is up, so the test polls for it.
        assertTrue(Host.until { main.findViewById<TextView>(R.id.tvStatus).text.toString() == "Online" })
    }

    @Test
    fun unknownDeviceShowsTheFailureAndItsIdOnSplash() {
        // Prepares the host with a device id that the relay does not know.
        Host.prepare(app, "9999999999900000")
        val status = Robolectric.buildActivity(SplashActivity::class.java).setup().get().findViewById<TextView>(R.id.tvLoadingStatus)
        assertTrue(Host.until { status.text.contains("Perangkat tidak terdaftar") })
        // The splash shows the device id, of which this is a prefix, so that the device can be
        // registered.
        assertTrue(status.text.contains("99999999999"))
        // Waits 500 ms, so that any late navigation would have had time to be recorded before the
        // check.
        Host.pump(500)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
