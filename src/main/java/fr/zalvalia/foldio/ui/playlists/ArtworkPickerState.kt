/*
 * Pairs a playlist ID with the candidate track URIs for its artwork, plus a loading flag.
 */
package fr.zalvalia.foldio.ui.playlists

import android.net.Uri

data class ArtworkPickerState(
    val playlistId: String,
    val trackUris: List<Uri>,
    val isLoadingTracks: Boolean = false
)
