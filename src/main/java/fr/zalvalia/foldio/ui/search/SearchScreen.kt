/*
 * Lays out SearchViewModel's grouped results as one lazy list: each group gives a header item
 * followed by one item per track. The track items' content comes from ItemsIndexedItem, which
 * receives the group's tracks, the flattened Uri list of every group and the group's offset into
 * that list. The query text lives in a rememberSaveable state seeded from the view model, so it
 * survives activity recreation.
 */
package fr.zalvalia.foldio.ui.search

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.zalvalia.foldio.R

/**
 * Search over every playlist's tracks, built from the pieces in this package: the top bar's
 * field, back and clear buttons share one query state; results are grouped under playlist names.
 */
@Composable
fun SearchScreen(
    onBackClick: () -> Unit,
    onPlayTracks: (List<Uri>, Int) -> Unit,
    onOpenPlaylist: (String, Uri) -> Unit,
    onPlayNow: (Uri) -> Unit,
    onPlayNext: (Uri) -> Unit,
    hasPlaylistLoaded: Boolean,
    currentTrackUri: Uri?,
    viewModel: SearchViewModel,
) {
    val uiState by viewModel.uiState.collectAsState()
    // Seeded once from the view model's query. From then on this state, not uiState.query, decides
    // whether the no-results message appears.
    val query = rememberSaveable { mutableStateOf(uiState.query) }
    val focusRequester = remember { FocusRequester() }
    // Runs once, on first composition, putting focus in the search field so typing can start at
    // once.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { SearchFieldLambda(focusRequester, viewModel, query)() },
                navigationIcon = { NavigateBackIconLambda(onBackClick)() },
                actions = { ClearIconLambda(viewModel, query)(this) },
            )
        },
    ) { paddingValues ->
        val allTrackUris = uiState.groups.flatMap { group -> group.tracks.map { it.trackUri } }
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            when {
                // Searching takes priority over everything else. A blank query with no groups
                // falls through to the else branch and shows an empty list, not the no-results
                // message.
                uiState.isSearching -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                query.value.isNotBlank() && uiState.groups.isEmpty() ->
                    Text(stringResource(R.string.no_search_results), Modifier.align(Alignment.Center))
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The position of the current group's first track in allTrackUris. For
                    // example, with groups of 3 and 2 tracks, the second group starts at 3.
                    var groupStartIndex = 0
                    for (group in uiState.groups) {
                        // The "group:" prefix keeps header keys apart from track keys, which take
                        // the form "id|uri".
                        item(key = "group:${group.playlistName}") { GroupHeaderItemLambda(group)(this) }
                        val itemContent = ItemsIndexedItem(
                            items = group.tracks,
                            currentTrackUri = currentTrackUri,
                            hasPlaylist = hasPlaylistLoaded,
                            onPlayTrack = onPlayTracks,
                            allTrackUris = allTrackUris,
                            groupStartIndex = groupStartIndex,
                            onLongPressTrack = onOpenPlaylist,
                            onPlayNow = onPlayNow,
                            onPlayNext = onPlayNext,
                        )
                        // Track keys join playlist id and Uri, so the same track found in two
                        // playlists still gets two distinct keys.
                        items(
                            group.tracks.size,
                            key = ItemsIndexedKey({ _, result -> "${result.playlistId}|${result.trackUri}" }, group.tracks),
                            contentType = ItemsIndexedContentType(group.tracks),
                        ) { index -> itemContent(this, index) }
                        // Advanced only after the group's items are declared, so each group
                        // receives the count of all tracks before it.
                        groupStartIndex += group.tracks.size
                    }
                }
            }
        }
    }
}

/** The name of the playlist that the tracks below it belong to. */
@Composable
fun PlaylistGroupHeader(group: PlaylistGroup) {
    // A shaded, full-width band so each playlist's name stands apart from the rows under it.
    Text(
        group.playlistName,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/** One matched track: a tap plays, a long press opens its playlist; play now / next while a queue is loaded. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TrackChildRow(
    result: SearchResult,
    isCurrentTrack: Boolean,
    hasPlaylist: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onPlayNow: () -> Unit,
    onPlayNext: () -> Unit,
) {
    // The whole row takes taps and long presses, while the two text buttons handle their own
    // clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(start = 16.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the name take the width the buttons leave free.
        Column(modifier = Modifier.weight(1f).padding(vertical = 6.dp)) {
            // The current track is drawn in the primary colour and bold; the others use the normal
            // text colour.
            Text(
                result.metadata.displayName,
                color = if (isCurrentTrack) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (isCurrentTrack) FontWeight.Bold else FontWeight.Normal,
            )
        }
        // When hasPlaylist is false, the row offers only tap and long press.
        if (hasPlaylist) {
            TextButton(onClick = onPlayNow) { Text(stringResource(R.string.play_now)) }
            TextButton(onClick = onPlayNext) { Text(stringResource(R.string.play_next)) }
        }
    }
}
