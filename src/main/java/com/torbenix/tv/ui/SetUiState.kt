package com.torbenix.tv.ui

import com.torbenix.tv.core.Channel

/** Key hint for the panel. */
const val PANEL_HINT = "ARROWS  move     OK  press     BACK  back to the screen"

/** Key hint for the screen. */
const val SCREEN_HINT =
    "UP / DOWN  channel     RIGHT  buttons     MENU  guide     OK  info     BACK  return"

/** Everything the screen draws. */
data class SetUiState(
    // identity
    val title: String = "upRiver Network",
    val tagline: String = "Turn the dial.",
    val brand: String = "upRiver",
    val phosphor: String = "#39ff88",
    val styleId: String = "",
    val channels: List<Channel> = emptyList(),
    val tuned: Int? = null,

    // picture / OSD
    val power: Boolean = true,
    val full: Boolean = false,
    val osdVisible: Boolean = false,
    val osdNum: String = "",
    val osdName: String = "",
    val osdMeta: String = "",

    // static
    val staticOn: Boolean = true,
    val staticMessage: String = "",

    // panel / buttons
    val panel: String = "",
    val lit: String = "",

    // overlays
    val overlay: Overlay = Overlay.NONE,
    val guide: List<GuideRow> = emptyList(),
    val guideIndex: Int = 0,
    val info: InfoState? = null,

    // phone link
    val linkCode: String = "",
    val linkUrl: String = "dial.example/link",
    val linkMsg: String = "",

    // setup
    val setupStep: String = "",
    val setupIndex: Int = 0,
    val accountName: String? = null,
    val linking: Boolean = false,

    // status / picture
    val status: String = "Tuning in…",
    val picture: Picture? = null,
    val showBars: Boolean = false,
    val nowPlaying: String = "",

    // flow hint
    val flowVisible: Boolean = false,
    val flowTitle: String = "",
    val flowCount: String = "",

    // bottom hint
    val hint: String = SCREEN_HINT,

    val nudge: Nudge = Nudge(),
    val version: String = "",
)
