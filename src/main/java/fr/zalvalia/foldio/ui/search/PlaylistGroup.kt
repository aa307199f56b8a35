/*
 * Pairs a playlist name with a list of search results as one immutable value.
 */
package fr.zalvalia.foldio.ui.search

data class PlaylistGroup(
    val playlistName: String,
    val tracks: List<SearchResult>
)
