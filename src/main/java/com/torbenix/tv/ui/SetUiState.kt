package com.torbenix.tv.ui

/** Key hint for the panel. */
const val PANEL_HINT = "ARROWS  move     OK  press     BACK  back to the screen"

/** Key hint for the screen. */
const val SCREEN_HINT =
    "UP / DOWN  channel     RIGHT  buttons     MENU  guide     OK  info     BACK  return"
