package com.torbenix.tv.player

import android.webkit.WebView
import org.json.JSONObject

internal class YtControl {
    var web: WebView? = null
    var ready = false
    var pending: String? = null
    var loaded: String? = null

    // Until the page reports ready, the id is also kept to be loaded again from onReady.
    fun load(id: String) {
        latest = this
        // Quoting makes the id a JavaScript string literal, so quotes or backslashes in it cannot
        // break the call.
        val quoted = JSONObject.quote(id)
        // Kept because a call made before the page is ready may be lost, and onReady replays it.
        if (!ready) pending = id
        web?.evaluateJavascript("loadId($quoted)", null)
    }

    companion object {
        // The instance that most recently loaded a video.
        var latest: YtControl? = null
    }
}
