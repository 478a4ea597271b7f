/*
 * Lists the fixed built-in screen styles and looks one up by id, returning null for an unknown id.
 */
package com.torbenix.tv.core

fun styleCatalog(): List<ScreenStyle> = listOf(
    ScreenStyle("walnut", "Classic walnut", "Green CRT on the walnut set", "#39ff88"),
    ScreenStyle("amber", "Amber terminal", "Warm amber phosphor", "#ffb000"),
    ScreenStyle("blue", "Blue CRT", "Cool blue phosphor", "#5ec8ff"),
    ScreenStyle("space", "Space age", "Pink phosphor", "#ff5fd2"),
    ScreenStyle("den", "70s den", "Gold phosphor", "#ffd23f"),
    ScreenStyle("cherry", "Cherry pop", "Red phosphor", "#ff4d6d"),
    ScreenStyle("glass", "Modern glass", "Soft white phosphor", "#e8fff4"),
    ScreenStyle("teak", "Mid-century teak", "Pale green phosphor", "#9dffcb"),
)

/**
 * Builds a fresh catalog list on each call and returns the first style whose id matches.
 */
fun styleById(id: String): ScreenStyle? = styleCatalog().firstOrNull { it.id == id }
