package com.torbenix.tv.core

/**
 * A channel's state as data for *one* page: its on-demand items
 * ([items]) and optionally a live break ([liveBreak]).
 */
data class ChannelPage(
    val number: Int,
    val description: String = "",
    val shareUrl: String = "",
    val items: List<DemandItem> = emptyList(),
    val liveBreak: LiveBreak? = null,
    /** Marks this channel as "missing"; `false` by default. */
    val missing: Boolean = false,
)
