package com.poc.global

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or an intent without an action is ignored.
        val action = intent?.action ?: return

        // Boot actions, including vendor quick-boot variants
        val bootActions = listOf(
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            "android.intent.action.REBOOT"
        )

        if (action in bootActions) {
            // Same preference file as AudioUtils. Auto-start is off unless the flag was explicitly
            // saved as true.
            val prefs = context.getSharedPreferences("PTT_SETTINGS", Context.MODE_PRIVATE)
            val launchOnBoot = prefs.getBoolean("ENABLE_START_ON_BOOT", false)

            Log.d("BootReceiver", "Boot detected: $action, Auto-Start: $launchOnBoot")

            if (launchOnBoot) {
                launchSplash(context)
            }
        }
    }

    private fun launchSplash(context: Context) {
        try {
            val i = Intent(context, SplashActivity::class.java).apply {
                // NEW_TASK is mandatory for starting activities from a BroadcastReceiver
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // CLEAR_TOP ensures that if the app is already open, it doesn't stack
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                // Keep the boot-time launch out of the recents list
                addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            }
            context.startActivity(i)
            Log.d("BootReceiver", "SplashActivity launch triggered.")
        } catch (e: Exception) {
            // Reached only if startActivity throws. A launch the system silently blocks does not
            // fall through to here.
            Log.e("BootReceiver", "Failed to launch Activity: ${e.message}")

            // Fallback: If Activity launch fails, at least try to start the service
            try {
                val serviceIntent = Intent(context, PTTService::class.java)
                // From Android O a background start must use startForegroundService, and the
                // service must then call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
                Log.d("BootReceiver", "Fallback: PTTService started.")
            } catch (se: Exception) {
                Log.e("BootReceiver", "Fallback Service failed: ${se.message}")
            }
        }
    }
}
