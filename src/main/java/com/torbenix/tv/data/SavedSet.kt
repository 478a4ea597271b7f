package com.torbenix.tv.data

/** Everything the TV remembers across launches: who it is and what it last played. */
data class SavedSet(
    val token: String = "",
    val tuned: Int? = null,
    val style: String = "",
    val setup: Boolean = false,
)
