/*
 * Starts the app's background pieces when the process starts. It gets the shared WebSocketManager,
 * asks the system to start PTTService, and 1.5 seconds later registers a connectivity listener
 * that asks the WebSocket manager to reconnect when internet access returns. The listener type
 * depends on the API level: a connectivity broadcast receiver below Lollipop and a NetworkCallback
 * from Lollipop up. Both listeners read the wsManager field set in onCreate, and both call
 * triggerReconnect only while isConnected is false.
 */
package com.poc.global

import android.annotation.TargetApi
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

class PocApplication : Application() {

    companion object {
        private const val TAG = "PocApp"
    }

    /**
     * Assigned in onCreate before the delayed runnable is posted, so it is initialized by the time
     * either network listener reads it.
     */
    private lateinit var wsManager: WebSocketManager
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Application Initializing...")

        // 1. Core Service Initialization
        wsManager = WebSocketManager.getInstance(this)

        // 2. Service Startup
        startPttService()

        // 3. Post-Initialization (Network Monitor), delayed by 1.5 seconds
        mainHandler.postDelayed({
            // Runs on the main thread 1500 ms after onCreate. Network changes before then produce
            // no reconnect request.
            Log.d(TAG, "Safe-Boot Complete: Activating Network Monitoring")
            setupNetworkMonitoring()
        }, 1500)
    }

    private fun startPttService() {
        try {
            val serviceIntent = Intent(this, PTTService::class.java)
            // From API 26 a service started this way must call startForeground soon after it
            // starts, or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
            Log.d(TAG, "PTTService start command sent")
        } catch (e: Exception) {
            // Any start failure is only logged, and network monitoring is still scheduled
            // afterwards.
            Log.e(TAG, "Critical: Failed to start PTTService", e)
        }
    }

    private fun setupNetworkMonitoring() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ModernNetworkHelper.register(this, wsManager)
        } else {
            setupLegacyNetworkReceiver()
        }
    }

    /**
     * Legacy connectivity broadcast receiver, used below Lollipop.
     */
    private fun setupLegacyNetworkReceiver() {
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        @Suppress("DEPRECATION")
        val receiver = object : BroadcastReceiver() {
            // Starts false, so the first broadcast that reports a connected network counts as a
            // reconnection.
            private var lastState = false
            override fun onReceive(context: Context?, intent: Intent?) {
                val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val isConnected = cm.activeNetworkInfo?.isConnected == true
                
                // Acts only on a disconnected-to-connected edge. For example, the broadcast
                // sequence connected, connected, disconnected, connected leads to two reconnect
                // checks.
                if (isConnected && !lastState) {
                    Log.d(TAG, "Legacy Network Reconnected")
                    if (!wsManager.isConnected) {
                        wsManager.triggerReconnect()
                    }
                }
                // Updated on every broadcast, disconnects included, so each new connection after a
                // loss triggers again.
                lastState = isConnected
            }
        }
        try { 
            registerReceiver(receiver, filter) 
        } catch (e: Exception) {
            Log.e(TAG, "Legacy Receiver failed", e)
        }
    }

    /**
     * Network callback based monitoring for Lollipop and above, with reconnects
     * throttled to one per RECONNECT_THRESHOLD milliseconds.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private object ModernNetworkHelper {
        /**
         * Minimum gap in milliseconds between two reconnect attempts.
         */
        private const val RECONNECT_THRESHOLD = 5000L
        /**
         * Shared by every callback event. Starting at 0 lets the first event always pass the
         * throttle.
         */
        private var lastReconnectTime = 0L

        fun register(context: Context, wsManager: WebSocketManager) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Only networks that have the internet capability are reported.
            val builder = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            
            try {
                connectivityManager.registerNetworkCallback(builder.build(), object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        Log.d(TAG, "Network Available (Modern)")
                        // Both onAvailable and onCapabilitiesChanged go through executeReconnect,
                        // so the events that arrive together when a network appears lead to one
                        // attempt.
                        executeReconnect(wsManager)
                    }

                    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                        // The validated capability is only available from API 23
                        val isValidated = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        } else {
                            // Below API 23 every capability change is treated as a usable network.
                            true // Assume validated when the check is unavailable
                        }

                        if (isValidated) {
                            executeReconnect(wsManager)
                        }
                    }

                    private fun executeReconnect(wsManager: WebSocketManager) {
                        val currentTime = System.currentTimeMillis()
                        // The gap must be strictly greater than 5000. With the last attempt at
                        // 10000, an event at 15000 is skipped and one at 15001 passes.
                        if (currentTime - lastReconnectTime > RECONNECT_THRESHOLD) {
                            // Recorded even when the socket is already connected, so that event
                            // still uses up the throttle window.
                            lastReconnectTime = currentTime
                            if (!wsManager.isConnected) {
                                Log.i(TAG, "Triggering WebSocket Reconnect from Network Event")
                                wsManager.triggerReconnect()
                            }
                        }
                    }
                })
            } catch (e: Exception) {
                Log.e(TAG, "NetworkCallback failure", e)
            }
        }
    }
}
