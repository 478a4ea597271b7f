/*
 * Holds the network's default title, tagline, brand plate and phosphor colour.
 */
package com.torbenix.tv.core

data class NetworkInfo(
    val title: String = "upRiver Network",
    val tagline: String = "Turn the dial.",
    val brandPlate: String = "upRiver",
    val phosphor: String = "#39ff88",
)
