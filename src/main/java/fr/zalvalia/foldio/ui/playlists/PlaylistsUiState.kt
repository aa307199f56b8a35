/*
 * Immutable state for the playlists screen: the list, a loading flag, missing-permission and
 * missing-root-folder flags.
 */
package fr.zalvalia.foldio.ui.playlists

import fr.zalvalia.foldio.data.model.Playlist

data class PlaylistsUiState(
    val playlists: List<Playlist> = emptyList(),
    val isLoading: Boolean = false,
    val permissionMissing: Boolean = false,
    val rootFolderMissing: Boolean = false,
    val artworkPickerState: ArtworkPickerState? = null,
    val warmupProgress: Float? = null
)
