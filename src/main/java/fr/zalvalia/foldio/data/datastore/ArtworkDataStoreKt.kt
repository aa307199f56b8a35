package fr.zalvalia.foldio.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared at top level so only one DataStore exists per file in the process.
 */
internal val Context.artworkDataStore: DataStore<Preferences> by preferencesDataStore(name = "artwork_overrides")
