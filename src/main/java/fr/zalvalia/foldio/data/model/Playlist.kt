/*
 * Immutable value for one folder's playlist; trackCount is stored apart from trackUris, which
 * defaults to empty, as does trackDateModified.
 */
package fr.zalvalia.foldio.data.model

import android.net.Uri

data class Playlist(
    val id: String,
    val name: String,
    val folderUri: Uri,
    val trackCount: Int,
    val artworkSource: ArtworkSource,
    val isSelected: Boolean = false,
    val trackUris: List<Uri> = emptyList(),
    val trackDateModified: Map<Uri, Long> = emptyMap(),
)
