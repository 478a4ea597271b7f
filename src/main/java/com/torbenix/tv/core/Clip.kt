package com.torbenix.tv.core

/**
 * Ein Clip: YouTube-Video, Fremd-Embed, direkter Stream oder nicht abspielbar.
 */
sealed class Clip {
    /** Direkter Stream mit Art, URL und Format. */
    data class Stream(val kind: TubeKind, val url: String, val format: String) : Clip()

    /** YouTube-Eintrag ueber seine Video-ID. */
    data class YouTube(val videoId: String) : Clip()

    /** Fremdvideo ueber seine URL; keine Stream-Quelle. */
    data class Embed(val url: String) : Clip()

    /** Eintrag ohne nutzbare Medienquelle. */
    data object Unplayable : Clip()
}
