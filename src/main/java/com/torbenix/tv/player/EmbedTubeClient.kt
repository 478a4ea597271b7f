/*
 * Keeps an embed WebView's navigation to one host through leaveTube, and tells the current view
 * model, read through vmRef on each call, that a picture is showing whenever a page finishes
 * loading.
 */
package com.torbenix.tv.player

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.State
import com.torbenix.tv.SetViewModel

internal class EmbedTubeClient(
    private val host: String?,
    private val vmRef: State<SetViewModel>,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = leaveTube(request, host)

    override fun onPageFinished(view: WebView, url: String) = vmRef.value.onPicture()
}
