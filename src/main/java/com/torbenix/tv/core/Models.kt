/*
 * Maps channel numbers to labels and back; the U_CHANNEL number shows as "U", sorts first and is
 * parsed from "u" in any case.
 */
package com.torbenix.tv.core

const val U_CHANNEL = 277

fun channelLabel(number: Int): String =
    if (number == U_CHANNEL) "U" else number.toString()

fun uFirst(channels: List<Channel>): List<Channel> =
    channels.sortedWith(compareBy({ if (it.number != U_CHANNEL) 1 else 0 }))

fun channelFromContentId(raw: String?): Int? {
    val id = raw ?: return null
    if (id.equals("u", ignoreCase = true)) return U_CHANNEL
    val n = id.toIntOrNull() ?: return null
    return if (n > 0) n else null
}
