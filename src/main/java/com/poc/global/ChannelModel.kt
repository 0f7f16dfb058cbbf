/*
 * Holds one channel entry as listed and drawn by ChannelAdapter.
 */
package com.poc.global

data class ChannelModel(
    val channel_id: Int,
    val name: String,
    val display_name: String?,
    val is_default: Boolean,
    val permission: String
)
