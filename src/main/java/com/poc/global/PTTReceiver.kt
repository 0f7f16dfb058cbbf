/*
 * Listens for push-to-talk broadcasts and media-button key events, and forwards the accepted ones
 * to PTTService. An action filter runs first. MEDIA_BUTTON intents then also need a recognised
 * keycode and a non-repeat event. Each accepted intent is copied with its extras plus
 * is_hw_trigger and started as a foreground service on Android O and later.
 */
package com.poc.global

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.KeyEvent

class PTTReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "PTTReceiver"
        private val PTT_ACTIONS = arrayOf(
            "android.intent.action.PTT_BUTTON_DOWN",
            "android.intent.action.PTT_BUTTON_UP",
            "com.android.server.ptt.intent.action.PTT_BUTTON_DOWN",
            "com.android.server.ptt.intent.action.PTT_BUTTON_UP",
            "com.poc.global.ACTION_PTT_TRIGGER",
            "com.poc.global.ACTION_BLE_PTT_DOWN",
            "com.poc.global.ACTION_BLE_PTT_UP",
            "android.intent.action.MEDIA_BUTTON"
        )
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return

        // Filter awal: Abaikan aksi yang sama sekali tidak berkaitan dengan POC
        if (!isPttAction(action)) return

        // Down and up key actions are both forwarded; the key action is only logged.
        if (action == Intent.ACTION_MEDIA_BUTTON) {
            val event = getKeyEvent(intent)
            val keyCode = event?.keyCode ?: return
            val keyAction = event.action

            // isPttKey reads the settings that PTTManager loaded; before they are loaded,
            // savedPttKey is 0, so the fixed keycode list applies.
            val isHardwareCustomPtt = PTTManager.isPttKey(keyCode)
            val isStandardMedia = (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                    keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                    keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)

            // Abaikan jika keycode tidak dikenal oleh POC
            if (!isHardwareCustomPtt && !isStandardMedia) return

            // Filter penting: Jangan proses event yang merupakan repeat
            if (event.repeatCount > 0) return

            Log.d(TAG, "PTT Hardware Event: KeyCode=$keyCode, Action=$keyAction")
            startPttService(context, intent)
            return
        }

        Log.d(TAG, "PTT Intent Event: $action")
        startPttService(context, intent)
    }

    /**
     * API 33 and later use the typed overload; older versions use the deprecated untyped one.
     */
    private fun getKeyEvent(intent: Intent): KeyEvent? {
        // Menggunakan metode modern dan backward-compatible untuk mengambil KeyEvent
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
        }
    }

    /**
     * Copying every extra means the service also receives the original KeyEvent. A failed start is
     * logged and the event is dropped.
     */
    private fun startPttService(context: Context, originalIntent: Intent) {
        val serviceIntent = Intent(context, PTTService::class.java).apply {
            this.action = originalIntent.action
            putExtras(originalIntent)
            putExtra("is_hw_trigger", true)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(serviceIntent)
            else context.startService(serviceIntent)
        } catch (e: Exception) {
            Log.e(TAG, "PTTService start failed: ${e.message}")
        }
    }

    // Fungsi helper untuk filter aksi yang relevan
    private fun isPttAction(action: String): Boolean {
        // Besides the listed actions, any action containing PTT_BUTTON or starting with the BLE
        // prefix is accepted.
        return PTT_ACTIONS.contains(action) || action.contains("PTT_BUTTON") || action.startsWith("com.poc.global.ACTION_BLE")
    }
}
