package com.torbenix.tv.core

/**
 * A lineup: the network info, an optional account name and the channels.
 *
 * @property network the network info.
 * @property accountName the account owner's name; `null` = not known.
 */
data class Lineup(
    val network: NetworkInfo = NetworkInfo(),
    val accountName: String? = null,
    val channels: List<Channel> = emptyList(),
    /** Whether a link is under way. */
    val linking: Boolean = false,
)
