package com.torbenix.tv.data

import com.torbenix.tv.core.YouTubeUrls
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Turns a pasted YouTube link into a concrete list of 11-char video ids (the tune
 * queue):
 *
 *  1. A valid video id → that id.
 *  2. A non-YouTube URL → the id from its start hint, if valid; otherwise no videos.
 *  3. A playlist in the URL (or a channel's uploads list) → video ids collected
 *     from the public playlist page.
 *  4. The final queue is built by [YouTubeUrls.queue] from the URL and those ids.
 *
 * Pure parsing/logic lives in [YouTubeUrls]; this class only adds the network
 * fetches. Must be called OFF the main thread.
 */
class YouTubeResolver {

    /** Resolve [url] to video ids. May block on network — call from IO. */
    fun resolve(url: String): List<String> {
        // A bare 11-character id skips all URL parsing and network access.
        if (YouTubeUrls.validVideoId(url)) return listOf(url)   // already a bare video id
        if (!YouTubeUrls.isYouTubeUrl(url)) {
            val id = YouTubeUrls.startHint(url)
            return if (YouTubeUrls.validVideoId(id)) listOf(id) else emptyList()
        }
        // An explicit list= takes priority. The channel page is only fetched when it is absent.
        var listId = YouTubeUrls.queryValue(url, "list")
        // A bare channel URL has no list= — find its uploads playlist id.
        if (listId.isEmpty() && YouTubeUrls.isChannelUrl(url))
            listId = YouTubeUrls.uploadsListId(httpGet(url))
        val playlistIds = if (listId.isNotEmpty()) {
            val page = httpGet(
                "https://www.youtube.com/playlist?list=" + URLEncoder.encode(listId, "UTF-8")
            )
            // At most 50 ids are taken from the first playlist page, so longer playlists are cut
            // short.
            YouTubeUrls.collectVideoIds(page, 50)
        } else emptyList()
        return YouTubeUrls.queue(url, playlistIds)
    }

    /** Plain blocking GET returning the body text, or "" on any failure. */
    private fun httpGet(url: String): String {
        if (url.isEmpty()) return ""
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 20000
            c.readTimeout = 20000
            c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", "Mozilla/5.0")
            c.setRequestProperty("Accept", "text/html")
            c.setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            // Sending this consent cookie requests the page content directly instead of a consent
            // page that carries no playlist data.
            c.setRequestProperty("Cookie", "SOCS=CAI")
            // Any status other than 200, including an unfollowed redirect, gives "". Callers then
            // find no list id or video ids rather than failing.
            if (c.responseCode != 200) { c.disconnect(); return "" }
            val body = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            c.disconnect()
            body
        } catch (e: Exception) { "" }
    }
}
