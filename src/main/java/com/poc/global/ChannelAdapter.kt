/*
 * Renders each channel as a list row, reusing row views through a holder kept in the view tag. On
 * every bind it compares the row's channel_id with the WebSocketManager's currentChannelId, so the
 * active channel gets the highlight colours. Other rows get a transparent background, white text
 * and an icon tint chosen by permission.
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

class ChannelAdapter(
    context: Context, 
    private val channels: List<ChannelModel>
) : ArrayAdapter<ChannelModel>(context, R.layout.item_channel, channels) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Read again on each getView call, so a row's highlight reflects currentChannelId at the
     * moment that row is bound.
     */
    private val wsManager: WebSocketManager = WebSocketManager.getInstance(context)

    // PRE-DEFINED COLORS
    private val colorActive = Color.parseColor("#FF9800")
    private val colorRxOnly = Color.parseColor("#FFCC00")
    private val colorFull = Color.parseColor("#00FF00")
    private val colorBgActive = Color.parseColor("#22FF9800") // Transparan orange

    // STATIC VIEW HOLDER
    private class ViewHolder(view: View) {
        // Looked up once per inflated row; later binds reuse these references through the view
        // tag.
        val tvName: TextView = view.findViewById(R.id.tvChannelName)
        val imgChannel: ImageView = view.findViewById(R.id.imgChannel)
        val root: View = view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        // A null convertView means there is no recycled row, so one is inflated and its holder
        // stored as the tag; otherwise the tag stored earlier is cast back.
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_channel, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        // Reads the constructor list directly; GroupActivity passes its own channelList, so
        // changes to that list show here after notifyDataSetChanged.
        val item = channels[position]

        // Falls back to name only when display_name is null; an empty display_name is shown as it
        // is.
        val channelDisplayName = item.display_name ?: item.name
        // The ids are compared as strings, e.g. channel_id 7 matches a currentChannelId of "7".
        val isActive = wsManager.currentChannelId == item.channel_id.toString()

        holder.tvName.text = channelDisplayName

        // Both branches set the background, text and icon colours, because a recycled row may
        // still carry the other state's colours.
        if (isActive) {
            holder.root.setBackgroundColor(colorBgActive)
            holder.tvName.setTextColor(colorActive)
            holder.imgChannel.setColorFilter(colorActive)
        } else {
            holder.root.setBackgroundColor(Color.TRANSPARENT)
            holder.tvName.setTextColor(Color.WHITE)
            // Matching is case-insensitive; any permission other than "RX" (receive only, as
            // WebSocketManager names it) gets the full-access colour.
            val iconColor = if (item.permission.equals("RX", ignoreCase = true)) colorRxOnly else colorFull
            holder.imgChannel.setColorFilter(iconColor)
        }

        return view
    }
}
