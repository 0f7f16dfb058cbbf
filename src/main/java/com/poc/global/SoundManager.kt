/*
 * Singleton that plays short bundled tones for PTT and receive events, each through a new
 * MediaPlayer. refreshSettings copies the per-sound enable flags from the PTT_SETTINGS preferences
 * into volatile fields. getInstance runs it once at creation, and it must be called again after
 * those preferences change. play stops any earlier player of the same type, then builds and starts
 * a new one routed by the AudioUtils headset state and records it in activePlayers. Completion,
 * error, stop and stopAll remove the entry and release the player.
 */
package com.poc.global

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * SoundManager - plays short feedback tones for PTT and RX events,
 * routed according to the headset state.
 */
class SoundManager private constructor(private val context: Context) {
    
    private val TAG = "SoundManager_POC"
    private val PREFS_NAME = "PTT_SETTINGS"
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    
    // Thread-safe map of currently playing sounds
    private val activePlayers = ConcurrentHashMap<DefaultSound, MediaPlayer>()
    
    /**
     * Volatile so that a refreshSettings call on one thread is seen by play on another.
     */
    @Volatile private var isSoundPushEnabled = true
    @Volatile private var isSoundEndEnabled = true
    @Volatile private var isSoundRxEnabled = true

    // Definisi Resource dan Volume Default
    enum class DefaultSound(val resId: Int, val volume: Float) {
        /**
         * Volume is a 0 to 1 scale applied to both channels, relative to the current stream
         * volume.
         */
        PTT_START(R.raw.push, 0.4f),
        PTT_END(R.raw.end, 0.5f),
        RX_START(R.raw.rx, 0.4f),
        RX_END(R.raw.end, 0.4f)      // Reused end tone
    }

    companion object {
        @Volatile
        private var INSTANCE: SoundManager? = null

        fun getInstance(context: Context): SoundManager {
            // Double-checked locking builds one instance. It keeps the application context, which
            // lives as long as the process.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SoundManager(context.applicationContext).also {
                    INSTANCE = it
                    // Until this first load the flags keep their default of true.
                    it.refreshSettings()
                }
            }
        }
    }

    fun refreshSettings() {
        // A missing key counts as enabled.
        isSoundPushEnabled = prefs.getBoolean("ENABLE_SOUND_PUSH", true)
        isSoundEndEnabled = prefs.getBoolean("ENABLE_SOUND_END", true)
        isSoundRxEnabled = prefs.getBoolean("ENABLE_SOUND_RX", true)
    }

    fun play(type: DefaultSound) {
        val isEnabled = when (type) {
            DefaultSound.PTT_START -> isSoundPushEnabled
            // Both end tones share a single enable flag.
            DefaultSound.PTT_END, DefaultSound.RX_END -> isSoundEndEnabled
            DefaultSound.RX_START -> isSoundRxEnabled
        }
        if (!isEnabled) return

        // A repeat of the same tone replaces the running one instead of overlapping it.
        stop(type)

        val player = MediaPlayer()
        try {
            // Safety check for raw resources
            val afd = try {
                // This throws for an unknown id. A null result from either this failure or the
                // call itself releases the player and returns without playing.
                context.resources.openRawResourceFd(type.resId)
            } catch (e: Exception) {
                Log.e(TAG, "Resource ID ${type.resId} missing")
                null
            } ?: return releasePlayer(player)

            // MediaPlayer keeps its own copy of the descriptor, so it is closed once setDataSource
            // returns or throws.
            afd.use { player.setDataSource(it.fileDescriptor, it.startOffset, it.length) }

            // SINKRONISASI DENGAN AUDIOUTILS: Pilih jalur output berdasarkan status headset
            val audioUtils = AudioUtils.getInstance(context)
            // Only used below Lollipop. From Lollipop on, the attributes below decide the routing.
            val streamType = if (audioUtils.isHeadsetMode) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Voice communication usage with a headset, sonification otherwise
                val attrUsage = if (audioUtils.isHeadsetMode) {
                    AudioAttributes.USAGE_VOICE_COMMUNICATION 
                } else {
                    AudioAttributes.USAGE_ASSISTANCE_SONIFICATION
                }

                val attributes = AudioAttributes.Builder()
                    .setUsage(attrUsage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                player.setAudioAttributes(attributes)
            } else {
                @Suppress("DEPRECATION")
                player.setAudioStreamType(streamType)
            }

            player.setVolume(type.volume, type.volume)

            player.setOnCompletionListener { mp ->
                activePlayers.remove(type)
                releasePlayer(mp)
            }

            player.setOnErrorListener { mp, _, _ ->
                activePlayers.remove(type)
                releasePlayer(mp)
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                true
            }

            // Synchronous prepare, so play blocks its calling thread until the tone is ready.
            player.prepare()
            player.start()
            // The player is stored only after start succeeds. Any earlier exception leaves no
            // entry in the map and releases the player.
            activePlayers[type] = player

        } catch (e: Exception) {
            Log.e(TAG, "Error playing ${type.name}: ${e.message}")
            releasePlayer(player)
        }
    }

    fun stop(type: DefaultSound) {
        activePlayers[type]?.let { player ->
            try {
                // isPlaying can throw on a player in a bad state. That is ignored, and finally
                // still releases the player and drops the entry.
                if (player.isPlaying) player.stop()
            } catch (e: Exception) {
                // Ignore
            } finally {
                releasePlayer(player)
                activePlayers.remove(type)
            }
        }
    }
    
    private fun releasePlayer(player: MediaPlayer?) {
         try {
             // Exceptions are swallowed, so releasing a player twice (for example after a stop and
             // then a listener) doesn't reach the caller.
             player?.reset()
             player?.release()
         } catch (e: Exception) {
             // Ignore
         }
    }

    fun stopAll() {
        // ConcurrentMap iterator is safe
        for (type in activePlayers.keys) {
            // stop removes entries while this loop runs, and the map's iterator tolerates that.
            stop(type)
        }
    }
}
