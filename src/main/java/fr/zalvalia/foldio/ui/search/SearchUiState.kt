/*
 * Holds one immutable snapshot of the search screen; the defaults describe an empty, idle search.
 */
package fr.zalvalia.foldio.ui.search

data class SearchUiState(
    val query: String = "",
    val groups: List<PlaylistGroup> = emptyList(),
    val isSearching: Boolean = false
)
