/*
 * Binds a list of user models to list rows, showing each username and marking the one equal to the
 * web socket manager's last active speaker with the active colour and bold text, and every other
 * row with white, normal text. Rows are inflated once, then recycled, with a ViewHolder kept in
 * each view's tag so the child views are not looked up again.
 */
package com.poc.global

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

class UserAdapter(context: Context, private val users: List<WebSocketManager.UserModel>) :
    ArrayAdapter<WebSocketManager.UserModel>(context, R.layout.item_user, users) {
    private val inflater = LayoutInflater.from(context)
    /**
     * The speaker is read from this shared instance each time a row is bound, so a change shows
     * only once rows are redrawn.
     */
    private val wsManager = WebSocketManager.getInstance(context)

    private val colorActive = ContextCompat.getColor(context, android.R.color.holo_red_light)
    private val colorIdle = Color.WHITE

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            // First time creating the view
            view = inflater.inflate(R.layout.item_user, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            // Reusing the view
            view = convertView
            // A recycled row comes from this adapter's own inflation, so its tag holds a
            // ViewHolder.
            holder = view.tag as ViewHolder
        }

        val user = users[position]

        // A null username is shown as Unknown, and that text is also what gets compared with the
        // last speaker.
        val username = user.username ?: "Unknown"
        holder.tvName.text = username

        // Highlight the user who spoke last
        if (wsManager.lastActiveSpeaker == username) {
            holder.imgUser.setColorFilter(colorActive)
            holder.tvName.setTextColor(colorActive)
            holder.tvName.setTypeface(null, android.graphics.Typeface.BOLD)
        } else {
            holder.imgUser.setColorFilter(colorIdle)
            holder.tvName.setTextColor(colorIdle)
            holder.tvName.setTypeface(null, android.graphics.Typeface.NORMAL)
        }

        return view
    }

    // This holder exists only to hold references to the UI components
    private class ViewHolder(view: View) {
        val tvName: TextView = view.findViewById(R.id.tvUserName)
        val imgUser: ImageView = view.findViewById(R.id.imgUserIcon)
    }
}
