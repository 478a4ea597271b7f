package com.torbenix.tv.core

/**
 * A live break as a playback contract: the live source ([url]) plus
 * its [minutes] and whether it is audio only ([audio]).
 */
data class LiveBreak(
    val minutes: Int,
    val url: String,
    val audio: Boolean,
)
