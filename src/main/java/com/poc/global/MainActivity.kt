package com.poc.global

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity(), WebSocketManager.PttStateListener,
    WebSocketManager.ChannelListener, WebSocketManager.ConnectionStatusListener {

    private lateinit var wsManager: WebSocketManager
    private lateinit var pttManager: PTTManager
    private lateinit var prefsSettings: SharedPreferences
    private lateinit var tvWelcome: TextView
    private lateinit var tvUserId: TextView
    private lateinit var tvChannelName: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvLastSpeaking: TextView
    private lateinit var btnPtt: ImageButton
    private lateinit var layoutVirtualPttContainer: View

    private val pttActionHandler = Handler(Looper.getMainLooper())
    private var isHardwarePttPressed = false
    private var currentToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        wsManager = WebSocketManager.getInstance(this)
        pttManager = PTTManager.getInstance(this)
        prefsSettings = getSharedPreferences("PTT_SETTINGS", Context.MODE_PRIVATE)

        tvWelcome = findViewById(R.id.tvWelcome)
        tvUserId = findViewById(R.id.tvUserId)
        tvChannelName = findViewById(R.id.tvChannelName)
        tvStatus = findViewById(R.id.tvStatus)
        tvLastSpeaking = findViewById(R.id.tvLastSpeaking)
        btnPtt = findViewById(R.id.btnPtt)
        layoutVirtualPttContainer = findViewById(R.id.layoutVirtualPttContainer)

        findViewById<Button>(R.id.btnMenu).setOnClickListener { startActivity(Intent(this, MenuActivity::class.java)) }
        findViewById<ImageView>(R.id.ivShortcutMaps).setOnClickListener { startActivity(Intent(this, MapsActivity::class.java)) }
        setupPttLogic()
    }

    override fun onResume() {
        super.onResume()
        wsManager.addPttListener(this)
        wsManager.addChannelListener(this)
        wsManager.addConnectionListener(this)
        val isVirtualEnabled = prefsSettings.getBoolean("SHOW_VIRTUAL_PTT", true)
        layoutVirtualPttContainer.visibility = if (isVirtualEnabled) View.VISIBLE else View.GONE
        refreshInfo()
    }

    override fun onPause() {
        super.onPause()
        wsManager.removePttListener(this)
        wsManager.removeChannelListener(this)
        wsManager.removeConnectionListener(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra("channel_switched", false)) refreshInfo()
    }

    override fun onDestroy() {
        pttActionHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun refreshInfo() {
        tvWelcome.text = wsManager.currentUserName
        tvUserId.text = "ID: ${DeviceInfo.getUserId(this)}"
        tvChannelName.text = "${wsManager.currentChannel} (${wsManager.currentPermission})"
        showConnection(wsManager.isConnected, wsManager.isTransitioning)
        showSpeaker()
    }

    private fun showConnection(isConnected: Boolean, isTransitioning: Boolean) {
        tvStatus.text = when {
            isConnected -> "Online"
            isTransitioning -> "Menghubungkan..."
            else -> "Offline"
        }
    }

    private fun showSpeaker() {
        val speaker = wsManager.lastActiveSpeaker
        tvLastSpeaking.text = if (speaker != null) "Bicara: $speaker"
        else "Terakhir: ${wsManager.globalLastSpeaker} (${wsManager.globalLastTime})"
    }

    override fun onUserSpeaking(username: String, isSpeaking: Boolean) {
        runOnUiThread {
            if (isSpeaking && username == wsManager.currentUserName) tvLastSpeaking.text = "Anda sedang bicara"
            else showSpeaker()
        }
    }

    override fun onTxInterrupted(message: String) {
        runOnUiThread { showToast(message); btnPtt.clearColorFilter() }
    }

    override fun onChannelsLoaded(channels: List<ChannelModel>) {}

    override fun onChannelSwitched(channelId: Int, channelName: String, permission: String) {
        runOnUiThread { refreshInfo() }
    }

    override fun onSwitchFailed(message: String) {
        runOnUiThread { showToast("Gagal pindah channel: $message") }
    }

    override fun onConnectionStateChanged(isConnected: Boolean, isTransitioning: Boolean) {
        runOnUiThread { refreshInfo() }
    }

    private fun setupPttLogic() {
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
        if (PTTManager.isPttKey(event.keyCode)) {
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

    private fun queuePttAction(isDown: Boolean) {
        pttActionHandler.removeCallbacksAndMessages(null)
        pttActionHandler.post {
            if (isDown) handlePttActionDown() else handlePttActionUp()
        }
    }

    private fun handlePttActionDown() {
        if (!wsManager.isConnected) { showToast("Server Offline"); return }
        if (wsManager.isSomeoneElseSpeaking()) { showToast("Jalur Sibuk: ${wsManager.lastActiveSpeaker}"); return }
        pttManager.handlePttDown({
            runOnUiThread {
                btnPtt.setColorFilter(ContextCompat.getColor(this, android.R.color.holo_red_light), android.graphics.PorterDuff.Mode.SRC_ATOP)
            }
        }, { runOnUiThread { btnPtt.clearColorFilter() } })
    }

    private fun handlePttActionUp() {
        pttManager.handlePttUp { runOnUiThread { btnPtt.clearColorFilter() } }
    }

    private fun showToast(msg: String) { currentToast?.cancel(); currentToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT); currentToast?.show() }
}
