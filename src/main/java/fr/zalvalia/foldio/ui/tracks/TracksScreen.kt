/*
 * Shows either one playlist's tracks or, when playlistId is null, the player's current queue, with
 * the same row content for both. Playlists are read from PlaylistsViewModel and player state from
 * PlayerViewModel. The player state is passed down as a State rather than a value, so each row
 * reads the current track for itself. The list scrolls to the top when the player's shuffle
 * counter changes to a positive value. trackMetadataState supplies display names, taken from the
 * cache or extracted, here and in the playlists screen's artwork picker.
 */
package fr.zalvalia.foldio.ui.tracks

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.zalvalia.foldio.R
import fr.zalvalia.foldio.ui.player.PlayerUiState
import fr.zalvalia.foldio.ui.player.PlayerViewModel
import fr.zalvalia.foldio.ui.playlists.PlaylistsViewModel
import fr.zalvalia.foldio.util.TrackMetadata
import fr.zalvalia.foldio.util.extractTrackMetadataAsync
import fr.zalvalia.foldio.util.getMetadataFromCache

/**
 * The tracks of one playlist, or with a null [playlistId] the player's queue. Rows are drawn by
 * [TrackItemContent].
 */
@Composable
fun TracksScreen(
    playlistId: String?,
    playlistsViewModel: PlaylistsViewModel,
    playerViewModel: PlayerViewModel,
    onBackClick: () -> Unit,
    onSearchClick: () -> Unit,
) {
    val playlistsUiState by playlistsViewModel.uiState.collectAsState()
    // Kept as a State rather than delegated, so it can be handed on to TrackItemContent and read
    // there.
    val playerUiState = playerViewModel.uiState.collectAsState()
    // An id matching no playlist yields null, which gives an empty list and an empty title.
    val playlist = playlistId?.let { id -> playlistsUiState.playlists.find { it.id == id } }
    val displayedUris = if (playlistId == null) playerUiState.value.currentQueue
                        else playlist?.trackUris.orEmpty()
    val title = if (playlistId == null) stringResource(R.string.now_playing_title)
                else playlist?.name.orEmpty()

    val listState = rememberLazyListState()
    // A shuffle rebuilds the queue with the current track first: show the top of the list.
    val shuffleVersion = playerUiState.value.shuffleVersion
    // Keyed on the counter, so each shuffle scrolls once. The effect also runs on entering the
    // screen: a positive counter scrolls to the top then, and 0 leaves the list where it is.
    LaunchedEffect(shuffleVersion) { if (shuffleVersion > 0) listState.scrollToItem(0) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back_cd))
                    }
                },
                actions = {
                    IconButton(onClick = onSearchClick) {
                        Icon(Icons.Default.Search, contentDescription = stringResource(R.string.search_cd))
                    }
                },
            )
        },
    ) { paddingValues ->
        if (displayedUris.isEmpty()) {
            // The message tells an empty queue apart from an empty playlist.
            Box(Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(if (playlistId == null) R.string.no_tracks else R.string.no_tracks_in_playlist)
                )
            }
        } else {
            val itemContent = TrackItemContent(displayedUris, playerViewModel, displayedUris, playerUiState)
            // The index in the key also keeps keys distinct when the same Uri appears twice in the
            // list. For example, rows 0 and 3 holding one Uri get the keys "0:…" and "3:…".
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(paddingValues)) {
                // The index is part of the key, so a removed row's dismissed state is not handed
                // to the row that moves up into its place.
                items(displayedUris.size, key = { "$it:${displayedUris[it]}" }) { index ->
                    itemContent(this, index)
                }
            }
        }
    }
}

/** Shown under a row while it is swiped end-to-start: the remove action. */
@Composable
fun TrackItemSwipeBackground(dismissState: SwipeToDismissBoxState) {
    // dismissDirection follows the swipe in progress, so the error background and the icon show
    // only while dragging toward the start. A drag the other way keeps the plain surface.
    val removing = dismissState.dismissDirection == SwipeToDismissBoxValue.EndToStart
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (removing) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surface)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        if (removing) {
            Icon(
                Icons.Default.Delete,
                contentDescription = stringResource(R.string.remove_cd),
                tint = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
    }
}

/** One track row: its display name, the current track marked; a tap plays from this row. */
@Composable
fun TrackItemSwipeContent(
    index: Int,
    item: Uri,
    playerViewModel: PlayerViewModel,
    displayedUris: List<Uri>,
    playerUiState: State<PlayerUiState>,
) {
    val metadata by trackMetadataState(item)
    // Compared by Uri, so if the list holds the current Uri twice, both rows are marked.
    val isCurrent = playerUiState.value.currentUri == item
    // The opaque surface background covers TrackItemSwipeBackground until the row is dragged
    // aside. A tap passes the whole displayed list and this row's index to playPlaylist; for
    // example, the third row passes index 2.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .clickable { playerViewModel.playPlaylist(displayedUris, index) }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (isCurrent) {
            Icon(Icons.Default.PlayArrow, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
        }
        Text(
            metadata?.displayName ?: item.toString(),
            color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/** The track's metadata: from the cache at once, else extracted (null until then). */
@Composable
fun trackMetadataState(uri: Uri): State<TrackMetadata?> {
    val context = LocalContext.current
    // The cache is read synchronously as the initial value. The producer restarts only when uri
    // changes and extracts only on a miss, so a cached track never starts an extraction. A null
    // result from the extractor leaves the value null.
    return produceState(getMetadataFromCache(uri), uri) {
        if (value == null) value = extractTrackMetadataAsync(context, uri)
    }
}
