/*
 * Stores the root folder URI in a Preferences DataStore named "settings", kept apart from the
 * playback state. rootFolderUri parses the stored string on each emission. saveRootFolderUri and
 * clearRootFolderUri edit that one key, which the flow then re-emits.
 */
package fr.zalvalia.foldio.data.datastore

import android.content.Context
import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.settingsDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "settings")

class SettingsDataStore(private val context: Context) {

    private val rootFolderUriKey = stringPreferencesKey("root_folder_uri")

    // The flow emits on every change to this store and maps an absent key to null, so collectors
    // see null after clearRootFolderUri.
    val rootFolderUri: Flow<Uri?> =
        context.settingsDataStore.data.map { prefs -> prefs[rootFolderUriKey]?.let { Uri.parse(it) } }

    suspend fun saveRootFolderUri(uri: Uri) {
        context.settingsDataStore.edit { it[rootFolderUriKey] = uri.toString() }
    }

    suspend fun clearRootFolderUri() {
        context.settingsDataStore.edit { it.remove(rootFolderUriKey) }
    }
}
