/*
 * Persists the playback queue and the current item in a Preferences DataStore named
 * "playback_state" so playback can be restored later. save writes the whole queue as one
 * newline-joined string, and the current URI under its own key. loadQueue and loadCurrentUri each
 * read a single snapshot through first(), so they do not observe later changes. clear wipes both
 * keys at once.
 */
package fr.zalvalia.foldio.data.datastore

import android.content.Context
import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

private val Context.playbackStateDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "playback_state")

class PlaybackStateDataStore(private val context: Context) {

    private val QUEUE_URIS = stringPreferencesKey("queue_uris")
    private val CURRENT_URI = stringPreferencesKey("current_uri")

    /** Loads the persisted queue; returns an empty list if none was saved. */
    suspend fun loadQueue(): List<Uri> {
        val raw =
            context.playbackStateDataStore.data.first()[QUEUE_URIS] ?: return emptyList()
        // Empty segments are dropped, so a stored "a\n\nb" yields two URIs, and an empty queue,
        // saved as "", loads back as an empty list.
        return raw.split("\n").filter { it.isNotEmpty() }.map { Uri.parse(it) }
    }

    /** Loads the saved current URI, or null if none. */
    suspend fun loadCurrentUri(): Uri? {
        val raw = context.playbackStateDataStore.data.first()[CURRENT_URI] ?: return null
        return Uri.parse(raw)
    }

    suspend fun save(queue: List<Uri>, currentUri: Uri?) {
        context.playbackStateDataStore.edit { prefs ->
            prefs[QUEUE_URIS] = queue.joinToString("\n")
            // Removing the key on null keeps loadCurrentUri from returning a stale URI from an
            // earlier save.
            if (currentUri != null) {
                prefs[CURRENT_URI] = currentUri.toString()
            } else {
                prefs.remove(CURRENT_URI)
            }
        }
    }

    suspend fun clear() {
        context.playbackStateDataStore.edit { it.clear() }
    }
}
