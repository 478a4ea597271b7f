/*
 * Receives calls from the player page's JavaScript and applies them to the shared YtControl and
 * the current SetViewModel. Because vm is a State, vm.value is read when each posted block runs,
 * so it reaches the view model current at that moment.
 */
package com.torbenix.tv.player

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.compose.runtime.State
import com.torbenix.tv.SetViewModel

// Callbacks from the player page; each is handed over to the main thread.
internal class YtBridge(private val yt: YtControl, private val vm: State<SetViewModel>) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onReady() {
        main.post {
            yt.ready = true
            // ready is set first, so load sends the id without storing it again as pending;
            // pending is then cleared.
            yt.pending?.let { yt.load(it); yt.pending = null }
        }
    }

    @JavascriptInterface
    fun onState(state: Int) {
        main.post {
            if (state == 1) vm.value.onPicture()
            // State values other than 1 and 0 are ignored; onError ignores its code and always
            // ends with true.
            if (state == 0) vm.value.onEnded(false)
        }
    }

    @JavascriptInterface
    fun onError(code: Int) {
        main.post { vm.value.onEnded(true) }
    }
}
