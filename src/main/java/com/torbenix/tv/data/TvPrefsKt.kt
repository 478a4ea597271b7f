/*
 * Holds the preferences DataStore named tvk behind TvPrefs.
 */
@file:JvmName("TvPrefsKt")

package com.torbenix.tv.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate creates the store once and reuses it.
 */
internal val Context.tvStore: DataStore<Preferences>
    by preferencesDataStore(name = "tvk")
