/*
 * Polls the link service until the device is linked, the code expires or the link overlay closes;
 * linking saves the token and reloads the lineup.
 */
package com.torbenix.tv

import com.torbenix.tv.data.LinkPoll
import com.torbenix.tv.data.LinkStart
import com.torbenix.tv.ui.Overlay
import com.torbenix.tv.ui.SCREEN_HINT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Poll every intervalSec seconds until linked, expired or the link overlay is closed.
internal suspend fun SetViewModel.linkLoop(start: LinkStart) {
    // Waits one interval before the first poll; an intervalSec of 5 gives 5000 ms.
    delay(start.intervalSec * 1000L)
    // Closing the overlay elsewhere ends polling at the next check.
    while (_state.value.overlay == Overlay.LINK) {
        val res = withContext(Dispatchers.IO) { client.linkPoll(linkDevice) }
        when (res) {
            LinkPoll.Pending -> Unit
            is LinkPoll.Linked -> {
                token = res.token; prefs.setToken(token)
                val name = res.name
                // An empty name leaves accountName null and status plain "Linked".
                edit { it.copy(overlay = Overlay.NONE, accountName = name.ifEmpty { null }, status = if (name.isEmpty()) "Linked" else "Linked $name", hint = SCREEN_HINT) }
                loadLineup(false)
                return
            }
            LinkPoll.Expired -> { edit { it.copy(linkMsg = "That code expired. OK  for a new one") }; return }
            is LinkPoll.Failed -> edit { it.copy(linkMsg = res.message) }
        }
        // Pending and Failed both reach here and poll again after another interval.
        delay(start.intervalSec * 1000L)
    }
}
