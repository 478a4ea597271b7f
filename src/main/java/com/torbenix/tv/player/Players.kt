/*
 * Picks and runs the playback surface for the current Picture: an ExoPlayer for streams, or a
 * WebView for YouTube and other embeds. Each surface reports back to SetViewModel through
 * onPicture when something is showing and onEnded when playback stops. Nudge requests are keyed by
 * nudge.id, so each new id is applied once, as a pause toggle, a relative seek or both. Every
 * WebView comes from lockedWebView, and leaveTube decides which navigations it may follow. The
 * view model is read through rememberUpdatedState, so callbacks reach the latest instance without
 * rebuilding the players.
 */
package com.torbenix.tv.player

import android.annotation.SuppressLint
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.torbenix.tv.SetViewModel
import com.torbenix.tv.core.blockedNavigation
import com.torbenix.tv.ui.Nudge
import com.torbenix.tv.ui.Picture

/**
 * Sent as the WebView user agent, so pages treat the player as a desktop Chrome browser.
 */
private const val CHROME =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

/**
 * Host the surface for the current picture: ExoPlayer for streams (with no view when the stream
 * is audio only), a WebView for YouTube and other embeds, and nothing when there is no picture.
 */
@Composable
fun TubeHost(picture: Picture?, nudge: Nudge, vm: SetViewModel, modifier: Modifier = Modifier) {
    // Switching to another Picture type leaves the old branch's composition, which releases its
    // ExoPlayer or destroys its WebView.
    when (picture) {
        is Picture.Stream -> if (picture.audio) ExoAudio(picture, nudge, vm) else ExoTube(picture, nudge, vm, modifier)
        is Picture.YouTube -> YouTubeTube(picture, nudge, vm, modifier)
        is Picture.Embed -> EmbedTube(picture, vm, modifier)
        null -> Unit
    }
}

/** Build one ExoPlayer, report its states to the view model, and release it with the composable. */
@Composable
private fun rememberExo(vm: SetViewModel): ExoPlayer {
    val context = LocalContext.current
    val vmRef = rememberUpdatedState(vm)
    // Built once per composition. Passing true with the audio attributes lets ExoPlayer handle
    // audio focus itself.
    val player = remember {
        ExoPlayer.Builder(context).build().also {
            it.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
                true,
            )
        }
    }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // A READY state only counts when playback is wanted. After the user pauses, a seek
                // that buffers and turns READY again does not call onPicture a second time.
                if (state == Player.STATE_READY && player.playWhenReady) vmRef.value.onPicture()
                if (state == Player.STATE_ENDED) vmRef.value.onEnded(false)
            }

            override fun onPlayerError(error: PlaybackException) {
                // Errors also end the picture, passing true to mark the failure, where a normal
                // end passes false.
                vmRef.value.onEnded(true)
            }
        }
        player.addListener(listener)
        // The listener is removed and the player released when the composable leaves, so no
        // callback reaches the view model after that.
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    return player
}

@Composable
private fun ApplyNudge(player: ExoPlayer, nudge: Nudge) {
    LaunchedEffect(nudge.id) {
        // An id of 0 counts as no nudge, so the effect's first run with the initial Nudge does
        // nothing.
        if (nudge.id == 0) return@LaunchedEffect
        if (nudge.pause) player.playWhenReady = !player.playWhenReady
        if (nudge.seekSec != 0) {
            // The seek is relative and clamped at zero. At 5000 ms with seekSec -10 the target is
            // 5000 - 10000 = -5000, which becomes 0.
            val target = (player.currentPosition + nudge.seekSec * 1000L).coerceAtLeast(0)
            player.seekTo(target)
        }
    }
}

@Composable
private fun ExoAudio(stream: Picture.Stream, nudge: Nudge, vm: SetViewModel) {
    val player = rememberExo(vm)
    // Fire a new source when the stream (or its epoch) changes.
    LaunchedEffect(stream.url, stream.epoch) {
        player.setMediaItem(MediaItem.fromUri(stream.url))
        player.prepare()
        player.playWhenReady = true
    }
    ApplyNudge(player, nudge)
}

@Composable
private fun ExoTube(stream: Picture.Stream, nudge: Nudge, vm: SetViewModel, modifier: Modifier) {
    val player = rememberExo(vm)
    // Same source handling as ExoAudio. A new epoch reloads even when the URL is unchanged.
    LaunchedEffect(stream.url, stream.epoch) {
        player.setMediaItem(MediaItem.fromUri(stream.url))
        player.prepare()
        player.playWhenReady = true
    }
    ApplyNudge(player, nudge)
    // The PlayerView is built once. The update step only reattaches the same remembered player.
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                this.player = player
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM // fill the view, cropping if needed
                setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // Kept out of focus so the view does not take key focus from the rest of the UI.
                isFocusable = false
            }
        },
        modifier = modifier,
        update = { it.player = player },
    )
}

/**
 * Plays YouTube through the IFrame page in assets/youtube.html, loaded in a locked WebView with
 * an https base URL as its origin. The page talks back through the "TVK" bridge.
 */
@Composable
private fun YouTubeTube(tube: Picture.YouTube, nudge: Nudge, vm: SetViewModel, modifier: Modifier) {
    val vmRef = rememberUpdatedState(vm)

    // The YtControl is kept in the view's tag so the update step can reach the same instance after
    // each recomposition.
    AndroidView(
        factory = { ctx ->
            val control = YtControl()
            val web = lockedWebView(ctx, allowedHost = null)
            web.setBackgroundColor(AndroidColor.BLACK)
            web.addJavascriptInterface(YtBridge(control, vmRef), "TVK")
            control.web = web
            web.tag = control
            val html = ctx.assets.open("youtube.html").bufferedReader().use { it.readText() }
            web.loadDataWithBaseURL(
                "https://channel-host.example/", // https origin for the page
                html, "text/html", "utf-8", null,
            )
            web
        },
        modifier = modifier,
        onRelease = { web -> web.destroy() },
        update = { web ->
            val control = web.tag as YtControl
            val key = "${tube.videoId}#${tube.epoch}"
            if (control.loaded != key) { // epoch catches same video
                // The key is set before load is called, so a recomposition while loading does not
                // request the same video again.
                control.loaded = key
                control.load(tube.videoId)
            }
        },
    )

    // Nudges are sent as JavaScript calls to the page's togglePause and seekBy functions on the
    // WebView of YtControl.latest. With seekSec -10 the script is "seekBy(-10)".
    LaunchedEffect(nudge.id) {
        if (nudge.id == 0) return@LaunchedEffect
        YtControl.latest?.let { c ->
            if (nudge.pause) c.web?.evaluateJavascript("togglePause()", null)
            if (nudge.seekSec != 0) c.web?.evaluateJavascript("seekBy(" + nudge.seekSec + ")", null)
        }
    }
}

/**
 * Any other embed: its URL in a locked WebView that may only navigate within the embed's host.
 */
@Composable
private fun EmbedTube(embed: Picture.Embed, vm: SetViewModel, modifier: Modifier) {
    val vmRef = rememberUpdatedState(vm)
    // The host is lowercased to match leaveTube's lowercase comparison. It is null when the URL
    // has no host.
    val host = remember(embed.url) { Uri.parse(embed.url).host?.lowercase() }

    AndroidView(
        factory = { ctx ->
            lockedWebView(ctx, host).apply {
                setBackgroundColor(AndroidColor.BLACK)
                // The client is installed here as well so the host rule applies before the first
                // update runs.
                webViewClient = EmbedTubeClient(host, vmRef)
            }
        },
        modifier = modifier,
        onRelease = { it.destroy() },
        update = { web ->
            val key = "${embed.url}#${embed.epoch}"
            if (web.tag != key) {
                // The tag holds url#epoch, so the same URL with a new epoch still passes this
                // check and loads again.
                web.tag = key
                // A new URL may bring a new host, which the embed's navigation is then kept to.
                web.webViewClient = EmbedTubeClient(host, vmRef)
                web.loadUrl(embed.url) // epoch re-keys thus reloads
            }
        },
    )
}

/**
 * When allowedHost is given, no client is set here and the caller installs its own. When it is
 * null, a client keeps navigation to the fixed page host.
 */
@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
private fun lockedWebView(ctx: android.content.Context, allowedHost: String?): WebView =
    WebView(ctx).apply {
        isFocusable = false
        isFocusableInTouchMode = false
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Lets embedded players start without a tap.
        settings.mediaPlaybackRequiresUserGesture = false
        // Pop-ups and extra windows are turned off, so the page cannot open new windows.
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.setSupportMultipleWindows(false)
        settings.userAgentString = CHROME
        webChromeClient = WebChromeClient()
        if (allowedHost == null) {
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean = leaveTube(request, null)
            }
        }
        setOnFocusChangeListener { v, hasFocus -> if (hasFocus) v.clearFocus() } // never hold focus
    }

/**
 * Returns true when the WebView should not load the request. Any URI that blockedNavigation
 * matches is always stopped, in every frame.
 */
internal fun leaveTube(request: WebResourceRequest, allowedHost: String?): Boolean {
    // A request with no URL is refused.
    val uri = request.url?.toString() ?: return true
    if (blockedNavigation(uri)) return true
    if (!request.isForMainFrame) return false // Subframe resources stay inside the embed
    // A main-frame URL without a host is let through.
    val host = request.url.host?.lowercase() ?: return false
    if (allowedHost == null) return !(host == "channel-host.example" || host.endsWith(".channel-host.example"))
    // With allowedHost "video.net", "video.net" and "cdn.video.net" stay in the view, while
    // "othervideo.net" is stopped.
    return !(host == allowedHost || host.endsWith(".$allowedHost"))
}
