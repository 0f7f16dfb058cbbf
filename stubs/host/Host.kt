// Stand-in for the device that hosts the app: what a phone would supply under Robolectric (device
// id, granted permissions, a microphone tone, a last known location, tone playback), and the
// main-looper pump that lets real threads (OkHttp, audio workers) and posted work run together.
package host

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.poc.global.R
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object Host {
    /** 16 hex digits; DeviceInfo keeps the first 11 decimal digits: 31416592653 (Budi in relay-data.json). */
    const val ANDROID_ID = "3a1416b5926c5358"
    const val LAT = -6.2088
    const val LNG = 106.8456

    /** Names of the tones (raw/push, end, rx) that MediaPlayer was asked to play, in order. */
    val tones = CopyOnWriteArrayList<String>()

    fun prepare(app: Application, androidId: String = ANDROID_ID) {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS
        )
        // Microphone: a 440 Hz tone at a speaking level, paced like a real 16 kHz source.
        var phase = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (4000 * sin(2 * PI * 440 * phase++ / 16000)).toInt().toShort()
                Thread.sleep(sizeInShorts / 16L)
                return sizeInShorts
            }
        })
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = LAT; longitude = LNG; accuracy = 5f; time = System.currentTimeMillis()
        })
        // Tones: each raw file is known by its offset in the resource package.
        val offsets = mapOf(R.raw.push to "push", R.raw.end to "end", R.raw.rx to "rx")
            .mapKeys { (id, _) -> app.resources.openRawResourceFd(id).use { it.startOffset } }
        tones.clear()
        DataSource.setFileDescriptorTransform { _, offset -> offsets[offset]?.let { tones.add(it) }; "tone:$offset" }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
    }

    /** Runs posted main-thread work while real time passes, the clock keeping step. */
    fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        } while (System.currentTimeMillis() < end)
    }

    /** Pumps until the condition holds; false after the timeout. */
    fun until(timeoutMs: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            pump(20)
        }
        return true
    }
}
