/*
 * Drives MainActivity through Host, one test a job, against the server at TvConfig.API, and checks
 * the view model's state, the saved prefs, the Compose texts and at times a pixel or the shadowed
 * WebView and PlayerView. Each test begins with Host.start, which clears the prefs store and
 * writes the last session first, so no test sees what an earlier one saved. Keys go through
 * Host.press, which dispatches down then up and runs 50 ms of looper time. Waits on IO use
 * idleUntil, and timed effects use pass to move the clock. The @After hook closes whichever host
 * was started last.
 */
package com.torbenix.tv

import android.graphics.Color
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
import android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
import android.view.KeyEvent.KEYCODE_MEDIA_REWIND
import android.view.KeyEvent.KEYCODE_MENU
import android.webkit.WebView
import androidx.media3.ui.PlayerView
import com.torbenix.tv.data.LineupClient
import com.torbenix.tv.data.LineupFetch
import com.torbenix.tv.data.TvConfig
import com.torbenix.tv.data.TvPrefs
import com.torbenix.tv.player.YtBridge
import com.torbenix.tv.ui.Nudge
import com.torbenix.tv.ui.Overlay
import com.torbenix.tv.ui.PANEL_HINT
import com.torbenix.tv.ui.Picture
import com.torbenix.tv.ui.SCREEN_HINT
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** One test a job (../shared/JOBS.md), each through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class MainActivityTest {
    /**
     * The base URL of the server; expected picture and link URLs are built on it, so they follow
     * TvConfig.
     */
    private val api = TvConfig.API

    /**
     * Host.start records each host in Host.last, so a test that starts a second host has that one
     * closed here; every test must have called Host.start for the !! to hold.
     */
    @After
    fun close() = Host.last!!.close()
    /**
     * Reads the store as it is now, blocking; prefs writes land asynchronously, so checks that
     * follow a key poll this through idleUntil rather than reading it once.
     */
    private fun saved() = runBlocking { TvPrefs(RuntimeEnvironment.getApplication()).read() }

    @Test
    fun j1StartShowsTheLineupAndRestoresWhatWasSaved() {
        // Channel 3 and the amber style are written as the last session before launch; the
        // lineup's first channel is 277 because the list puts U first.
        val host = Host.start(tuned = 3, style = "amber")
        val s = host.state
        assertEquals("Riverside Community TV", s.title)
        assertEquals("RIVERSIDE", s.brand)
        assertEquals(277, s.channels.first().number)
        assertEquals(3, s.tuned)
        assertEquals("#ffb000", s.phosphor)
        assertEquals(Overlay.NONE, s.overlay)
        assertTrue(host.texts().containsAll(listOf(BuildConfig.VERSION_NAME, "Riverside Community TV", "Local signals, all night.")))
        host.screenshot(File("target/screenshots/start.png"))
    }

    @Test
    fun j2SetupSavesTheStyleThenTheChannel() {
        val host = Host.start(setupDone = false)
        assertEquals(Overlay.SETUP, host.state.overlay)
        // With setup not done the set opens on the setup overlay, and DOWN then CENTER chooses
        // amber, which changes the phosphor colour at once and moves on to the channel step.
        host.press(KEYCODE_DPAD_DOWN)
        host.press(KEYCODE_DPAD_CENTER)
        assertEquals("channel", host.state.setupStep)
        assertEquals("#ffb000", host.state.phosphor)
        // BACK steps back to the style step, whose step name is empty, without leaving setup.
        host.press(KEYCODE_BACK)
        assertEquals("", host.state.setupStep)
        // CENTER, DOWN, CENTER passes the style step again and picks channel 2; the saved style
        // checked below is still amber, so the choice outlived the BACK.
        host.press(KEYCODE_DPAD_CENTER)
        host.press(KEYCODE_DPAD_DOWN)
        host.press(KEYCODE_DPAD_CENTER)
        // The channel reaches the store asynchronously, so the test polls for it before checking
        // that the overlay closed.
        host.idleUntil { saved().tuned == 2 }
        assertEquals(Overlay.NONE, host.state.overlay)
        assertEquals(2, host.state.tuned)
        assertEquals(true to "amber", saved().let { it.setup to it.style })
    }

    @Test
    fun j3ChannelKeysWrapShowTheOsdAndAreSaved() {
        // DOWN lowers the channel through a list that starts with U: 2 goes to 277, 277 wraps
        // round to 10, and 10 goes to 9.
        val host = Host.start(tuned = 2)
        host.press(KEYCODE_DPAD_DOWN)
        assertEquals(277, host.state.tuned)
        // The OSD shows the label U rather than 277, as channelLabel maps it.
        assertTrue(host.texts().containsAll(listOf("U", "Channel U", "Community  ·  U")))
        host.press(KEYCODE_DPAD_DOWN)
        host.press(KEYCODE_DPAD_DOWN)
        assertEquals(9, host.state.tuned)
        // Five seconds of clock are enough for the OSD to hide.
        host.pass(5)
        assertFalse(host.state.osdVisible)
        // The knob's pointer turns clockwise onto 9 on the dial (on the 960×540 screen).
        assertTrue(Color.red(host.bitmap().getPixel(759, 241)) > 200)
        // The knob's channel is saved as well, polled for the same reason as in setup.
        host.idleUntil { saved().tuned == 9 }
    }

    @Test
    fun j4ChannelsPlayByTheirKind() {
        val host = Host.start(tuned = 2)
        // Channel 2 is a plain stream, so the picture is a Stream and the PlayerView has a player.
        assertEquals(Picture.Stream("$api/media/rivercam.wav?hz=262", false, 1), host.state.picture)
        assertTrue(host.view<PlayerView>()?.player != null)
        // onEnded(true) on a channel stream puts up NO SIGNAL; after eight seconds of clock the
        // same stream is set again, with its last field raised from 1 to 2.
        host.vm.onEnded(true)
        assertEquals("NO SIGNAL", host.state.staticMessage)
        host.pass(8)
        assertEquals(Picture.Stream("$api/media/rivercam.wav?hz=262", false, 2), host.state.picture)
        // Four UPs climb from 2 to 6, an embed channel, and its URL is what the WebView loads.
        host.press(KEYCODE_DPAD_UP)
        host.press(KEYCODE_DPAD_UP)
        host.press(KEYCODE_DPAD_UP)
        host.press(KEYCODE_DPAD_UP)
        assertEquals("$api/embed/townhall", (host.state.picture as Picture.Embed).url)
        assertEquals("$api/embed/townhall", shadowOf(host.view<WebView>()).lastLoadedUrl)
        host.press(KEYCODE_DPAD_UP)
        host.press(KEYCODE_DPAD_UP)
        // Two more UPs reach 8, which shows the bars and a title card once they are ready.
        host.idleUntil { host.state.showBars }
        assertTrue("Fog Over the Harbor (1954)" in host.texts())
        // Channel 9 gives NO SIGNAL with no picture at all.
        host.press(KEYCODE_DPAD_UP)
        host.idleUntil { host.state.staticMessage == "NO SIGNAL" }
        assertNull(host.state.picture)
        // An HLS stream plays through its own media3 module: one the stand-in can't serve gives NO SIGNAL.
        host.press(KEYCODE_DPAD_UP)
        // idleUntil's result is asserted, so a stream that never gives NO SIGNAL within ten
        // seconds fails the test.
        assertTrue(host.idleUntil { host.state.tuned == 10 && host.state.staticMessage == "NO SIGNAL" })
    }

    @Test
    fun j5YouTubeLoadsThePageAndFollowsTheBridge() {
        // Channel 4 is a YouTube channel, and its picture arrives after an IO step, hence the
        // wait.
        val host = Host.start(tuned = 4)
        host.idleUntil { host.state.picture != null }
        assertEquals("aTvkDemo001", (host.state.picture as Picture.YouTube).videoId)
        // The WebView is given an HTML page that defines loadId, and the JavaScript bridge is
        // registered under TVK.
        val web = shadowOf(host.view<WebView>())
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("function loadId"))
        val bridge = web.getJavascriptInterface("TVK") as YtBridge
        // Calling the bridge directly plays the page's part: onReady makes the set evaluate loadId
        // with the video id, onState(1) turns the static off and onError(150) brings NO SIGNAL,
        // with a second of clock let pass after each call.
        bridge.onReady()
        host.pass(1)
        assertEquals("loadId(\"aTvkDemo001\")", web.lastEvaluatedJavascript)
        bridge.onState(1)
        host.pass(1)
        assertFalse(host.state.staticOn)
        bridge.onError(150)
        host.pass(1)
        assertEquals("NO SIGNAL", host.state.staticMessage)
        // UP tunes channel 5, which carries a different YouTube id.
        host.press(KEYCODE_DPAD_UP)
        host.idleUntil { host.state.picture != null }
        assertEquals("bTvkDemo002", (host.state.picture as Picture.YouTube).videoId)
    }

    @Test
    fun j6OnDemandPlaysTheBreakThenTheItemsInOrder() {
        // Channel 7 plays its break first, a Stream whose second field is true, unlike the channel
        // streams.
        val host = Host.start(tuned = 7)
        host.idleUntil { host.state.picture != null }
        assertEquals(Picture.Stream("$api/media/break.wav?hz=523", true, 1), host.state.picture)
        // The break runs one minute, matching the page's liveBreak.minutes that LineupClientTest
        // reads, so 60 s of clock bring item 1 of 5.
        host.pass(60)
        assertEquals("1 / 5", host.state.flowCount)
        assertTrue(host.texts().containsAll(listOf("ON DEMAND", "Harbor Lights, part 1")))
        // Ending item 1 brings item 2, titled as an unfinished upload; two seconds later item 3's
        // YouTube clip is the picture, so item 2 is passed over.
        host.vm.onEnded(false)
        assertEquals("Unfinished upload", host.state.flowTitle)
        host.pass(2)
        assertEquals(Picture.YouTube("cTvkDemo003", 3), host.state.picture)
        // Item 3 ending moves the count to 4 of 5, and onEnded(true) on item 4 still leads to item
        // 5 two seconds later.
        host.vm.onEnded(false)
        assertEquals("4 / 5", host.state.flowCount)
        host.vm.onEnded(true)
        host.pass(2)
        assertEquals(Picture.Stream("$api/media/river.wav?hz=220&s=30", false, 5), host.state.picture)
    }

    @Test
    fun j7GuideListsTheChannelsAndTunes() {
        val host = Host.start(tuned = 3)
        // The guide lists ten channels plus a link row as its last row, eleven rows in all; its
        // cursor opens on the tuned channel, so DOWN then CENTER tunes 3 to 4.
        host.press(KEYCODE_MENU)
        assertEquals(Overlay.GUIDE, host.state.overlay)
        assertEquals(11, host.state.guide.size)
        assertTrue(host.state.guide.last().link)
        assertTrue(host.texts().containsAll(listOf("CHANNEL GUIDE", "Night Radio", "Music  ·  KNRD")))
        host.press(KEYCODE_DPAD_DOWN)
        host.press(KEYCODE_DPAD_CENTER)
        assertEquals(Overlay.NONE, host.state.overlay)
        assertEquals(4, host.state.tuned)
        // MENU toggles, so the second press closes the guide the first one opened.
        host.press(KEYCODE_MENU)
        host.press(KEYCODE_MENU)
        assertEquals(Overlay.NONE, host.state.overlay)
    }

    @Test
    fun j8InfoListsTheChannelPageAndPlaysAnItem() {
        val host = Host.start(tuned = 3)
        // CENTER on the plain screen opens the channel's info page, loaded over IO; channel 3 has
        // no on-demand items.
        host.press(KEYCODE_DPAD_CENTER)
        host.idleUntil { host.state.info?.loading == false }
        assertTrue("Nothing on demand yet." in host.texts())
        // BACK closes the page, and DOWN tunes channel 2, whose page lists two items; DOWN then
        // CENTER plays the second, so the flow counts it 2 / 2.
        host.press(KEYCODE_BACK)
        host.press(KEYCODE_DPAD_DOWN)
        host.press(KEYCODE_DPAD_CENTER)
        host.idleUntil { host.state.info?.loading == false }
        assertEquals(listOf("Flood of the year", "Herons at dawn"), host.state.info!!.rows)
        host.press(KEYCODE_DPAD_DOWN)
        host.press(KEYCODE_DPAD_CENTER)
        host.idleUntil { host.state.flowVisible }
        assertEquals("Herons at dawn" to "2 / 2", host.state.flowTitle to host.state.flowCount)
    }

    @Test
    fun j9LinkShowsACodeAndLinksThroughTheServer() {
        // A saved token the server never issued is dropped at start, and the store then holds an
        // empty token.
        val host = Host.start(tuned = 3, token = "stale-token")
        assertEquals("", saved().token)
        // UP wraps from the first row to the guide's link row.
        val openLink = { listOf(KEYCODE_MENU, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER).forEach(host::press) }
        // The guide cursor opens on channel 3, the third row, so the third UP is the one that
        // wraps to the link row.
        openLink()
        assertEquals(Overlay.LINK, host.state.overlay)
        host.idleUntil { host.state.linkCode.isNotEmpty() }
        assertEquals("$api/link", host.state.linkUrl)
        // The code is entered on the server as a person would; within two seconds of clock the
        // set's poll sees the link, sets the account name and saves the new token.
        enterCode(host.state.linkCode, "Ada")
        host.pass(2)
        host.idleUntil { host.state.accountName == "Ada" }
        assertEquals("Linked Ada", host.state.status)
        val token = saved().token
        // The saved token is one the server accepts.
        assertTrue(LineupClient().lineup(token) is LineupFetch.Ok)
        // Opening the link row again while linked revokes that token on the server and shows a
        // fresh code; afterwards the guide's last row reads Link your phone again and the status
        // is empty.
        openLink()
        host.idleUntil { host.state.linkCode.isNotEmpty() }
        assertEquals(LineupFetch.Unauthorized, LineupClient().lineup(token))
        host.press(KEYCODE_BACK)
        assertEquals(Overlay.NONE, host.state.overlay)
        host.press(KEYCODE_MENU)
        assertEquals("Link your phone" to "", host.state.guide.last().title to host.state.status)
    }

    @Test
    fun j10PanelMovesTheRingAndPressesButtons() {
        val host = Host.start(tuned = 8)
        // RIGHT enters the panel on the knob and shows the panel hint; CENTER on the knob tunes 8
        // up to 9.
        host.press(KEYCODE_DPAD_RIGHT)
        assertEquals("knob" to PANEL_HINT, host.state.panel to host.state.hint)
        host.press(KEYCODE_DPAD_CENTER)
        assertEquals(9, host.state.tuned)
        // Two steps down reach a control that tunes back to 8, and one more reaches the guide
        // button, which opens the guide and whose light is off once a second of clock has passed.
        host.press(KEYCODE_DPAD_DOWN)
        host.press(KEYCODE_DPAD_DOWN)
        host.press(KEYCODE_DPAD_CENTER)
        assertEquals(8, host.state.tuned)
        host.press(KEYCODE_DPAD_DOWN)
        host.press(KEYCODE_DPAD_CENTER)
        assertEquals("guide" to Overlay.GUIDE, host.state.lit to host.state.overlay)
        host.screenshot(File("target/screenshots/panel.png"))
        host.pass(1)
        assertEquals("", host.state.lit)
        // The first BACK closes the guide and the second leaves the panel, bringing the screen
        // hint back.
        host.press(KEYCODE_BACK)
        host.press(KEYCODE_BACK)
        assertEquals("" to SCREEN_HINT, host.state.panel to host.state.hint)
    }

    @Test
    fun j11PowerSwitchesThePictureOffAndOn() {
        val host = Host.start(tuned = 3)
        // From the knob, two UPs reach POWER, while one UP reaches the full-screen control that
        // j12 uses.
        host.press(KEYCODE_DPAD_RIGHT)
        host.press(KEYCODE_DPAD_UP)
        host.press(KEYCODE_DPAD_UP)
        host.press(KEYCODE_DPAD_CENTER)
        // Switched off, the set drops the picture and stops showing the channel's name.
        assertFalse(host.state.power)
        assertNull(host.state.picture)
        assertFalse(host.texts().contains("Night Radio"))
        // The cursor stays on POWER, so CENTER switches the set back on and channel 3's stream
        // returns.
        host.press(KEYCODE_DPAD_CENTER)
        assertTrue(host.state.power)
        assertTrue(host.state.picture is Picture.Stream)
    }

    @Test
    fun j12FullScreenShowsTheBarePictureUntilBack() {
        val host = Host.start(tuned = 2)
        // Two PLAY_PAUSE presses leave playback running, and RIGHT then UP moves from the knob to
        // the full-screen control.
        listOf(KEYCODE_MEDIA_PLAY_PAUSE, KEYCODE_MEDIA_PLAY_PAUSE, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_UP).forEach(host::press)
        host.press(KEYCODE_DPAD_CENTER)
        assertTrue(host.state.full && host.view<PlayerView>()!!.player!!.playWhenReady)
        assertTrue("BACK  return to the set" in host.texts())
        // BACK leaves full screen but keeps the panel cursor on the full control.
        host.press(KEYCODE_BACK)
        assertFalse(host.state.full)
        assertEquals("full", host.state.panel)
    }

    @Test
    fun j13NudgesPauseAndSeekThePlayers() {
        val host = Host.start(tuned = 2)
        // The player is taken before any tuning; PLAY_PAUSE clears playWhenReady, and FAST_FORWARD
        // records a Nudge with the values asserted.
        val player = host.view<PlayerView>()!!.player!!
        host.press(KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(player.playWhenReady)
        host.press(KEYCODE_MEDIA_FAST_FORWARD)
        assertEquals(Nudge(2, false, 10), host.state.nudge)
        // On channel 4 the same keys reach the page as JavaScript calls instead, REW as
        // seekBy(-10) and PLAY_PAUSE as togglePause().
        host.press(KEYCODE_DPAD_UP)
        host.press(KEYCODE_DPAD_UP)
        host.idleUntil { host.state.picture is Picture.YouTube }
        val web = shadowOf(host.view<WebView>())
        assertEquals("loadId(\"aTvkDemo001\")", web.lastEvaluatedJavascript)
        host.press(KEYCODE_MEDIA_REWIND)
        assertEquals("seekBy(-10)", web.lastEvaluatedJavascript)
        host.press(KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals("togglePause()", web.lastEvaluatedJavascript)
    }

    @Test
    fun j14ALaunchContentIdTunesItsChannelAndClip() {
        // Content id 7 tunes channel 7 and clip ep3 is item 3 of 5; it is the first picture set,
        // its last field 1, so no break plays before it.
        val host = Host.start(tuned = 3, uri = "tvk://channel/7?clip=ep3")
        host.idleUntil { host.state.picture != null }
        assertEquals(Picture.YouTube("cTvkDemo003", 1), host.state.picture)
        assertEquals("3 / 5", host.state.flowCount)
        // Content ids go straight to the view model: "u" tunes 277, while "-4" and "12" are
        // refused and the set stays on 277.
        host.vm.open("u", null)
        assertEquals(277, host.state.tuned)
        host.vm.open("-4", null)
        host.vm.open("12", null)
        assertEquals(277, host.state.tuned)
        // A launch link to a channel the lineup lacks is ignored: the saved channel plays.
        host.close()
        // Host.start also replaces Host.last, so @After closes this second host.
        assertEquals(3, Host.start(tuned = 3, uri = "tvk://channel/12").state.tuned)
    }

    @Test
    fun keysWhilePoweredOffAndBackOnThePlainScreen() {
        val host = Host.start(tuned = 8)
        // RIGHT, UP, UP, CENTER powers the set off from the panel, and BACK leaves the panel.
        listOf(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER, KEYCODE_BACK).forEach(host::press)
        assertFalse(host.state.power)
        // While the set is off, channel, menu, CENTER and play keys change nothing: the channel
        // stays 8, no overlay opens and no nudge is made, so its id stays 0.
        listOf(KEYCODE_DPAD_UP, KEYCODE_MENU, KEYCODE_DPAD_CENTER, KEYCODE_MEDIA_PLAY_PAUSE).forEach(host::press)
        assertEquals(listOf(8, Overlay.NONE, 0), listOf(host.state.tuned, host.state.overlay, host.state.nudge.id))
        // The panel still works, but only POWER does anything.
        listOf(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER).forEach(host::press)
        assertEquals(8, host.state.tuned)
        // The cursor is back on the knob, so UP, UP reaches POWER again; CENTER switches the set
        // on and BACK leaves the panel.
        listOf(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER, KEYCODE_BACK).forEach(host::press)
        assertTrue(host.state.power)
        assertFalse(host.activity.isFinishing)
        // On the plain screen the view model does not take BACK, so MainActivity hands it to the
        // framework and the activity finishes.
        host.press(KEYCODE_BACK)
        assertTrue(host.activity.isFinishing)
    }

    @Test
    fun youTubeQueueWrapsAndSkipsFailuresUntilAllFail() {
        val host = Host.start(tuned = 4)
        host.idleUntil { host.state.picture != null }
        // The queue and its place are set by hand: two ids, with the cursor on the last one.
        host.vm.ytIds = listOf("aaaaaaaaaaa", "bbbbbbbbbbb")
        host.vm.ytAt = 1
        // onEnded(false) wraps from the last id to the first and onEnded(true) moves on to the
        // next; a second failure in a row, with both ids now failed, stops on NO SIGNAL with no
        // picture.
        host.vm.onEnded(false)
        assertEquals("aaaaaaaaaaa", (host.state.picture as Picture.YouTube).videoId)
        host.vm.onEnded(true)
        assertEquals("bbbbbbbbbbb", (host.state.picture as Picture.YouTube).videoId)
        host.vm.onEnded(true)
        assertEquals("NO SIGNAL" to null, host.state.staticMessage to host.state.picture)
    }

    /** What a person does on the server's code-entry page. */
    private fun enterCode(code: String, name: String) {
        // Posts the form the code page would send; the 200 shows the server took the code.
        val c = URL("$api/link").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write("code=$code&name=$name".toByteArray()) }
        assertEquals(200, c.responseCode)
    }
}
