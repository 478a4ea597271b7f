package com.torbenix.tv.core

/** An on-demand entry. */
data class DemandItem(
    val id: String = "",
    val title: String = "",
    val origin: String = "",
    val audioUrl: String = "",
    val videoUrl: String = "",
    val coverUrl: String = "",
    val linkMediaKind: String = "",
    val linkMediaUrl: String = "",
    val linkMediaHls: Boolean = false,
    val sourceKind: String = "",
    val videoId: String = "",
    val provider: String = "",
    val sourceUrl: String = "",
)
