package com.torbenix.tv

/** A request to tune to [channel], optionally at a specific [clipId]. */
data class TuneRequest(val channel: Int, val clipId: String?)
