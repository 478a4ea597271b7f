package com.torbenix.tv.core

/**
 * Every field but number and name has a default, so a channel can be built from partial data;
 * string fields default to empty rather than null.
 */
data class Channel(
    val number: Int,
    val name: String,
    val callSign: String = "",
    val genre: String = "",
    val onAir: Boolean = false,
    val source: String = "web",
    val mine: Boolean = false,
    val nowPlaying: String = "",
    val mediaKind: String = "",
    val mediaUrl: String = "",
    val mediaHls: Boolean = false,
    val mediaStreamUrl: String = "",
    val embedUrl: String = "",
    val streamUrl: String = "",
    val playbackKind: String = "",
    val playbackUrl: String = "",
    val playbackFormat: String = "",
    val content: List<DemandItem> = emptyList(),
)
