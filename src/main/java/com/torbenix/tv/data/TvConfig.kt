package com.torbenix.tv.data

/** Server addresses the TV talks to. */
object TvConfig {
    /** Phone-facing site; the system property tvk.api points it (and CONNECTOR) at another host. */
    val API = System.getProperty("tvk.api") ?: "https://remote-site.example"

    /** Connector queries; points at the same host. */
    val CONNECTOR = System.getProperty("tvk.api") ?: "https://remote-site.example"
}
