/*
 * Describes one selectable screen look: an id, title, tagline and phosphor colour.
 */
package com.torbenix.tv.core

data class ScreenStyle(
    val id: String,
    val title: String,
    val tagline: String,
    val phosphor: String,
)
