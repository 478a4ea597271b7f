package com.torbenix.tv

import com.torbenix.tv.core.TubeMedia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A saved single video: resolve its id(s) for cycling, or show static when none resolve. */
internal suspend fun SetViewModel.runStartMedia(gen: Int, md: TubeMedia) {
    val list = withContext(Dispatchers.IO) { resolver.resolve(md.url) }
    // Drop the result if another tune started during resolution, so an old video never overrides
    // the current channel.
    if (gen != playGen) return
    // Each started video gets a fresh failure count.
    ytFails = 0
    if (list.isEmpty()) {
        showStatic("NO SIGNAL")
    } else {
        ytIds = list
        ytAt = 0
        playYouTube(list[0])
    }
}
