package com.torbenix.tv.data

/** Server addresses the TV talks to. */
object TvConfig {
    /** Phone-facing site. */
    const val API = "https://remote-site.example"

    /** Connector queries; points at the same host. */
    const val CONNECTOR = "https://remote-site.example"
}
