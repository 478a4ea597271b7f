package com.torbenix.tv

import com.torbenix.tv.core.LiveBreak
import kotlinx.coroutines.delay

// End the break once its minutes have passed, if the flow is still on it.
internal suspend fun SetViewModel.startBreak(br: LiveBreak) {
    delay(br.minutes * 60000L)
    // Skip ending the break if it already ended during the wait.
    if (flow?.onBreak == true) endBreak()
}
