package fr.zalvalia.foldio.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The name picks the backing file; keep it unique per store.
 */
private val Context.hiddenPlaylistsDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "hidden_playlists")
