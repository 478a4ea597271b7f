package com.torbenix.tv.ui

/** A pending nudge: whether to pause and how many seconds to seek, tagged with an [id]. */
data class Nudge(val id: Int = 0, val pause: Boolean = false, val seekSec: Int = 0)
