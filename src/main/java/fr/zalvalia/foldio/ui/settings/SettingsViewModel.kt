/*
 * Backs the settings screen by exposing the saved root folder and whether any playlists are hidden
 * as StateFlows, and by forwarding user actions to the two data stores. Writes run in
 * viewModelScope. Clearing the cache deletes two folders under the app cache directory, toggling a
 * progress flag around the deletion and then firing a one-shot completion event.
 */
package fr.zalvalia.foldio.ui.settings

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import fr.zalvalia.foldio.data.datastore.HiddenPlaylistsDataStore
import fr.zalvalia.foldio.data.datastore.SettingsDataStore
import fr.zalvalia.foldio.di.AppModule
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val settingsDataStore: SettingsDataStore,
    private val hiddenPlaylistsDataStore: HiddenPlaylistsDataStore,
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the data store collection alive for five seconds after the last
     * collector leaves, so a quick screen rotation does not restart it; the value is null until
     * the first load.
     */
    val rootFolderUri: StateFlow<Uri?> = settingsDataStore.rootFolderUri
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * True as soon as at least one playlist id is stored as hidden; starts as false before the
     * first load.
     */
    val hasHiddenPlaylists: StateFlow<Boolean> = hiddenPlaylistsDataStore
        .hiddenIds
        .map { it.isNotEmpty() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /** true pendant que le vidage du cache est en cours (artwork + métadonnées). */
    private val _cacheClearing = MutableStateFlow(false)
    val cacheClearing: StateFlow<Boolean> = _cacheClearing.asStateFlow()

    /** Émis une fois le vidage du cache terminé. */
    private val _cacheClearedEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val cacheClearedEvent: SharedFlow<Unit> = _cacheClearedEvent.asSharedFlow()

    fun onRootFolderSelected(uri: Uri) {
        viewModelScope.launch { settingsDataStore.saveRootFolderUri(uri) }
    }

    fun clearRootFolder() {
        viewModelScope.launch { settingsDataStore.clearRootFolderUri() }
    }

    fun showAllPlaylists() {
        viewModelScope.launch { hiddenPlaylistsDataStore.showAllPlaylists() }
    }

    fun clearCache() {
        // Runs on the IO dispatcher because deleteRecursively does blocking file work; a folder
        // that does not exist is simply skipped.
        viewModelScope.launch(Dispatchers.IO) {
            _cacheClearing.value = true
            val cacheRoot = AppModule.context.cacheDir
            File(cacheRoot, "artwork").deleteRecursively()
            File(cacheRoot, "metadata").deleteRecursively()
            _cacheClearing.value = false
            _cacheClearedEvent.emit(Unit)
        }
    }

    companion object {
        /**
         * Always builds a SettingsViewModel from the AppModule stores, whatever modelClass is
         * requested, hence the unchecked cast.
         */
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SettingsViewModel(
                    settingsDataStore = AppModule.settingsDataStore,
                    hiddenPlaylistsDataStore = AppModule.hiddenPlaylistsDataStore
                ) as T
        }
    }
}
