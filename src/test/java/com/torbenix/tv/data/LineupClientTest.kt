/*
 * Calls LineupClient against the server at TvConfig.API: the lineup and channel pages without a
 * token, device-code linking from start to unlink, and the failure outcomes of each call.
 */
package com.torbenix.tv.data

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LineupClient against the stand-in server that Maven starts. */
@RunWith(RobolectricTestRunner::class)
class LineupClientTest {
    private val client = LineupClient()

    @Test
    fun parsesTheLineupAndPages() {
        // With no token the client reads the public lineup, which has no account name.
        val lineup = (client.lineup(null) as LineupFetch.Ok).lineup
        assertEquals("Riverside Community TV", lineup.network.title)
        assertEquals(null, lineup.accountName)
        val radio = lineup.channels.first { it.number == 3 }
        assertEquals(listOf("Night Radio", "KNRD", "/media/nightradio.wav?hz=392", "web"), listOf(radio.name, radio.callSign, radio.streamUrl, radio.source))
        val page = client.page(7, null)
        assertEquals(5, page.items.size)
        assertEquals("cTvkDemo003", page.items[2].videoId)
        assertEquals(true, page.liveBreak?.audio)
        assertEquals(1, page.liveBreak?.minutes)
        // A page number the server lacks comes back flagged missing rather than throwing.
        assertTrue(client.page(99, null).missing)
    }

    @Test
    fun linksThroughTheDeviceCode() {
        // The link stays Pending until the user code is posted with a name on /link; the poll then
        // gives Linked with that name and a token the lineup accepts.
        val start = client.linkStart("device-1", "Test TV")
        assertEquals(LinkPoll.Pending, client.linkPoll(start.deviceCode))
        post("/link", "code=${start.userCode}&name=Bo", "application/x-www-form-urlencoded")
        val linked = client.linkPoll(start.deviceCode) as LinkPoll.Linked
        assertEquals("Bo", linked.name)
        assertEquals("Bo", (client.lineup(linked.token) as LineupFetch.Ok).lineup.accountName)
        // Unlinking revokes the token, so the same lineup call then answers Unauthorized.
        client.unlink(linked.token)
        assertEquals(LineupFetch.Unauthorized, client.lineup(linked.token))
    }

    @Test
    fun errorPathsGiveTheirOutcomes() {
        assertEquals(LineupFetch.Unauthorized, client.lineup("never-issued"))
        // An unreachable base URL comes back as Failed, not as a thrown exception.
        assertTrue(LineupClient("http://127.0.0.1:1", "http://127.0.0.1:1").lineup(null) is LineupFetch.Failed)
        assertEquals(LinkPoll.Failed("Unknown device code"), client.linkPoll("no-such-code"))
        // A code asked for with a 0.2 s lifetime has expired after 400 ms of sleep.
        val code = JSONObject(post("/api/link/start", """{"deviceId":"d","expiresIn":0.2}""", "application/json")).getString("deviceCode")
        Thread.sleep(400)
        assertEquals(LinkPoll.Expired, client.linkPoll(code))
    }

    /**
     * Posts a raw body and returns the reply text; it covers the server calls the client does not
     * make itself.
     */
    private fun post(path: String, body: String, type: String): String {
        val c = URL(TvConfig.API + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", type)
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().use { it.readText() }
    }
}
