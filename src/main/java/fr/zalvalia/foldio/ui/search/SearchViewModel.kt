package fr.zalvalia.foldio.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import fr.zalvalia.foldio.data.datastore.SettingsDataStore
import fr.zalvalia.foldio.data.model.Playlist
import fr.zalvalia.foldio.data.repository.PlaylistRepository
import fr.zalvalia.foldio.di.AppModule
import fr.zalvalia.foldio.util.extractTrackMetadataAsync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first

/**
 * ViewModel for the Search screen.
 *
 * The playlist list is fetched at most once and cached in [cachedPlaylists].
 * Each keystroke updates [_query] immediately, but the actual search only runs
 * 300 ms after the last keystroke; a newer query cancels a search still in progress.
 */
@OptIn(FlowPreview::class)
class SearchViewModel(
    private val settingsDataStore: SettingsDataStore,
    private val playlistRepository: PlaylistRepository,
) : ViewModel() {

    // Raw query — updated immediately on every keystroke.
    private val _query = MutableStateFlow("")

    private val _uiState = MutableStateFlow(SearchUiState())

    /**
     * Search results — recomputed 300 ms after the last [onQueryChanged] call.
     * Emits [SearchUiState] with [SearchUiState.isSearching] = true while a search is running.
     */
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    // Full playlist list, cached after the first fetch.
    private var cachedPlaylists: List<Playlist>? = AppModule.cachedPlaylists

    init {
        viewModelScope.launch(Dispatchers.Default) {
            // debounce drops intermediate values, so typing "abc" quickly runs one search, for
            // "abc".
            _query.debounce(300).collectLatest { q ->
                if (q.isBlank()) {
                    // Whitespace-only queries count as blank: results clear without loading
                    // playlists.
                    _uiState.value = SearchUiState(query = q)
                    return@collectLatest
                }
                // Groups reset to empty here, so earlier results vanish until this search
                // finishes.
                _uiState.value = SearchUiState(query = q, isSearching = true)

                // Fetch playlists at most once (in-memory cache on the ViewModel instance,
                // further backed by AppModule.cachedPlaylists).
                val playlists = cachedPlaylists
                    ?: AppModule.cachedPlaylists?.also { cachedPlaylists = it }
                    ?: run {
                        // With no root folder set, this query ends here and nothing is cached, so
                        // a later query retries the fetch.
                        val rootUri = settingsDataStore.rootFolderUri.first()
                            ?: return@collectLatest
                        // Both caches are filled so later ViewModel instances skip the repository
                        // call.
                        playlistRepository.getPlaylists(rootUri).also {
                            cachedPlaylists = it
                            AppModule.cachedPlaylists = it
                        }
                    }
                val context = AppModule.context

                // Walk every track in every playlist, matching the query against title and artist.
                val results = playlists.flatMap { playlist ->
                    playlist.trackUris.mapNotNull { uri ->
                        val meta = extractTrackMetadataAsync(context, uri)
                        // Case-insensitive substring match: "beat" matches "The Beatles".
                        val titleMatch = meta.title.contains(q, ignoreCase = true)
                        // Tracks with no artist can only match on title.
                        val artistMatch = meta.artist?.contains(q, ignoreCase = true) == true
                        // A track listed in two playlists yields one result per playlist.
                        if (titleMatch || artistMatch)
                            SearchResult(
                                trackUri = uri,
                                metadata = meta,
                                playlistName = playlist.name,
                                playlistId = playlist.id,
                            )
                        else null
                    }
                }
                // Groups are keyed by playlist name, so same-named playlists merge; ordering
                // ignores case, giving "abba" before "Beta".
                _uiState.value = SearchUiState(
                    query = q,
                    groups = results
                        .groupBy { it.playlistName }
                        .map { (name, tracks) -> PlaylistGroup(name, tracks) }
                        .sortedBy { it.playlistName.lowercase() },
                    isSearching = false,
                )
            }
        }
    }

    fun onQueryChanged(query: String) {
        _query.value = query
    }

    // ── Factory ───────────────────────────────────────────────────────────────

    companion object {
        /**
         * Always builds a SearchViewModel whatever modelClass asks for, so use it only for this
         * class.
         */
        val Factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SearchViewModel(
                    settingsDataStore = AppModule.settingsDataStore,
                    playlistRepository = AppModule.playlistRepository,
                ) as T
        }
    }
}
