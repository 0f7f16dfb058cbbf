/*
 * Covers the map and location sharing. Markers follow another radio's position, its speaking state
 * and its disconnect. Budi sends his last known location at login and again when PTT starts.
 */
package com.poc.global

import android.view.View
import host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Map, location sharing. */
class MapTest : AppTest() {

    @Test
    fun mapShowsOwnAndOtherMarkersAndDropsTheOneThatLeft() {
        val sari = radio()
        // The position is sent before Budi logs in, yet the map is still expected to show Sari at
        // it.
        sari.send(sari.msg("update_location", JSONObject().put("lat", -6.3).put("lng", 106.9)))
        val main = login().get()
        main.findViewById<View>(R.id.ivShortcutMaps).performClick()
        val maps = Robolectric.buildActivity(MapsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val map = maps.findViewById<MapView>(R.id.map)
        // Marker titles are sorted, so comparisons do not depend on overlay order.
        fun titles() = map.overlays.filterIsInstance<Marker>().map { it.title }.sorted()
        assertTrue(Host.until { titles() == listOf("Sari", "Saya (Anda)") })
        assertEquals(-6.3, map.overlays.filterIsInstance<Marker>().first { it.title == "Sari" }.position.latitude, 1e-6)

        sari.speaking(true)
        // While Sari speaks, her marker's title changes to the speaking label and the map zooms to
        // 18.
        assertTrue(Host.until { "📢 Sari is Speaking" in titles() })
        assertEquals(18.0, map.zoomLevelDouble, 0.01)
        sari.speaking(false)
        assertTrue(Host.until { titles() == listOf("Sari", "Saya (Anda)") })
        // Closing Sari's connection must remove her marker and leave only the own one.
        sari.closeBlocking()
        assertTrue(Host.until { titles() == listOf("Saya (Anda)") })
    }

    @Test
    fun loginAndPttStartShareTheLastKnownLocation() {
        val sari = radio()
        val main = login().get()
        // Keeps only location_update messages Sari received that carry Budi's userid.
        fun fromBudi() = sari.of("location_update").map { JSONObject(it) }.filter { it.getString("userid") == BUDI }
        assertTrue(Host.until { fromBudi().size == 1 })
        // The shared position is Host.LAT/Host.LNG, the location the host provides.
        assertEquals(Host.LAT, fromBudi()[0].getDouble("lat"), 1e-6)
        assertEquals(Host.LNG, fromBudi()[0].getDouble("lng"), 1e-6)
        // A headset-hook press starts PTT, and the test expects that to send a second location
        // update.
        main.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_HEADSETHOOK))
        assertTrue(Host.until { fromBudi().size == 2 })
    }
}
