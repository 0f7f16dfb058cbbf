package com.poc.global

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Connects to the relay and logs in with the device id; Main opens on login_success.
 */
class SplashActivity : AppCompatActivity(), WebSocketManager.LoginResponseListener {

    private lateinit var wsManager: WebSocketManager
    private lateinit var tvLoadingStatus: TextView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        tvLoadingStatus = findViewById(R.id.tvLoadingStatus)
        progressBar = findViewById(R.id.progressBar)
        wsManager = WebSocketManager.getInstance(this)

        val missing = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), 1)
    }

    override fun onResume() {
        super.onResume()
        wsManager.addLoginListener(this)
        if (wsManager.isConnected) {
            onLoginSuccess()
            return
        }
        progressBar.visibility = View.VISIBLE
        tvLoadingStatus.text = "Menghubungkan ke server..."
        wsManager.connect()
    }

    override fun onPause() {
        super.onPause()
        wsManager.removeLoginListener(this)
    }

    override fun onLoginSuccess() {
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    override fun onLoginFailure(message: String) {
        runOnUiThread {
            progressBar.visibility = View.GONE
            tvLoadingStatus.text = "$message\nID Perangkat: ${DeviceInfo.getUserId(this)}"
        }
    }
}
