package com.torbenix.tv.data

/** What the link screen needs to render the code card and drive the poll loop. */
data class LinkStart(
    val userCode: String,          // pairing code shown to the viewer
    val deviceCode: String,        // credential used when polling
    val verificationUrl: String,   // where the viewer enters the code
    val intervalSec: Int,          // seconds between polls
)
