package com.torbenix.tv

/** Unlinks the previous id, if there is one. */
internal fun SetViewModel.runUnlink(old: String) {
    // An empty id means nothing was linked before, so no unlink call is made.
    if (old.isNotEmpty()) client.unlink(old)
}
