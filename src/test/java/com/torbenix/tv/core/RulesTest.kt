/*
 * Checks the rules the jobs rest on with fixed inputs: wrapping arithmetic, channel order and
 * content ids, how a channel's media and an on-demand item's clip are chosen, YouTube URL and page
 * parsing, and which navigations the web views block. Robolectric supplies Uri and
 * WebResourceRequest for the URL rules.
 */
package com.torbenix.tv.core

import android.net.Uri
import android.webkit.WebResourceRequest
import com.torbenix.tv.floorMod
import com.torbenix.tv.player.leaveTube
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A fixed base, so each expected URL is this base followed by the relative path given.
     */
    private val api = "http://api.test"

    @Test
    fun floorModWrapsBothWaysAndZeroIsSafe() {
        // The result is never negative: -1 wraps to 4, 7 gives 2, 5 gives 0, and a modulus of 0
        // gives 0 instead of throwing.
        assertEquals(listOf(4, 2, 0, 0), listOf((-1).floorMod(5), 7.floorMod(5), 5.floorMod(5), 3.floorMod(0)))
    }

    @Test
    fun uFirstAndContentIds() {
        // Channel 277 moves to the front and the rest keep their order.
        val order = uFirst(listOf(Channel(5, "a"), Channel(277, "u"), Channel(2, "b"))).map { it.number }
        assertEquals(listOf(277, 5, 2), order)
        // "U" maps to U_CHANNEL and a number to itself, while "0", text and null all give null.
        assertEquals(listOf(U_CHANNEL, 12, null, null, null), listOf("U", "12", "0", "x", null).map(::channelFromContentId))
        assertEquals("U" to "9", channelLabel(277) to channelLabel(9))
    }

    @Test
    fun mediaForFollowsItsFallbackOrder() {
        // mediaKind picks mediaUrl for video and streamUrl for audio, each made absolute on the
        // base, with a format from its extension (.mpd gives dash); playbackKind with its own URL
        // and format wins over both when set.
        val all = Channel(1, "c", mediaKind = "video", mediaUrl = "/v.mpd", streamUrl = "/s.aac", embedUrl = "/e")
        assertEquals(TubeMedia(TubeKind.VIDEO, "$api/v.mpd", "dash"), mediaFor(all, api))
        assertEquals(TubeMedia(TubeKind.AUDIO, "$api/s.aac", "es.aac-adts"), mediaFor(all.copy(mediaKind = "audio"), api))
        assertEquals(TubeMedia(TubeKind.AUDIO, "$api/p", "flac"), mediaFor(all.copy(playbackKind = "audio", playbackUrl = "/p", playbackFormat = "flac"), api))
        // "none" falls back to the media fields; an unknown kind does not.
        assertEquals(TubeKind.VIDEO, mediaFor(all.copy(playbackKind = "none"), api).kind)
        assertEquals(TubeMedia(TubeKind.NONE), mediaFor(all.copy(playbackKind = "vr"), api))
        // An embed whose URL is a YouTube link becomes YOUTUBE carrying that URL, and an embed
        // with no URL stays a bare EMBED.
        assertEquals(TubeMedia(TubeKind.YOUTUBE, "https://youtu.be/abcdefghijk"), mediaFor(Channel(1, "c", mediaKind = "embed", embedUrl = "https://youtu.be/abcdefghijk"), api))
        assertEquals(TubeMedia(TubeKind.EMBED), mediaFor(Channel(1, "c", playbackKind = "embed"), api))
        // formatFor ignores case and the query, so "A.M3U8?x=1" gives hls; m4v gives mp4 and ogg
        // gives mp3.
        assertEquals(listOf("hls", "mp4", "mp3"), listOf(formatFor("A.M3U8?x=1"), formatFor("x.m4v"), formatFor("x.ogg")))
    }

    @Test
    fun clipOfPrefersLinkVideoThenAudioThenVideoThenSource() {
        val link = DemandItem(origin = "link", linkMediaKind = "video", linkMediaUrl = "/l.mp4", audioUrl = "/a.mp3")
        // With origin link, the link media wins over audioUrl; without that origin, audioUrl is
        // used.
        assertEquals(Clip.Stream(TubeKind.VIDEO, "$api/l.mp4", "mp4"), clipOf(link, api))
        assertEquals(Clip.Stream(TubeKind.AUDIO, "$api/a.mp3", "mp3"), clipOf(link.copy(origin = ""), api))
        // A YouTube URL or a youtube source with an 11-character id both give a YouTube clip; an
        // id of another length is unplayable even with a relative sourceUrl, while an absolute
        // sourceUrl becomes an embed.
        assertEquals(Clip.YouTube("abcdefghijk"), clipOf(DemandItem(videoUrl = "https://www.youtube.com/shorts/abcdefghijk"), api))
        assertEquals(Clip.YouTube("abcdefghijk"), clipOf(DemandItem(sourceKind = "youtube", videoId = "abcdefghijk"), api))
        assertEquals(Clip.Unplayable, clipOf(DemandItem(sourceKind = "youtube", videoId = "short", sourceUrl = "/page"), api))
        assertEquals(Clip.Embed("https://x.test/p"), clipOf(DemandItem(sourceUrl = "https://x.test/p"), api))
    }

    @Test
    fun youTubeUrlsBuildTheQueueAndScanPages() {
        val ids = listOf("aaaaaaaaaaa", "bbbbbbbbbbb", "ccccccccccc")
        // The v parameter's id goes first, then the rest of the list in order without repeats; a
        // youtu.be link drops its query, and a playlist with no v keeps the list as given.
        assertEquals(listOf("ccccccccccc", "aaaaaaaaaaa", "bbbbbbbbbbb"), YouTubeUrls.queue("https://youtube.com/watch?list=L&v=ccccccccccc", ids))
        assertEquals(listOf("ddddddddddd"), YouTubeUrls.queue("https://youtu.be/ddddddddddd?t=3", emptyList()))
        assertEquals(ids, YouTubeUrls.queue("https://youtube.com/playlist?list=L", ids))
        // Query keys match whole, so dev does not answer for v.
        assertEquals("", YouTubeUrls.queryValue("https://x/?dev=abc", "v"))
        // Only the first 11 characters after /live/ are taken.
        assertEquals("abcdefghijk", YouTubeUrls.pathVideoId("https://youtube.com/live/abcdefghijk12?x=1"))
        val page = """{"videoId":"aaaaaaaaaaa"},{"videoId": "bad"},{"videoId":"aaaaaaaaaaa"},{"videoId":"bbbbbbbbbbb"}"""
        // Ids that aren't 11 characters are skipped and repeats dropped; the second argument caps
        // how many are returned.
        assertEquals(listOf("aaaaaaaaaaa", "bbbbbbbbbbb"), YouTubeUrls.collectVideoIds(page))
        assertEquals(listOf("aaaaaaaaaaa"), YouTubeUrls.collectVideoIds(page, 1))
        // With only a bare UC as channelId, the externalId is used with its UC turned to UU; a
        // playlistId given outright is used as it stands.
        assertEquals("UUchannel01", YouTubeUrls.uploadsListId("""{"channelId":"UC","externalId":"UCchannel01"}"""))
        assertEquals("UUlist00001", YouTubeUrls.uploadsListId("""{"channelId":"UCchannel01","playlistId":"UUlist00001"}"""))
        assertTrue(YouTubeUrls.isChannelUrl("https://www.youtube.com/@someone"))
    }

    @Test
    fun navigationIsBlockedOutsideTheEmbed() {
        // Only http(s) passes, whatever its case or leading space; intent, file and scheme-less
        // URLs are blocked.
        assertTrue(blockedNavigation("intent://x#Intent;end"))
        assertTrue(blockedNavigation("no scheme"))
        assertTrue(blockedNavigation("file:///sdcard/x"))
        assertFalse(blockedNavigation(" HTTPS://ok.test/"))
        // With a host set, its subdomains stay but a name that merely ends in it (evilhost.test)
        // leaves, as does a non-web scheme, and sub-frame requests do not leave. With no host, a
        // YouTube page leaves while another site stays.
        assertFalse(leaveTube(request("https://www.host.test/next"), "host.test"))
        assertTrue(leaveTube(request("https://evilhost.test/"), "host.test"))
        assertFalse(leaveTube(request("https://ads.other.test/", mainFrame = false), "host.test"))
        assertFalse(leaveTube(request("https://m.channel-host.example/x"), null))
        assertTrue(leaveTube(request("https://www.youtube.com/watch?v=x"), null))
        assertTrue(leaveTube(request("market://details"), "host.test"))
    }

    /**
     * A minimal WebResourceRequest; the tests vary only its URL and main-frame flag.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
