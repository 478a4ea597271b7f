package com.torbenix.tv.ui

/** What the picture shows right now. */
sealed interface Picture {
    /** A YouTube video, by its video id. */
    data class YouTube(val videoId: String, val epoch: Int) : Picture

    /** A stream played from [url], with or without audio. */
    data class Stream(val url: String, val audio: Boolean, val epoch: Int) : Picture

    /** An embedded page loaded from [url]. */
    data class Embed(val url: String, val epoch: Int) : Picture
}
