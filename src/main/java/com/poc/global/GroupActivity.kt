/*
 * Shows the channels the server allows and lets the user switch to one. It registers as a
 * WebSocketManager channel listener only between onResume and onPause, requests the list, and
 * fills the channelList that ChannelAdapter draws. Tapping another channel sets isSwitching,
 * disables the list and asks WebSocketManager to switch. On success it returns to MainActivity
 * with a channel_switched extra; on failure it enables the list again and shows a toast. Tapping
 * the current channel just closes the screen.
 */
package com.poc.global

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class GroupActivity : AppCompatActivity(), WebSocketManager.ChannelListener {

    private lateinit var lvChannels: ListView
    private lateinit var pbLoading: ProgressBar
    private lateinit var adapter: ChannelAdapter
    private lateinit var wsManager: WebSocketManager

    /**
     * This is the same instance given to ChannelAdapter, and it is changed only inside
     * runOnUiThread, followed by notifyDataSetChanged.
     */
    private val channelList = mutableListOf<ChannelModel>()

    /**
     * Set only through setLoadingState and read by the click listener and onResume; it blocks a
     * second switch while one is pending.
     */
    @Volatile
    private var isSwitching = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)

        lvChannels = findViewById(R.id.lvChannels)
        pbLoading = findViewById(R.id.pbLoading)

        wsManager = WebSocketManager.getInstance(this)
        adapter = ChannelAdapter(this, channelList)
        lvChannels.adapter = adapter

        setupListeners()
        refreshData()
    }

    private fun refreshData() {
        // Without a connection the screen closes at once instead of waiting for a list.
        if (wsManager.isConnected) {
            pbLoading.visibility = View.VISIBLE
            wsManager.requestAllowedChannels()
        } else {
            Toast.makeText(this, "Koneksi terputus", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun setupListeners() {
        lvChannels.setOnItemClickListener { _, _, position, _ ->
            if (isSwitching) return@setOnItemClickListener

            val channel = channelList.getOrNull(position) ?: return@setOnItemClickListener
            val channelIdStr = channel.channel_id.toString()

            // Ids are compared as strings, so choosing the channel that is already active closes
            // the screen without a switch request.
            if (channelIdStr == wsManager.currentChannelId) {
                finish()
                return@setOnItemClickListener
            }

            // Cleared again by onChannelSwitched or onSwitchFailed, or on resume once the switch has
            // ended; until then the list is disabled.
            setLoadingState(true)
            wsManager.switchChannel(channel.channel_id)
        }
    }

    /**
     * The flag is set before the UI work so the click guard sees it at once; runOnUiThread runs
     * the block immediately when called on the UI thread.
     */
    private fun setLoadingState(loading: Boolean) {
        // 1. Langsung update variabel
        isSwitching = loading

        // 2. Update UI di UI thread
        runOnUiThread {
            pbLoading.visibility = if (loading) View.VISIBLE else View.GONE
            lvChannels.isEnabled = !loading
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with removeChannelListener in onPause, so results that arrive while paused are
        // not delivered to this screen.
        wsManager.addChannelListener(this)
        // A switch result delivered while paused was missed, so the list is enabled again here.
        if (isSwitching && !wsManager.isTransitioning) setLoadingState(false)
        // Auto refresh kalau list masih kosong
        if (channelList.isEmpty()) {
            // Unlike refreshData, this skips the connection check and does not show the progress
            // bar.
            wsManager.requestAllowedChannels()
        }
    }

    override fun onPause() {
        super.onPause()
        wsManager.removeChannelListener(this)
    }

    override fun onChannelsLoaded(channels: List<ChannelModel>) {
        // Callbacks are ignored once the activity is closing, for example after finish() from an
        // earlier switch.
        if (isFinishing) return
        runOnUiThread {
            pbLoading.visibility = View.GONE
            // clear followed by addAll keeps the list instance that the adapter holds.
            channelList.clear()
            channelList.addAll(channels)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onChannelSwitched(channelId: Int, channelName: String, permission: String) {
        if (isFinishing) return
        runOnUiThread {
            setLoadingState(false)

            // REDIRECT KE MAIN & CLEAR TOP
            val intent = Intent(this, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on the stack and
                // removes the activities above it.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("channel_switched", true)
            }
            startActivity(intent)
            finish()
        }
    }

    override fun onSwitchFailed(message: String) {
        if (isFinishing) return
        runOnUiThread {
            setLoadingState(false)
            Toast.makeText(this, "Gagal pindah channel: $message", Toast.LENGTH_SHORT).show()
        }
    }
}
