/*
 * Stores per-playlist custom artwork in one string set inside a Preferences DataStore, each entry
 * pairing a playlist id with a track Uri. Saving replaces any earlier entry for that playlist.
 * Reading parses the Uri from the matching entry. Clearing drops the playlist's entries.
 */
package fr.zalvalia.foldio.data.datastore

import android.content.Context
import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

internal val Context.artworkDataStore: DataStore<Preferences> by preferencesDataStore(name = "artwork_overrides")

class ArtworkDataStore(private val context: Context) {

    // Entries are stored as "<playlistId>|<trackUri>"
    private val artworkOverridesKey = stringSetPreferencesKey("artwork_overrides")

    suspend fun getCustomArtwork(playlistId: String): Uri? {
        val prefs = context.artworkDataStore.data.first()
        return prefs[artworkOverridesKey]
            ?.find { it.startsWith("$playlistId|") }
            ?.substringAfter("|")
            ?.let { Uri.parse(it) }
    }

    suspend fun saveCustomArtwork(playlistId: String, trackUri: Uri) {
        context.artworkDataStore.edit { prefs ->
            val current = prefs[artworkOverridesKey]?.toMutableSet() ?: mutableSetOf()
            // Removing before adding keeps at most one entry per playlist.
            current.removeAll { it.startsWith("$playlistId|") }
            current.add("$playlistId|$trackUri")
            prefs[artworkOverridesKey] = current
        }
    }

    suspend fun clearCustomArtwork(playlistId: String) {
        context.artworkDataStore.edit { prefs ->
            val current = prefs[artworkOverridesKey]?.toMutableSet() ?: return@edit
            current.removeAll { it.startsWith("$playlistId|") }
            prefs[artworkOverridesKey] = current
        }
    }
}
