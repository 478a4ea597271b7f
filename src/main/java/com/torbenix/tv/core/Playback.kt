/*
 * Turns channels and on-demand items into playable media descriptions. mediaFor picks a TubeKind,
 * URL and container format for a Channel, and clipOf picks a Clip variant for a DemandItem. Both
 * resolve server-relative paths against apiBase with absUrl and guess formats from the URL
 * extension with formatFor. mediaKey condenses a channel's resolved media into one comparable
 * string. blockedNavigation decides which URLs a web view may follow.
 */
package com.torbenix.tv.core

/**
 * Case is ignored and the query string is dropped before matching, so "A.M3U8?x=1" gives hls; the
 * hls flag forces hls, and any unrecognised extension falls through to mp3.
 */
fun formatFor(url: String, hls: Boolean = false): String {
    val path = url.lowercase().substringBefore('?')
    if (hls || path.endsWith(".m3u8")) return "hls"
    if (path.endsWith(".mpd")) return "dash"
    if (path.endsWith(".mp4") || path.endsWith(".m4a") || path.endsWith(".m4v")) return "mp4"
    if (path.endsWith(".aac")) return "es.aac-adts"
    if (path.endsWith(".flac")) return "flac"
    return "mp3"
}

fun absUrl(url: String, apiBase: String): String =
    if (url.startsWith("/")) apiBase.trimEnd('/') + url else url

fun mediaFor(ch: Channel, apiBase: String): TubeMedia {
    // An explicit playback kind wins; "none" or a missing URL falls back to the media fields below.
    if (ch.playbackKind.isNotEmpty()) {
        when (ch.playbackKind) {
            "none" -> Unit
            "youtube" -> if (ch.playbackUrl.isNotEmpty()) return TubeMedia(TubeKind.YOUTUBE, ch.playbackUrl)
            "audio", "video" -> if (ch.playbackUrl.isNotEmpty()) {
                val url = absUrl(ch.playbackUrl, apiBase)
                val kind = if (ch.playbackKind == "video") TubeKind.VIDEO else TubeKind.AUDIO
                val format = ch.playbackFormat.ifEmpty { formatFor(url, false) }
                return TubeMedia(kind, url, format)
            }
            "embed" -> {
                val embed = ch.playbackUrl.ifEmpty { ch.embedUrl }
                return embedMedia(embed, apiBase)
            }
            else -> return TubeMedia(TubeKind.NONE)
        }
    }
    // Without a playback kind, a non-empty streamUrl outranks an audio mediaStreamUrl, so the
    // order of these checks decides which URL plays.
    if (ch.mediaKind == "youtube" && ch.mediaUrl.isNotEmpty()) {
        return TubeMedia(TubeKind.YOUTUBE, ch.mediaUrl)
    }
    if (ch.mediaKind == "video" && ch.mediaUrl.isNotEmpty()) {
        val url = absUrl(ch.mediaUrl, apiBase)
        return TubeMedia(TubeKind.VIDEO, url, formatFor(url, ch.mediaHls))
    }
    if (ch.streamUrl.isNotEmpty()) {
        val url = absUrl(ch.streamUrl, apiBase)
        return TubeMedia(TubeKind.AUDIO, url, formatFor(url, false))
    }
    if (ch.mediaKind == "audio" && ch.mediaStreamUrl.isNotEmpty()) {
        val url = absUrl(ch.mediaStreamUrl, apiBase)
        return TubeMedia(TubeKind.AUDIO, url, formatFor(url, false))
    }
    if (ch.mediaKind == "embed") return embedMedia(ch.embedUrl, apiBase)
    return TubeMedia(TubeKind.NONE)
}

private fun embedMedia(embed: String, apiBase: String): TubeMedia {
    // An empty embed still yields EMBED with no URL, which differs from NONE.
    if (embed.isEmpty()) return TubeMedia(TubeKind.EMBED)
    val url = absUrl(embed, apiBase)
    if (YouTubeUrls.isYouTubeUrl(url)) return TubeMedia(TubeKind.YOUTUBE, url)
    return TubeMedia(TubeKind.EMBED, url)
}

fun mediaKey(ch: Channel?, apiBase: String): String {
    if (ch == null) return ""
    val media = mediaFor(ch, apiBase)
    if (media.url.isEmpty()) return media.kind.name
    return "${media.kind.name}|${media.url}"
}

/**
 * Tries a link's video, then audioUrl, then videoUrl, then a valid YouTube videoId, then any
 * http(s) source as an embed; a YouTube URL becomes Clip.YouTube only when startHint yields a
 * valid id.
 */
fun clipOf(item: DemandItem, apiBase: String): Clip {
    if (item.origin == "link" && item.linkMediaKind == "video" && item.linkMediaUrl.isNotEmpty()) {
        youtubeClip(item.linkMediaUrl)?.let { return it }
        val url = absUrl(item.linkMediaUrl, apiBase)
        return Clip.Stream(TubeKind.VIDEO, url, formatFor(url, item.linkMediaHls))
    }
    if (item.audioUrl.isNotEmpty()) {
        val url = absUrl(item.audioUrl, apiBase)
        return Clip.Stream(TubeKind.AUDIO, url, formatFor(url, false))
    }
    if (item.videoUrl.isNotEmpty()) {
        youtubeClip(item.videoUrl)?.let { return it }
        val url = absUrl(item.videoUrl, apiBase)
        return Clip.Stream(TubeKind.VIDEO, url, formatFor(url, false))
    }
    if (item.sourceKind == "youtube" && YouTubeUrls.validVideoId(item.videoId)) {
        return Clip.YouTube(item.videoId)
    }
    // Sources without a web scheme are unplayable rather than embedded.
    if (!item.sourceUrl.startsWith("http://") && !item.sourceUrl.startsWith("https://")) {
        return Clip.Unplayable
    }
    youtubeClip(item.sourceUrl)?.let { return it }
    return Clip.Embed(item.sourceUrl)
}

private fun youtubeClip(url: String): Clip.YouTube? {
    if (!YouTubeUrls.isYouTubeUrl(url)) return null
    val id = YouTubeUrls.startHint(url)
    return if (YouTubeUrls.validVideoId(id)) Clip.YouTube(id) else null
}

// Blocks app-launching schemes and anything without a web-safe scheme.
fun blockedNavigation(url: String): Boolean {
    val scheme = url.trim().lowercase()
    if (scheme.startsWith("intent:") ||
        scheme.startsWith("vnd.youtube:") ||
        scheme.startsWith("youtube:") ||
        scheme.startsWith("market:")
    ) return true
    // With no colon the scheme is empty and the URL is blocked, e.g. "example.com/page".
    val proto = scheme.substringBefore(':', "")
    if (proto.isEmpty()) return true
    return proto !in setOf("http", "https", "about", "data", "blob")
}
