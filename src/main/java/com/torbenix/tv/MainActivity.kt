package com.torbenix.tv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.torbenix.tv.ui.SetScreen

/** The set: shows SetScreen and hands the remote's keys and a launch content id to the view model. */
class MainActivity : ComponentActivity() {
    val viewModel: SetViewModel by viewModels()

    // Whether the view model took the last key down, so its key up is not handed on (BACK acts on key up).
    private var taken = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch intent is opened before the first composition; later ones arrive through
        // onNewIntent while the activity lives.
        open(intent)
        setContent {
            val state by viewModel.state.collectAsState()
            SetScreen(state, viewModel)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        open(intent)
    }

    /** A content id comes as the last path segment of the intent's data, with an optional clip parameter. */
    private fun open(intent: Intent) {
        // An intent without data is a plain launch and leaves the view model untouched.
        val data = intent.data ?: return
        viewModel.open(data.lastPathSegment, data.getQueryParameter("clip"))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key downs reach the view model. The key up reuses its down's answer, so a down and
        // its up are both taken or both handed on.
        if (event.action == KeyEvent.ACTION_DOWN) taken = viewModel.key(event.keyCode)
        return taken || super.dispatchKeyEvent(event)
    }
}
