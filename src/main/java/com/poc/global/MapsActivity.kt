/*
 * Shows other users' positions on an osmdroid map and drives push-to-talk from an on-screen button
 * or a hardware key. JSON messages from the shared WebSocketManager become markers in userMarkers,
 * keyed by user id, while a self-reposting task on mainHandler keeps the "me" marker at the
 * device's last known location. Button touches and key presses are funnelled through
 * isHardwarePttPressed and queued on pttActionHandler, and the PTTManager callbacks recolour the
 * button and retitle markers. resetPttUiState is the shared undo for every speaking state. The PTT
 * listener is attached only between onResume and onPause, and onDestroy stops the reporting loop
 * and both handlers.
 */
package com.poc.global

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow
import kotlin.math.pow
import kotlin.math.sqrt

class MapsActivity : AppCompatActivity(), WebSocketManager.PttStateListener {

    private lateinit var map: MapView
    private lateinit var wsManager: WebSocketManager
    private lateinit var pttManager: PTTManager
    private lateinit var prefsSettings: SharedPreferences
    private lateinit var btnPtt: ImageButton
    private lateinit var layoutPttContainer: View

    /**
     * Keys are user ids from server payloads, plus the reserved key "me" for the own marker;
     * onUserSpeaking finds markers by title instead of by key.
     */
    private val userMarkers = HashMap<String, Marker>()
    private var myUserId: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept apart from mainHandler so that clearing pending PTT actions never cancels the location
     * task.
     */
    private val pttActionHandler = Handler(Looper.getMainLooper()) // Antrian PTT
    private var isReporting = false
    /**
     * 15000 ms, so the own marker is refreshed every 15 seconds.
     */
    private val REPORT_INTERVAL: Long = 15000
    private var currentToast: Toast? = null
    /**
     * Shared by the touch path and the key path, so a second press from either source is ignored
     * until a release clears it.
     */
    private var isHardwarePttPressed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val osmPrefs = getSharedPreferences("OSM_CACHE", Context.MODE_PRIVATE)
        val config = Configuration.getInstance()
        // Loaded before setContentView inflates the MapView, so the map starts with these
        // settings; the disk tile cache is capped at 50 × 1024 × 1024 = 52,428,800 bytes.
        config.load(this, osmPrefs)
        config.tileFileSystemCacheMaxBytes = 50L * 1024 * 1024
        config.cacheMapTileCount = 100

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_maps)

        myUserId = DeviceInfo.getUserId(this)
        prefsSettings = getSharedPreferences("PTT_SETTINGS", Context.MODE_PRIVATE)

        wsManager = WebSocketManager.getInstance(this)
        pttManager = PTTManager.getInstance(this)

        map = findViewById(R.id.map)
        btnPtt = findViewById(R.id.btnPtt)
        layoutPttContainer = findViewById(R.id.layoutPttContainer)

        // setupMap needs map, and updateDisplaySelection needs prefsSettings and
        // layoutPttContainer, so all of these must be assigned before these calls.
        setupMap()
        setupPttLogic()
        setupWebSocketListener()
        startLocationReporting()
        updateDisplaySelection()
    }

    private fun setupMap() {
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        map.controller.setZoom(15.0)
        map.setTilesScaledToDpi(true)
        map.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.ALWAYS)
        map.isFocusable = true
        map.requestFocus()
    }

    /**
     * Shows the virtual PTT only on screens whose diagonal is at least 2.6 inches: 480×854 px at
     * 240 dpi gives 2.0 and 3.56 inches, a diagonal of about 4.08, so it is shown; 240×320 at 160
     * dpi gives 1.5 and 2.0, a diagonal of 2.5, so it is hidden.
     */
    private fun updateDisplaySelection() {
        val displayMetrics = resources.displayMetrics
        val widthInches = displayMetrics.widthPixels.toDouble() / displayMetrics.xdpi.toDouble()
        val heightInches = displayMetrics.heightPixels.toDouble() / displayMetrics.ydpi.toDouble()
        val screenInches = sqrt(widthInches.pow(2.0) + heightInches.pow(2.0))
        val isVirtualEnabled = prefsSettings.getBoolean("SHOW_VIRTUAL_PTT", true)

        runOnUiThread {
            layoutPttContainer.visibility = if (screenInches >= 2.6 && isVirtualEnabled) View.VISIBLE else View.GONE
        }
    }

    // --- VISUAL FEEDBACK LOGIC (PELACAK SUARA ORANG LAIN) ---
    override fun onUserSpeaking(username: String, isSpeaking: Boolean) {
        runOnUiThread {
            // The user's own speaking events are skipped. For anyone else a green button marks the
            // channel as busy.
            if (username != wsManager.currentUserName) {
                if (isSpeaking) {
                    btnPtt.setColorFilter(ContextCompat.getColor(this, android.R.color.holo_green_light), android.graphics.PorterDuff.Mode.SRC_ATOP)
                    // Matching with contains still finds a marker after its title has gained the
                    // speaking prefix and suffix, and the first match wins.
                    val markerToZoom = userMarkers.values.firstOrNull { it.title?.contains(username) == true }
                    markerToZoom?.let {
                        map.controller.setZoom(18.0)
                        map.controller.animateTo(it.position)
                        it.title = "📢 $username is Speaking"
                        // The address lookup returns through a callback, so its result is posted
                        // back to the UI thread; a null address shows a fixed fallback text.
                        LocationHelper.getAddress(this, it.position.latitude, it.position.longitude) { address ->
                            runOnUiThread {
                                it.snippet = address ?: "Alamat tidak ditemukan"
                                it.showInfoWindow()
                            }
                        }
                    }
                } else {
                    resetPttUiState()
                }
            }
            map.invalidate()
        }
    }

    override fun onTxInterrupted(message: String) {
        runOnUiThread { showToast(message); resetPttUiState() }
    }

    private fun resetPttUiState() {
        // Stays green while another speaker is still active, so ending the user's own talk does
        // not hide a busy channel.
        if (wsManager.isSomeoneElseSpeaking()) {
            btnPtt.setColorFilter(ContextCompat.getColor(this, android.R.color.holo_green_light), android.graphics.PorterDuff.Mode.SRC_ATOP)
        } else {
            btnPtt.clearColorFilter()
        }
        closeAllInfoWindows()
        // Removes the speaking prefix and suffix added when someone starts talking, and resets the
        // own marker to its fixed title.
        userMarkers.forEach { (id, marker) ->
            if (id == "me") marker.title = "Saya (Anda)"
            else marker.title = marker.title?.replace("📢 ", "")?.replace(" is Speaking", "")
        }
        map.invalidate()
    }

    private fun closeAllInfoWindows() { userMarkers.values.forEach { it.closeInfoWindow() } }

    // --- PTT HARDWARE ATOMIC ISOLATION ---
    private fun setupPttLogic() {
        // The toggle setting is read on every event, so a change applies at once. In toggle mode a
        // release queues nothing, and returning true keeps the whole gesture on the button.
        btnPtt.setOnTouchListener { _, event ->
            val isToggleMode = prefsSettings.getBoolean("PTT_TOGGLE_ENABLED", false)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isHardwarePttPressed) { isHardwarePttPressed = true; queuePttAction(true) }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    isHardwarePttPressed = false
                    if (!isToggleMode) queuePttAction(false)
                }
            }
            true
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Key auto-repeat while held is swallowed, so one physical press yields one down action.
        // Every PTT key event is consumed and never reaches the default handling.
        if (PTTManager.isPttKey(event.keyCode)) {
            // ATOMIC ISOLATION: Abaikan hold groovy maut kunci fisik
            if (event.repeatCount > 0) return true

            val isToggleMode = prefsSettings.getBoolean("PTT_TOGGLE_ENABLED", false)
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (!isHardwarePttPressed) { isHardwarePttPressed = true; queuePttAction(true) }
            } else if (event.action == KeyEvent.ACTION_UP) {
                isHardwarePttPressed = false
                if (!isToggleMode) queuePttAction(false)
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * A queued action that has not run yet is dropped, so only the latest press or release is
     * carried out.
     */
    private fun queuePttAction(isDown: Boolean) {
        pttActionHandler.removeCallbacksAndMessages(null) // Bunuh siklus sisa sebelumnya
        pttActionHandler.post {
            if (isDown) handlePttActionDown()
            else handlePttActionUp()
        }
    }

    private fun handlePttActionDown() {
        // Pressing is refused when offline or when someone else holds the channel; the busy case
        // vibrates for 150 ms, compared with 50 ms when talking starts.
        if (!wsManager.isConnected) { showToast("Server Offline"); return }
        if (wsManager.isSomeoneElseSpeaking()) {
            vibrateDevice(150); showToast("Jalur Sibuk: ${wsManager.lastActiveSpeaker}"); return
        }

        // Two callbacks go to PTTManager: the first marks the user's own transmission with a red
        // button and a zoom to the "me" marker, and the second resets the UI.
        pttManager.handlePttDown({
            runOnUiThread {
                vibrateDevice(50)
                btnPtt.setColorFilter(ContextCompat.getColor(this, android.R.color.holo_red_light), android.graphics.PorterDuff.Mode.SRC_ATOP)

                userMarkers["me"]?.let {
                    map.controller.animateTo(it.position)
                    map.controller.setZoom(18.0)
                    it.title = "📢 You are Speaking"
                    it.showInfoWindow()
                }
            }
        }, { runOnUiThread { resetPttUiState() } })
    }

    private fun handlePttActionUp() {
        pttManager.handlePttUp { runOnUiThread { resetPttUiState() } }
    }

    private fun setupWebSocketListener() {
        wsManager.setMapListener(object : WebSocketManager.OnMessageListener {
            override fun onMessage(text: String) {
                try {
                    if (text == null) return
                    // Malformed JSON or wrongly typed fields throw and are only logged below, and
                    // unknown message types are ignored.
                    val json = JSONObject(text)
                    when (json.optString("type")) {
                        "location_update" -> json.optJSONObject("payload")?.let { handleRemoteLocationUpdate(it) }
                        "users_online" -> handleOnlineUsersList(json.optJSONArray("payload"))
                        "user_left" -> json.optJSONObject("payload")?.let { handleUserLeft(it) }
                    }
                } catch (e: Exception) { Log.e("MAPS", "WS Error") }
            }
        })
    }

    /**
     * A missing userid gives an empty string and a missing lat gives 0.0, and both are dropped.
     * The user's own id is skipped because the "me" marker is fed from the local location.
     */
    private fun handleRemoteLocationUpdate(payload: JSONObject) {
        val userId = payload.optString("userid")
        val lat = payload.optDouble("lat", 0.0)
        val lng = payload.optDouble("lng", 0.0)
        val userName = payload.optString("username", "Rekan")
        if (userId.isEmpty() || userId == myUserId || lat == 0.0) return

        runOnUiThread {
            val newLatLng = GeoPoint(lat, lng)
            val marker = userMarkers[userId]
            if (marker != null) {
                marker.position = newLatLng
                // Only blank or placeholder snippets are replaced, so an address that is already
                // resolved stays.
                if (marker.snippet.isNullOrBlank() || marker.snippet == "Mencari lokasi...") marker.snippet = "Lokasi terdeteksi"
                // Showing the info window again moves its bubble along with the new position.
                if (marker.isInfoWindowShown) marker.showInfoWindow()
            } else {
                // The marker starts with a placeholder. The address callback looks the id up
                // again, so a marker removed in the meantime is simply not updated.
                createMarker(userId, userName, "Mencari alamat...", newLatLng)
                LocationHelper.getAddress(this, lat, lng) { address ->
                    runOnUiThread { userMarkers[userId]?.snippet = address ?: "Lokasi terdeteksi" }
                }
            }
            map.invalidate()
        }
    }

    /**
     * The anchor puts the pin's bottom centre on the point, and "me" always gets the fixed own
     * title whatever name is passed in.
     */
    private fun createMarker(id: String, name: String, info: String, point: GeoPoint) {
        val marker = Marker(map).apply {
            this.position = point
            this.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            this.title = if (id == "me") "Saya (Anda)" else name
            this.snippet = info
            this.infoWindow = BasicInfoWindow(org.osmdroid.library.R.layout.bonuspack_bubble, map)
        }
        userMarkers[id] = marker
        map.overlays.add(marker)
    }

    /**
     * The isReporting guard stops a second loop from starting. The runnable re-posts itself every
     * interval even when no fix is found, and setting isReporting to false ends it at its next
     * run.
     */
    private fun startLocationReporting() {
        if (isReporting) return
        isReporting = true
        val reportTask = object : Runnable {
            override fun run() {
                if (!isReporting) return
                LocationHelper.getLastKnownLocation(this@MapsActivity) { lat, lon, _, address ->
                    if (lat != 0.0) {
                        runOnUiThread {
                            val myLoc = GeoPoint(lat, lon)
                            val myMarker = userMarkers["me"]

                            if (myMarker == null) {
                                createMarker("me", "Saya (Anda)", address ?: "", myLoc)
                                map.controller.setCenter(myLoc)
                            } else {
                                myMarker.position = myLoc
                                myMarker.snippet = address ?: ""
                                if (myMarker.isInfoWindowShown) myMarker.showInfoWindow()
                            }
                            map.invalidate()
                        }
                    }
                }
                mainHandler.postDelayed(this, REPORT_INTERVAL)
            }
        }
        mainHandler.post(reportTask)
    }

    /**
     * Each entry goes through the same filters as a single location update.
     */
    private fun handleOnlineUsersList(array: org.json.JSONArray?) {
        if (array == null) return
        for (i in 0 until array.length()) handleRemoteLocationUpdate(array.getJSONObject(i))
    }

    /**
     * Unknown ids do nothing. Otherwise the marker is removed both from the overlays and from
     * userMarkers so they stay in step.
     */
    private fun handleUserLeft(payload: JSONObject) {
        val userId = payload.optString("userid")
        runOnUiThread {
            userMarkers[userId]?.let {
                it.closeInfoWindow(); map.overlays.remove(it); userMarkers.remove(userId)
                map.invalidate()
            }
        }
    }

    /**
     * From API 26 on the VibrationEffect API is used, and older versions fall back to the
     * deprecated duration call.
     */
    private fun vibrateDevice(duration: Long) {
        val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        else @Suppress("DEPRECATION") v.vibrate(duration)
    }

    /**
     * The previous toast is cancelled so that a new message replaces it instead of queuing behind
     * it.
     */
    private fun showToast(msg: String) { currentToast?.cancel(); currentToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT); currentToast?.show() }

    override fun onResume() {
        // The online list is requested on every resume so that markers catch up after the activity
        // was in the background; speaking events are received only while the activity is in the
        // foreground.
        super.onResume(); map.onResume(); wsManager.addPttListener(this); wsManager.send(JSONObject().put("type", "request_users_online").toString()); map.requestFocus()
    }
    override fun onPause() { super.onPause(); map.onPause(); wsManager.removePttListener(this) }
    /**
     * The map listener is cleared and both handlers are emptied so that no queued task or socket
     * message reaches the activity after it is destroyed.
     */
    override fun onDestroy() {
        isReporting = false
        mainHandler.removeCallbacksAndMessages(null)
        pttActionHandler.removeCallbacksAndMessages(null)
        wsManager.setMapListener(null)
        map.onDetach()
        super.onDestroy()
    }
}
