/*
 * Fetches the lineup and channel pages and runs device-code linking over HTTP with JSON bodies,
 * turning each answer into a core model or an outcome type. Every public method sends its request
 * through call, which returns only the status and body text, then maps the status to a result. The
 * top-level lineupOf, channelOf, itemOf and pageOf helpers decode the JSON and fall back to "" or
 * defaults for missing fields. linkPoll needs the device code that linkStart returned, and unlink
 * revokes the token that a Linked poll handed out.
 */
package com.torbenix.tv.data

import com.torbenix.tv.core.Channel
import com.torbenix.tv.core.ChannelPage
import com.torbenix.tv.core.DemandItem
import com.torbenix.tv.core.Lineup
import com.torbenix.tv.core.LiveBreak
import com.torbenix.tv.core.NetworkInfo
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the network's server: the lineup and channel pages from [connector], the device-code
 * link from [api]. Every call blocks on the network — call from IO.
 */
class LineupClient(private val api: String = TvConfig.API, private val connector: String = TvConfig.CONNECTOR) {

    /** The lineup; a rejected [token] gives Unauthorized, anything else that goes wrong Failed. */
    fun lineup(token: String?): LineupFetch = try {
        // A null token sends no Authorization header, so the server sees an anonymous request.
        val (code, body) = call("GET", connector + "/api/lineup", token, null)
        when (code) {
            // A 200 whose body is not valid JSON throws here, and the catch below reports it as a
            // connection failure.
            200 -> LineupFetch.Ok(lineupOf(JSONObject(body)))
            401 -> LineupFetch.Unauthorized
            else -> LineupFetch.Failed(errorOf(code, body))
        }
    } catch (e: Exception) {
        // Catches both network and parse errors, so Failed never escapes as an exception.
        LineupFetch.Failed("No connection to the network (${e.message})")
    }

    /** One channel's page; a channel the server does not know is marked missing, a failure gives an empty page. */
    fun page(number: Int, token: String?): ChannelPage = try {
        val (code, body) = call("GET", connector + "/api/channels/$number", token, null)
        when (code) {
            // pageOf keeps the requested number when the body has no "number" field.
            200 -> pageOf(JSONObject(body), number)
            // Only a 404 marks the page missing; other statuses and all exceptions give a plain
            // ChannelPage, so callers cannot tell a failure from an empty page.
            404 -> ChannelPage(number, missing = true)
            else -> ChannelPage(number)
        }
    } catch (e: Exception) {
        ChannelPage(number)
    }

    /** A new user code for this device; throws IOException with a readable message when none is given. */
    fun linkStart(deviceId: String, model: String): LinkStart {
        val req = JSONObject().put("deviceId", deviceId).put("model", model)
        val (code, body) = try {
            call("POST", api + "/api/link/start", null, req)
        } catch (e: Exception) {
            // Only the network call is wrapped, so a JSONException from a malformed 200 body below
            // still escapes as it is.
            throw IOException("No connection to the network (${e.message})")
        }
        if (code != 200) throw IOException(errorOf(code, body))
        val o = JSONObject(body)
        // Missing string fields become "", and the poll interval defaults to 5 seconds when the
        // server omits it.
        return LinkStart(o.str("userCode"), o.str("deviceCode"), o.str("verificationUrl"), o.optInt("intervalSec", 5))
    }

    fun linkPoll(deviceCode: String): LinkPoll = try {
        val (code, body) = call("POST", api + "/api/link/poll", null, JSONObject().put("deviceCode", deviceCode))
        // Any non-200 answer is decoded as an empty object, so its status is "" and it lands in
        // Failed. For example, a 500 with {"error":"busy"} gives Failed("busy").
        val o = if (code == 200) JSONObject(body) else JSONObject()
        when (o.str("status")) {
            "pending" -> LinkPoll.Pending
            "linked" -> LinkPoll.Linked(o.str("token"), o.str("name"))
            "expired" -> LinkPoll.Expired
            else -> LinkPoll.Failed(errorOf(code, body))
        }
    } catch (e: Exception) {
        LinkPoll.Failed("No connection to the network (${e.message})")
    }

    /** Revokes [token]; best effort, a failure is ignored. */
    fun unlink(token: String) {
        try {
            // The body is an empty JSON object, so the POST still carries a JSON Content-Type; the
            // status and body are discarded.
            call("POST", api + "/api/link/unlink", token, JSONObject())
        } catch (e: Exception) {
        }
    }

    /** Status code and body text; the token goes as a bearer credential. */
    private fun call(method: String, url: String, token: String?, body: JSONObject?): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 20000
        c.readTimeout = 20000
        c.requestMethod = method
        c.setRequestProperty("Accept", "application/json")
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            // The body must be written before responseCode is read, because reading the code sends
            // the request.
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val code = c.responseCode
        // For codes of 400 and above, inputStream would throw, so the body is read from
        // errorStream, which may be null.
        val stream = if (code < 400) c.inputStream else c.errorStream
        // A null stream gives "", which errorOf then turns into "The network answered <code>".
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        c.disconnect()
        // The status is not checked here; each caller decides what a code means, and I/O
        // exceptions propagate to them.
        return code to text
    }

    /** The server's "error" text when it sent one, else the status. */
    private fun errorOf(code: Int, body: String): String =
        runCatching { JSONObject(body).str("error") }.getOrDefault("").ifEmpty { "The network answered $code" }
}

/** Empty-safe string field: "" for missing or null JSON values. */
private fun JSONObject.str(key: String): String =
    if (has(key) && !isNull(key)) optString(key) else ""

private fun <T> JSONObject.list(key: String, item: (JSONObject) -> T): List<T> {
    // A missing array gives an empty list, and entries that are not objects are dropped by
    // mapNotNull.
    val a = optJSONArray(key) ?: JSONArray()
    return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(item) }
}

internal fun lineupOf(o: JSONObject): Lineup {
    // A default NetworkInfo supplies each field the server leaves missing or empty, one field at a
    // time.
    val d = NetworkInfo()
    val n = o.optJSONObject("network") ?: JSONObject()
    return Lineup(
        network = NetworkInfo(
            title = n.str("title").ifEmpty { d.title },
            tagline = n.str("tagline").ifEmpty { d.tagline },
            brandPlate = n.str("brandPlate").ifEmpty { d.brandPlate },
            phosphor = n.str("phosphor").ifEmpty { d.phosphor },
        ),
        accountName = o.str("accountName").ifEmpty { null },
        channels = o.list("channels", ::channelOf),
        linking = o.optBoolean("linking"),
    )
}

/**
 * A channel without "number" gets 0, and without "source" gets "web".
 */
private fun channelOf(o: JSONObject) = Channel(
    number = o.optInt("number"),
    name = o.str("name"),
    callSign = o.str("callSign"),
    genre = o.str("genre"),
    onAir = o.optBoolean("onAir"),
    source = o.str("source").ifEmpty { "web" },
    mine = o.optBoolean("mine"),
    nowPlaying = o.str("nowPlaying"),
    mediaKind = o.str("mediaKind"),
    mediaUrl = o.str("mediaUrl"),
    mediaHls = o.optBoolean("mediaHls"),
    mediaStreamUrl = o.str("mediaStreamUrl"),
    embedUrl = o.str("embedUrl"),
    streamUrl = o.str("streamUrl"),
    playbackKind = o.str("playbackKind"),
    playbackUrl = o.str("playbackUrl"),
    playbackFormat = o.str("playbackFormat"),
    content = o.list("content", ::itemOf),
)

/**
 * Every field missing from the item becomes "", and linkMediaHls becomes false.
 */
private fun itemOf(o: JSONObject) = DemandItem(
    id = o.str("id"),
    title = o.str("title"),
    origin = o.str("origin"),
    audioUrl = o.str("audioUrl"),
    videoUrl = o.str("videoUrl"),
    coverUrl = o.str("coverUrl"),
    linkMediaKind = o.str("linkMediaKind"),
    linkMediaUrl = o.str("linkMediaUrl"),
    linkMediaHls = o.optBoolean("linkMediaHls"),
    sourceKind = o.str("sourceKind"),
    videoId = o.str("videoId"),
    provider = o.str("provider"),
    sourceUrl = o.str("sourceUrl"),
)

private fun pageOf(o: JSONObject, number: Int) = ChannelPage(
    number = o.optInt("number", number),
    description = o.str("description"),
    shareUrl = o.str("shareUrl"),
    items = o.list("items", ::itemOf),
    liveBreak = o.optJSONObject("liveBreak")?.let {
        // A live break without "minutes" gets 0 minutes, and without "url" gets "".
        LiveBreak(it.optInt("minutes"), it.str("url"), it.optBoolean("audio"))
    },
    missing = o.optBoolean("missing"),
)
