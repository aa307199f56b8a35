/*
 * Keeps the playlist screen's state in one StateFlow, built from the saved root folder, a
 * media-read permission check, the repository's playlists and the set of hidden ids. Each root
 * folder emission triggers a load. The load drops empty playlists, stores them in AppModule,
 * filters out hidden ones and starts a background pass that pre-extracts metadata and artwork for
 * every track while reporting progress. A second collector rebuilds the visible list whenever the
 * hidden ids change. Choosing artwork saves it and reloads from the current root.
 */
package fr.zalvalia.foldio.ui.playlists

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import fr.zalvalia.foldio.data.datastore.ArtworkDataStore
import fr.zalvalia.foldio.data.datastore.HiddenPlaylistsDataStore
import fr.zalvalia.foldio.data.datastore.SettingsDataStore
import fr.zalvalia.foldio.data.model.Playlist
import fr.zalvalia.foldio.data.repository.PlaylistRepository
import fr.zalvalia.foldio.di.AppModule
import fr.zalvalia.foldio.util.extractEmbeddedArtworkAsync
import fr.zalvalia.foldio.util.extractTrackMetadataAsync
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class PlaylistsViewModel(
    private val settingsDataStore: SettingsDataStore,
    private val artworkDataStore: ArtworkDataStore,
    private val hiddenPlaylistsDataStore: HiddenPlaylistsDataStore,
    private val playlistRepository: PlaylistRepository,
) : ViewModel() {

    companion object {
        /**
         * The factory ignores modelClass and always builds a PlaylistsViewModel from AppModule
         * singletons, so the cast only holds when that class is the one requested.
         */
        val Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PlaylistsViewModel(
                    AppModule.settingsDataStore,
                    AppModule.artworkDataStore,
                    AppModule.hiddenPlaylistsDataStore,
                    AppModule.playlistRepository,
                ) as T
        }
    }

    private val _uiState = MutableStateFlow(PlaylistsUiState())
    val uiState: StateFlow<PlaylistsUiState> = _uiState.asStateFlow()
    /**
     * Holds every non-empty playlist, hidden or not; the hidden-id collector derives the visible
     * list from it, so it must be set before the UI list is.
     */
    private var allPlaylists: List<Playlist> = emptyList()

    init {
        viewModelScope.launch {
            // Because loadPlaylists suspends inside the collector, a newer uri is handled only
            // after the current load finishes.
            settingsDataStore.rootFolderUri.collect { uri ->
                if (uri == null) {
                    _uiState.update { it.copy(isLoading = false, rootFolderMissing = true, playlists = emptyList()) }
                    return@collect
                }
                // Without permission the screen shows permissionMissing, and onPermissionGranted
                // later starts the load.
                if (hasPermission()) loadPlaylists(uri)
                else _uiState.update { it.copy(isLoading = false, permissionMissing = true, rootFolderMissing = false) }
            }
        }
        viewModelScope.launch {
            // Rebuilds from allPlaylists rather than the current list, so removing an id from the
            // hidden set brings that playlist back; before the first load this yields an empty
            // list.
            hiddenPlaylistsDataStore.hiddenIds.collect { ids ->
                _uiState.update { state ->
                    state.copy(
                        playlists = allPlaylists.filter { it.id !in ids }.map { p ->
                            val prev = state.playlists.find { it.id == p.id }
                            // Keeps the selection of playlists already shown; newly visible ones
                            // take isSelected from allPlaylists.
                            if (prev != null) p.copy(isSelected = prev.isSelected) else p
                        }
                    )
                }
            }
        }
    }

    private fun hasPermission(): Boolean {
        val context = AppModule.context
        // API 33 and later use READ_MEDIA_AUDIO; earlier versions use READ_EXTERNAL_STORAGE.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED
        } else {
            context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun onPermissionGranted() {
        viewModelScope.launch {
            val uri = settingsDataStore.rootFolderUri.first() ?: return@launch
            loadPlaylists(uri)
        }
    }

    private suspend fun loadPlaylists(rootUri: Uri) {
        Log.d("Foldio", "loadPlaylists: starting for $rootUri")
        // Both missing flags are cleared because callers only get here with a non-null uri.
        _uiState.update { it.copy(isLoading = true, permissionMissing = false, rootFolderMissing = false) }
        try {
            val playlists = playlistRepository.getPlaylists(rootUri)
            Log.d("Foldio", "loadPlaylists: got ${playlists.size} playlists")
            // For example, three playlists with 5, 0 and 2 tracks leave two.
            allPlaylists = playlists.filter { it.trackCount > 0 }
            AppModule.cachedPlaylists = allPlaylists
            val hidden = hiddenPlaylistsDataStore.hiddenIds.first()
            // The new list comes from the repository objects, so selections made before a reload
            // are not carried over.
            _uiState.update { it.copy(isLoading = false, playlists = allPlaylists.filter { p -> p.id !in hidden }) }
            // warmupCache launches its own coroutine, so the load returns without waiting for it.
            warmupCache()
        } catch (e: Exception) {
            Log.e("Foldio", "loadPlaylists: failed", e)
            _uiState.update { it.copy(isLoading = false) }
        }
    }

    private fun warmupCache() {
        viewModelScope.launch(Dispatchers.IO) {
            // There is no deduplication, so a track in two playlists is processed twice and
            // counted twice in total.
            val allUris = allPlaylists.flatMap { it.trackUris }
            val total = allUris.size
            if (total == 0) return@launch
            val context = AppModule.context
            // For a uri that appears more than once, associate keeps the last date seen.
            val dateMap = allPlaylists
                .flatMap { it.trackDateModified.entries }
                .associate { it.key to it.value }

            _uiState.update { it.copy(warmupProgress = 0f) }
            val counter = AtomicInteger(0)
            // At most 8 tracks are processed at the same time
            val sem = Semaphore(8)
            // Every async job starts at once, but only eight at a time get past the semaphore.
            allUris.map { uri ->
                async {
                    sem.acquire()
                    try {
                        extractTrackMetadataAsync(context, uri)
                        extractEmbeddedArtworkAsync(context, uri, dateMap[uri] ?: 0L)
                    } finally {
                        sem.release()
                    }
                    // For example, 50 finished out of 200 gives a progress of 0.25.
                    val done = counter.incrementAndGet()
                    _uiState.update { it.copy(warmupProgress = done.toFloat() / total) }
                }
            }.awaitAll()
            // Null means no warmup is running.
            _uiState.update { it.copy(warmupProgress = null) }
        }
    }

    /**
     * Selection lives only in the UI state, not in allPlaylists.
     */
    fun toggleSelection(playlistId: String) {
        _uiState.update { state ->
            state.copy(
                playlists = state.playlists.map { playlist ->
                    if (playlist.id == playlistId) playlist.copy(isSelected = !playlist.isSelected)
                    else playlist
                }
            )
        }
    }

    fun hidePlaylist(id: String) {
        // The visible list changes through the hiddenIds collector in init.
        viewModelScope.launch { hiddenPlaylistsDataStore.hidePlaylist(id) }
    }

    fun openArtworkPicker(playlist: Playlist) {
        _uiState.update {
            it.copy(artworkPickerState = ArtworkPickerState(
                playlistId = playlist.id,
                trackUris = playlist.trackUris,
            ))
        }
    }

    fun closeArtworkPicker() {
        _uiState.update { it.copy(artworkPickerState = null) }
    }

    fun onArtworkSelected(playlistId: String, trackUri: Uri) {
        viewModelScope.launch {
            artworkDataStore.saveCustomArtwork(playlistId, trackUri)
            _uiState.update { it.copy(artworkPickerState = null) }
            // The picker is closed before this check, so it closes even when no root folder is
            // saved, and the reload shows the new artwork.
            val rootUri = settingsDataStore.rootFolderUri.first() ?: return@launch
            loadPlaylists(rootUri)
        }
    }

    fun reload() {
        viewModelScope.launch {
            val rootUri = settingsDataStore.rootFolderUri.first() ?: return@launch
            loadPlaylists(rootUri)
        }
    }
}
