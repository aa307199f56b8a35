/*
 * Keeps hidden playlist ids in a separate Preferences DataStore. It exposes them as a Flow that
 * emits an empty set until an id is hidden. Ids can only be hidden one at a time, or all shown
 * again at once.
 */
package fr.zalvalia.foldio.data.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.hiddenPlaylistsDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "hidden_playlists")

class HiddenPlaylistsDataStore(private val context: Context) {

    private val HIDDEN_IDS = stringSetPreferencesKey("hidden_ids")

    val hiddenIds: Flow<Set<String>> = context.hiddenPlaylistsDataStore.data
        .map { prefs -> prefs[HIDDEN_IDS] ?: emptySet() }

    suspend fun hidePlaylist(id: String) {
        context.hiddenPlaylistsDataStore.edit { prefs ->
            val current = prefs[HIDDEN_IDS] ?: emptySet()
            // Set union makes hiding an already hidden id a no-op.
            prefs[HIDDEN_IDS] = current + id
        }
    }

    suspend fun showAllPlaylists() {
        context.hiddenPlaylistsDataStore.edit { prefs ->
            prefs[HIDDEN_IDS] = emptySet()
        }
    }
}
