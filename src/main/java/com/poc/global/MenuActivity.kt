package com.poc.global

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class MenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        open(R.id.menuGroup, GroupActivity::class.java)
        open(R.id.menuUser, UserActivity::class.java)
        open(R.id.menuMap, MapsActivity::class.java)
        open(R.id.menuSettings, SettingActivity::class.java)
        findViewById<View>(R.id.menuLogout).setOnClickListener { logout() }
    }

    private fun open(id: Int, screen: Class<*>) {
        findViewById<View>(id).setOnClickListener {
            startActivity(Intent(this, screen))
            finish()
        }
    }

    /**
     * Stops any TX and closes the socket for good; the app closes, since Splash would log in again.
     */
    private fun logout() {
        PTTManager.getInstance(this).forceStop()
        WebSocketManager.getInstance(this).disconnect()
        finishAffinity()
    }
}
