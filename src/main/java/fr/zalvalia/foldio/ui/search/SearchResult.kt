/*
 * Holds one track's URI and metadata together with the name and id of a playlist.
 */
package fr.zalvalia.foldio.ui.search

import android.net.Uri
import fr.zalvalia.foldio.util.TrackMetadata

data class SearchResult(
    val trackUri: Uri,
    val metadata: TrackMetadata,
    val playlistName: String,
    val playlistId: String
)
