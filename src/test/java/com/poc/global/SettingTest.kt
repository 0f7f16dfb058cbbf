/*
 * Checks that the settings screen writes the SharedPreferences keys the app reads, and that the
 * values change behaviour. The first test flips controls, reads the stored keys, and follows them
 * into the recorder's gain, Main's virtual PTT and the push/end tones. The second covers PTT key
 * learning, where a learned key replaces the built-in key list until reset.
 */
package com.poc.global

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** The settings screen writes the keys the code reads, and they take effect. */
class SettingTest : AppTest() {

    /**
     * A getter, so each use fetches the PTT_SETTINGS preferences again.
     */
    private val prefs get() = app.getSharedPreferences("PTT_SETTINGS", Context.MODE_PRIVATE)

    /**
     * Clicks the views in the order the ids are given.
     */
    private fun click(screen: SettingActivity, vararg ids: Int) = ids.forEach { screen.findViewById<View>(it).performClick() }

    @Test
    fun controlsWriteTheirKeysAndTakeEffect() {
        val main = login()
        val screen = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // cbPttToggle is clicked twice so that it ends where it began, with false written.
        // rbGainOn sets gain 15, which shows as 1.5x (value divided by 10).
        click(screen, R.id.cbSoundPush, R.id.cbShowVirtualPtt, R.id.cbStartOnBoot, R.id.cbPttToggle, R.id.cbPttToggle, R.id.rbGainOn)
        // The defaults passed here are the opposite of what is expected, so a missing key fails
        // the check.
        assertFalse(prefs.getBoolean("ENABLE_SOUND_PUSH", true))
        assertTrue(prefs.getBoolean("ENABLE_START_ON_BOOT", false))
        assertFalse(prefs.getBoolean("PTT_TOGGLE_ENABLED", true))
        assertEquals(15, prefs.getInt("MIC_GAIN_VALUE", 10))
        assertEquals("1.5x", screen.findViewById<TextView>(R.id.tvMicGainValue).text.toString())
        val ptt = PTTManager.getInstance(app)
        // Reads PTTManager's private audioRecorder and its currentMicMultiplier by reflection to
        // see that the gain reached the recorder: 15 becomes 1.5f.
        val recorder = ptt.javaClass.getDeclaredField("audioRecorder").apply { isAccessible = true }.get(ptt)
        val multiplier = recorder.javaClass.getDeclaredField("currentMicMultiplier").apply { isAccessible = true }
        assertTrue(Host.until { multiplier.get(recorder) == 1.5f })

        // Pausing and resuming Main makes it apply the changed settings, so the virtual PTT
        // container is hidden.
        main.pause().resume()
        assertEquals(View.GONE, main.get().findViewById<View>(R.id.layoutVirtualPttContainer).visibility)
        // With toggle mode off, key down starts TX and key up ends it.
        main.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
        assertTrue(Host.until { relay.received.contains("$BUDI user_speaking") })
        main.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK))
        assertTrue(Host.until { "end" in Host.tones })
        // With sound push turned off, the end tone still plays but the push tone does not.
        assertFalse("push" in Host.tones)
    }

    @Test
    fun learnedKeyReplacesTheBuiltInListUntilResetAndCancelStoresNothing() {
        val screen = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val overlay = screen.findViewById<View>(R.id.layoutRecordingOverlay)
        // Opening recording and cancelling it hides the overlay, so the key pressed next is not
        // stored.
        click(screen, R.id.btnSetPtt, R.id.btnCancelRecording)
        assertEquals(View.GONE, overlay.visibility)
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA))
        assertFalse(prefs.contains("PTT_KEY_CODE"))

        click(screen, R.id.btnSetPtt)
        assertEquals(View.VISIBLE, overlay.visibility)
        // While the overlay is shown, the next key press is stored as PTT_KEY_CODE and closes the
        // overlay.
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA))
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(KeyEvent.KEYCODE_CAMERA, prefs.getInt("PTT_KEY_CODE", 0))
        assertTrue(PTTManager.isPttKey(KeyEvent.KEYCODE_CAMERA))
        // A learned key replaces the built-in list, so the headset hook no longer counts as PTT.
        assertFalse(PTTManager.isPttKey(KeyEvent.KEYCODE_HEADSETHOOK))

        click(screen, R.id.btnResetToDefault)
        // Reset removes the learned key, and the built-in keys apply again.
        assertFalse(PTTManager.isPttKey(KeyEvent.KEYCODE_CAMERA))
        assertTrue(PTTManager.isPttKey(KeyEvent.KEYCODE_HEADSETHOOK))
    }
}
