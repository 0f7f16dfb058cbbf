package com.poc.global

import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class UserActivity : AppCompatActivity(), WebSocketManager.UserPresenceListener, WebSocketManager.PttStateListener {

    private lateinit var lvUsers: ListView
    private lateinit var tvEmptyUsers: TextView
    private lateinit var adapter: UserAdapter
    private lateinit var wsManager: WebSocketManager

    /** The adapter is built on this list, so it is changed in place. */
    private val users = mutableListOf<WebSocketManager.UserModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)
        lvUsers = findViewById(R.id.lvUsers)
        tvEmptyUsers = findViewById(R.id.tvEmptyUsers)
        wsManager = WebSocketManager.getInstance(this)
        adapter = UserAdapter(this, users)
        lvUsers.adapter = adapter
        showUsers(synchronized(wsManager.onlineUsersList) { ArrayList(wsManager.onlineUsersList) })
    }

    override fun onResume() {
        super.onResume()
        wsManager.addUserListener(this)
        wsManager.addPttListener(this)
        wsManager.send(JSONObject().put("type", "request_users_online").toString())
    }

    override fun onPause() {
        super.onPause()
        wsManager.removeUserListener(this)
        wsManager.removePttListener(this)
    }

    private fun showUsers(list: List<WebSocketManager.UserModel>) {
        users.clear()
        users.addAll(list)
        adapter.notifyDataSetChanged()
        tvEmptyUsers.visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onUserListUpdated(users: List<WebSocketManager.UserModel>) {
        runOnUiThread { showUsers(users) }
    }

    // The highlighted row follows the speaker.
    override fun onUserSpeaking(username: String, isSpeaking: Boolean) {
        runOnUiThread { adapter.notifyDataSetChanged() }
    }

    override fun onTxInterrupted(message: String) {}
}
