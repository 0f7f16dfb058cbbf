/*
 * An immutable online-user entry with an id, a name and a speaking flag.
 */
package com.poc.global

data class UserOnline(
    val userid: String,
    val username: String,
    val isSpeaking: Boolean
)
