/*
 * Stores the TV's token, last tuned number, style id and setup flag in the tvk preferences
 * DataStore; read gives one snapshot as a SavedSet, and each setter edits one key.
 */
package com.torbenix.tv.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * Everything the TV remembers between launches — its identity and what it last
 * played.
 */
class TvPrefs(private val context: Context) {

    suspend fun read(): SavedSet {
        // first() takes the current values once, so later edits don't change the returned
        // SavedSet.
        val p = context.tvStore.data.first()
        // Missing keys fall back to empty or false; tuned stays null until something is tuned.
        return SavedSet(
            token = p[TOKEN] ?: "",
            tuned = p[TUNED],
            style = p[STYLE] ?: "",
            setup = p[SETUP] ?: false,
        )
    }

    suspend fun setToken(token: String) =
        context.tvStore.edit { it[TOKEN] = token }
    suspend fun setTuned(number: Int) =
        context.tvStore.edit { it[TUNED] = number }
    suspend fun setStyle(id: String) =
        context.tvStore.edit { it[STYLE] = id }
    suspend fun setSetupDone() =
        context.tvStore.edit { it[SETUP] = true }

    private companion object {
        val TOKEN = stringPreferencesKey("token")
        val TUNED = intPreferencesKey("tuned")
        val STYLE = stringPreferencesKey("style")
        val SETUP = booleanPreferencesKey("setup")
    }
}
