/*
 * An immutable channel record with a numeric id, two name forms and a default flag.
 */
package com.poc.global

data class ChannelInfo(
    val id: Int,
    val name: String,
    val displayName: String,
    val isDefault: Boolean
)
