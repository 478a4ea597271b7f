package com.torbenix.tv.core

/**
 * Ein Live-Break als Abspiel-Vertrag: die Live-Quelle ([url]) plus
 * Minuten ([minutes]) und ob es sich um reines Audio handelt ([audio]).
 */
data class LiveBreak(
    val minutes: Int,
    val url: String,
    val audio: Boolean,
)
