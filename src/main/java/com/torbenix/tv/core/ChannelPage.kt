package com.torbenix.tv.core

/**
 * Ein Channel-Stand als Daten fuer *eine* Seite: die Demand-Items
 * ([items]) und optional ein Live-Break ([liveBreak]).
 */
data class ChannelPage(
    val number: Int,
    val description: String = "",
    val shareUrl: String = "",
    val items: List<DemandItem> = emptyList(),
    val liveBreak: LiveBreak? = null,
    /** Markiert diesen Kanal als „missing"; standardmaessig `false`. */
    val missing: Boolean = false,
)
