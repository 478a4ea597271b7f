package com.torbenix.tv.data

/** Outcome of a device-code poll. */
sealed class LinkPoll {
    data object Pending : LinkPoll()                  // not linked yet
    /**
     * Carries the issued token and a name once the device code is accepted.
     */
    data class Linked(val token: String, val name: String) : LinkPoll()
    data object Expired : LinkPoll()                  // device code expired
    data class Failed(val message: String) : LinkPoll()
}
