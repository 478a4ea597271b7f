/*
 * Holds one guide row; link is false unless given, and number may be null.
 */
package com.torbenix.tv.ui

data class GuideRow(val number: Int?, val title: String, val meta: String, val link: Boolean = false)
