package com.torbenix.tv.core

/**
 * Pure helpers for youtube.com / youtu.be URLs and page text. Everything here is string work (no I/O).
 */
object YouTubeUrls {

    /** True for any URL containing "youtube.com/" or "youtu.be/", case-insensitively. */
    fun isYouTubeUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        val lower = url.lowercase()
        return lower.contains("youtube.com/") || lower.contains("youtu.be/")
    }

    fun isChannelUrl(url: String): Boolean {
        val lower = url.lowercase()
        // "/@" signals a channel handle URL; a video URL carries "watch?v=" / "/shorts/" / "/live/" / "youtu.be/".
        return lower.contains("/channel/") || lower.contains("/@") || lower.contains("youtube.com/@")
    }

    /** Strict 11-char video id: letters, digits, '_' and '-' only. */
    fun validVideoId(id: String): Boolean = id.length == 11 && id.all { idChar(it) }

    /** The video id the URL points at (its "v" query value, else a path id), or "" if none is in the URL. */
    fun startHint(url: String): String {
        val fromQuery = queryValue(url, "v")
        if (fromQuery.isNotEmpty()) return fromQuery
        return pathVideoId(url)
    }

    fun queryValue(url: String, key: String): String {
        val q = url.indexOf('?')
        if (q < 0) return ""
        // A fragment is dropped before searching, so keys after '#' never match.
        val query = url.substring(q + 1).substringBefore('#')
        val lowerQuery = query.lowercase()
        val needle = "${key.lowercase()}="
        var from = 0
        while (true) {
            val hit = lowerQuery.indexOf(needle, from)
            if (hit < 0) return ""
            // The match must start the query or follow '&', so "v=" inside "dev=abc" is skipped.
            val atBoundary = hit == 0 || lowerQuery[hit - 1] == '&'
            // The value keeps its original case and runs to the next '&' or the end;
            // "?list=X&v=abc" gives "abc".
            if (atBoundary) return query.substring(hit + needle.length).substringBefore('&')
            from = hit + 1
        }
    }

    fun pathVideoId(url: String): String {
        var clean = url.lowercase()
        var originalClean = url
        // A '?' or '#' at index 0 is not treated as a separator.
        val q = clean.indexOf('?')
        if (q > 0) {
            clean = clean.substring(0, q)
            originalClean = originalClean.substring(0, q)
        }
        val hash = clean.indexOf('#')
        if (hash > 0) {
            clean = clean.substring(0, hash)
            originalClean = originalClean.substring(0, hash)
        }
        // The first marker that yields a valid id wins; a marker present without one falls through
        // to the next.
        for (mark in listOf("youtu.be/", "/embed/", "/shorts/", "/live/", "/v/")) {
            val idx = clean.indexOf(mark).takeIf { it >= 0 } ?: continue
            // Indexes found in the lowercased copy apply to the original, since both were cut at
            // the same positions.
            val tail = originalClean.substring(idx + mark.length)
            val seg = tail.substringBefore('/')
            // Only the first 11 characters must be id characters, so "youtu.be/abcdefghijk12"
            // still yields "abcdefghijk".
            if (seg.length >= 11 && validVideoId(seg.substring(0, 11))) return seg.substring(0, 11)
        }
        return ""
    }

    /**
     * Video ids pulled from a page's embedded JSON, in document order, de-duplicated, capped at [cap].
     *
     * This scans for `"videoId"` markers rather than parsing the JSON; ids are validated strictly and
     * the scan stops at the cap.
     */
    fun collectVideoIds(text: String, cap: Int = 50): List<String> {
        if (text.isEmpty() || cap <= 0) return emptyList()
        val found = ArrayList<String>()
        val seen = HashSet<String>()
        val marker = "\"videoId\""
        var from = 0
        while (found.size < cap) {
            val at = text.indexOf(marker, from)
            if (at < 0) break
            val token = tokenAfter(text, at + marker.length)
            // An id repeated in the page keeps only its first position.
            if (validVideoId(token) && seen.add(token)) {
                found.add(token)
            }
            // Advancing past the marker, not the token, keeps the scan moving even when no token
            // was read.
            from = at + marker.length
        }
        return found
    }

    /**
     * Channel uploads playlist id for a channel page's embedded JSON — the channel's "UC…" id with the
     * "UC" prefix swapped for "UU". Prefers an explicit `"playlistId"`; otherwise falls back to the
     * channel id found near `"channelId"` / `"externalId"` / `"browseId"`. "" when nothing resolves.
     */
    fun uploadsListId(page: String): String {
        if (page.isEmpty()) return ""
        markedId(page, "\"playlistId\"", "UU")
            .takeIf { it.isNotEmpty() }
            ?.let { return it }
        val channelId = markedId(page, "\"channelId\"", "UC").ifEmpty {
            markedId(page, "\"externalId\"", "UC").ifEmpty { markedId(page, "\"browseId\"", "UC") }
        }
        // A channel id of just "UC" is rejected so the result is never a bare "UU".
        if (channelId.length < 3 || !channelId.startsWith("UC")) return ""
        return "UU" + channelId.substring(2)
    }

    /**
     * The play queue for [url]: just the URL's own video when nothing was fetched, otherwise [fetchedIds]
     * rotated so that the URL's video comes first when it is in the list.
     */
    fun queue(url: String, fetchedIds: List<String>): List<String> {
        val hint = startHint(url)
        // With nothing fetched and no valid hint, the empty list falls through and is returned.
        if (fetchedIds.isEmpty() && validVideoId(hint)) return listOf(hint)
        if (!validVideoId(hint)) return fetchedIds
        val startIndex = fetchedIds.indexOf(hint)
        // Index 0 needs no rotation, and -1 means the URL's video is absent, so the list stays as
        // fetched.
        if (startIndex <= 0) return fetchedIds
        // Rotation keeps every id; hint at index 2 of [a,b,c,d] gives [c,d,a,b].
        return fetchedIds.drop(startIndex) + fetchedIds.take(startIndex)
    }

    private fun markedId(text: String, mark: String, prefix: String): String {
        var from = 0
        while (true) {
            val at = text.indexOf(mark, from)
            if (at < 0) return ""
            val token = tokenAfter(text, at + mark.length)
            // Tokens shorter than 8 characters are skipped, and the search resumes at the next
            // occurrence of the mark.
            if ((prefix.isEmpty() || token.startsWith(prefix)) && token.length >= 8) return token
            from = at + mark.length
        }
    }

    private fun tokenAfter(text: String, at: Int): String {
        var i = at
        // Skips the separator between a JSON key and its string value, e.g. `": "`.
        while (i < text.length && text[i] in " :\"") i++
        return readToken(text, i)
    }

    /** The run of id characters starting at [at], stopping once it grows past 80 characters. */
    private fun readToken(text: String, at: Int): String {
        val out = StringBuilder()
        var i = at
        while (i < text.length && idChar(text[i])) {
            out.append(text[i])
            // The cap keeps a runaway token to 81 characters, which no 11-character id check can
            // pass.
            if (out.length > 80) break
            i++
        }
        return out.toString()
    }

    private fun idChar(ch: Char): Boolean =
        ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch == '_' || ch == '-'
}
