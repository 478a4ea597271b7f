package com.torbenix.tv

import com.torbenix.tv.core.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A saved Flow channel: fetch its first page off the main thread, then load the flow if still current. */
internal suspend fun SetViewModel.runStartFlow(gen: Int, ch: Channel) {
    val page = withContext(Dispatchers.IO) { startFlowPage(ch) }
    // A newer tune bumps playGen while the fetch runs; a stale page must not replace what is now
    // playing.
    if (gen != playGen) return
    loadFlow(ch.number, page.items, page.liveBreak, gen)
}
