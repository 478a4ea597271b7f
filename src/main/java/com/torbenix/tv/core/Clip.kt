package com.torbenix.tv.core

/**
 * A clip: a YouTube video, another site's embed, a direct stream, or unplayable.
 */
sealed class Clip {
    /** A direct stream with its kind, URL and format. */
    data class Stream(val kind: TubeKind, val url: String, val format: String) : Clip()

    /** A YouTube entry, by its video id. */
    data class YouTube(val videoId: String) : Clip()

    /** Another site's video, by its URL; not a stream source. */
    data class Embed(val url: String) : Clip()

    /** An entry with no usable media source. */
    data object Unplayable : Clip()
}
