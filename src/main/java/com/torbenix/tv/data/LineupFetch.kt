package com.torbenix.tv.data

import com.torbenix.tv.core.Lineup

/** Outcome of fetching the watch lineup. */
sealed class LineupFetch {
    data class Ok(val lineup: Lineup) : LineupFetch()
    /**
     * Kept apart from Failed so callers can treat a rejected credential differently from other
     * errors.
     */
    data object Unauthorized : LineupFetch()
    data class Failed(val message: String) : LineupFetch()
}
