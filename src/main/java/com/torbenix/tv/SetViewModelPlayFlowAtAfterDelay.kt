package com.torbenix.tv

import kotlinx.coroutines.delay

// After two seconds, move on to the next item if no newer play started and the same flow is still playing.
internal suspend fun SetViewModel.playFlowAtAfterDelay(gen: Int, f: SetViewModel.FlowPlay, at: Int) {
    delay(2000L)
    // The generation check drops this step if another play began meanwhile.
    if (gen == playGen && flow?.number == f.number) playFlowAt(at + 1)
}
