/*
 * Carries a resolved media kind, URL and format; URL and format default to empty.
 */
package com.torbenix.tv.core

data class TubeMedia(
    val kind: TubeKind,
    val url: String = "",
    val format: String = "",
)
