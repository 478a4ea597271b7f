/*
 * Bundles a number, text fields, row strings, an index and a loading flag.
 */
package com.torbenix.tv.ui

data class InfoState(
    val number: Int, val name: String, val meta: String, val description: String,
    val foot: String, val rows: List<String>, val index: Int, val loading: Boolean,
)
