package com.torbenix.tv

import kotlinx.coroutines.delay

// Restart media after eight seconds unless a newer play started or the set was switched off.
internal suspend fun SetViewModel.retryLater(gen: Int) { delay(8000L); if (gen == playGen && _state.value.power) startMedia() }
