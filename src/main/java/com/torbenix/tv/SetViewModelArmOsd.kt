package com.torbenix.tv

import kotlinx.coroutines.delay

// Hide the OSD once ms milliseconds have passed.
internal suspend fun SetViewModel.armOsd(ms: Long) { delay(ms); edit { it.copy(osdVisible = false) } }
