/*
 * Renders the playlist library from PlaylistsViewModel's state and sends every action back to the
 * view model or to the navigation callbacks. Selection lives in the view model as an isSelected
 * flag on each playlist. The screen derives the selected list on each composition and uses it both
 * for the shuffle bar and to change what a row tap does. The body shows the first matching state
 * among loading, missing folder, missing permission, no playlists and the list. Row artwork comes
 * from a bitmap cache, or is extracted asynchronously on a miss. An artwork picker dialog appears
 * whenever the view model holds a picker state.
 */
package fr.zalvalia.foldio.ui.playlists

import android.Manifest
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fr.zalvalia.foldio.R
import fr.zalvalia.foldio.data.model.ArtworkSource
import fr.zalvalia.foldio.data.model.Playlist
import fr.zalvalia.foldio.ui.tracks.trackMetadataState
import fr.zalvalia.foldio.util.extractEmbeddedArtworkAsync
import fr.zalvalia.foldio.util.getArtworkFromCache

/** The library: one row per playlist (folder), with selection, shuffle, hiding and artwork. */
@Composable
fun PlaylistsScreen(
    onSettingsClick: () -> Unit,
    onSearchClick: () -> Unit,
    onPlaylistClick: (String) -> Unit,
    onShufflePlay: (List<Uri>) -> Unit,
    hasPlaylistLoaded: Boolean,
    onShowPlaylist: () -> Unit,
    viewModel: PlaylistsViewModel,
) {
    // collectAsState recomposes the screen on each new uiState, so the selection and the rows are
    // rebuilt from the latest playlists.
    val uiState by viewModel.uiState.collectAsState()
    // The selected playlists keep the library's order, not the order in which they were picked.
    val selected = uiState.playlists.filter { it.isSelected }

    // Android 13 split READ_MEDIA_AUDIO from READ_EXTERNAL_STORAGE, as hasPermission checks.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) viewModel.onPermissionGranted() }
    // The launcher calls the view model only on a grant. A refusal calls nothing, so the grant
    // button is still shown afterwards.
    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_AUDIO
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.playlists)) },
                actions = {
                    if (hasPlaylistLoaded) {
                        // Shown only while hasPlaylistLoaded is true.
                        IconButton(onClick = onShowPlaylist) {
                            Icon(
                                Icons.AutoMirrored.Filled.QueueMusic,
                                contentDescription = stringResource(R.string.now_playing_arrow_cd),
                            )
                        }
                    }
                    IconButton(onClick = onSearchClick) {
                        Icon(Icons.Default.Search, contentDescription = stringResource(R.string.search_cd))
                    }
                    IconButton(onClick = onSettingsClick) {
                        Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.settings_cd))
                    }
                },
            )
        },
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // A null warmupProgress hides both the label and the bar. A value is passed straight
            // to the indicator, which draws it on a 0..1 scale.
            uiState.warmupProgress?.let { progress ->
                Text(
                    stringResource(R.string.caching_tracks),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
            if (selected.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The tracks of all selected playlists are joined into one list and shuffled
                    // together, so their tracks interleave. A Uri held by two selected playlists
                    // appears twice.
                    Button(onClick = { onShufflePlay(selected.flatMap { it.trackUris }.shuffled()) }) {
                        // selected.size is both the plural quantity and the format argument. For
                        // example, 3 selected playlists picks the "many" form with 3 filled in.
                        Text(pluralStringResource(R.plurals.shuffle_playlists, selected.size, selected.size))
                    }
                    // Toggling each selected id clears the whole selection. The loop walks this
                    // composition's list, so it is not affected by the state changes it triggers.
                    OutlinedButton(onClick = { selected.forEach { viewModel.toggleSelection(it.id) } }) {
                        Text(stringResource(R.string.clear_selection))
                    }
                }
            }
            when {
                // The when picks the first true case. Loading therefore hides every other message,
                // and a missing folder is reported before a missing permission.
                uiState.isLoading -> CenteredMessage { CircularProgressIndicator() }
                uiState.rootFolderMissing -> CenteredMessage {
                    Text(stringResource(R.string.no_music_folder))
                    Button(onClick = onSettingsClick) { Text(stringResource(R.string.go_to_settings)) }
                }
                uiState.permissionMissing -> CenteredMessage {
                    Text(stringResource(R.string.permission_required))
                    Button(onClick = { permissionLauncher.launch(permission) }) {
                        Text(stringResource(R.string.grant_access))
                    }
                }
                // Reached only once loading is done and both the folder and the permission are
                // present.
                uiState.playlists.isEmpty() -> CenteredMessage {
                    Text(stringResource(R.string.no_playlists_found))
                }
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keying by playlist id lets each row keep its identity, and its remembered
                    // artwork state, when playlists are added, hidden or moved.
                    items(uiState.playlists, key = { it.id }) { playlist ->
                        PlaylistRow(
                            playlist = playlist,
                            onClick = {
                                // While a selection is open, a tap extends or shrinks it instead.
                                if (selected.isNotEmpty()) viewModel.toggleSelection(playlist.id)
                                else onPlaylistClick(playlist.id)
                            },
                            onLongClick = { viewModel.toggleSelection(playlist.id) },
                            onHide = { viewModel.hidePlaylist(playlist.id) },
                            onChooseArtwork = { viewModel.openArtworkPicker(playlist) },
                        )
                    }
                }
            }
        }
    }

    // Drawn outside the Scaffold so the dialog covers the whole screen. The choice is reported
    // with the picker's own playlistId, so it goes to the playlist that opened the picker.
    uiState.artworkPickerState?.let { picker ->
        ArtworkPickerDialog(
            picker = picker,
            onPick = { uri -> viewModel.onArtworkSelected(picker.playlistId, uri) },
            onDismiss = viewModel::closeArtworkPicker,
        )
    }
}

@Composable
private fun CenteredMessage(content: @Composable () -> Unit) {
    // Shared layout for the non-list states: the children are stacked 16 dp apart and the group is
    // centred both ways.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PlaylistRow(
    playlist: Playlist,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onHide: () -> Unit,
    onChooseArtwork: () -> Unit,
) {
    // The Uri given to TrackArtwork: the first track's Uri for embedded art, the chosen image's
    // Uri for custom art, and null when there is no source.
    val artworkTrack = when (val source = playlist.artworkSource) {
        is ArtworkSource.Embedded -> source.firstTrackUri
        is ArtworkSource.Custom -> source.imageUri
        ArtworkSource.None -> null
    }
    // The background marks a selected row. A long press toggles selection, and once anything is
    // selected PlaylistsScreen turns plain taps into toggles too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (playlist.isSelected) MaterialTheme.colorScheme.secondaryContainer
                else MaterialTheme.colorScheme.surface
            )
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The modification time is part of the artwork load's key, so a changed file reloads its
        // picture. A null Uri, or one missing from trackDateModified, gives 0.
        TrackArtwork(artworkTrack, playlist.trackDateModified[artworkTrack] ?: 0L, size = 56)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text whatever width is left after the artwork and the two buttons,
        // which keep their natural size.
        Column(modifier = Modifier.weight(1f)) {
            Text(playlist.name, style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource(R.string.tracks_count, playlist.trackCount),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        IconButton(onClick = onChooseArtwork) {
            Icon(Icons.Default.Image, contentDescription = stringResource(R.string.choose_artwork))
        }
        IconButton(onClick = onHide) {
            Icon(Icons.Default.VisibilityOff, contentDescription = stringResource(R.string.hide_playlist_cd))
        }
    }
}

/** The embedded picture of [trackUri], or a plain placeholder while there is none. */
@Composable
private fun TrackArtwork(trackUri: Uri?, dateModified: Long, size: Int) {
    val context = LocalContext.current
    // The initial value is read synchronously from the cache, so a cached picture shows on the
    // first frame, and the producer extracts only on a miss. Changing either the Uri or the
    // modification time restarts the producer, starting again from a fresh cache read.
    val bitmap by produceState<Bitmap?>(trackUri?.let { getArtworkFromCache(it) }, trackUri, dateModified) {
        if (value == null && trackUri != null) {
            value = extractEmbeddedArtworkAsync(context, trackUri, dateModified)
        }
    }
    val art = bitmap
    // A null bitmap shows the note placeholder at the same size. That covers no Uri, extraction
    // not yet finished, and a null result from extraction.
    if (art != null) {
        Image(
            art.asImageBitmap(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(size.dp),
        )
    } else {
        Box(
            modifier = Modifier.size(size.dp).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.MusicNote,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }
}

@Composable
private fun ArtworkPickerDialog(
    picker: ArtworkPickerState,
    onPick: (Uri) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.choose_artwork)) },
        text = {
            if (picker.isLoadingTracks) {
                // Only a spinner is shown while the tracks load, so nothing can be picked until
                // they arrive.
                CircularProgressIndicator()
            } else {
                // The fixed height keeps a long track list scrolling inside the dialog instead of
                // stretching it.
                LazyColumn(modifier = Modifier.height(360.dp)) {
                    items(picker.trackUris) { uri ->
                        val metadata by trackMetadataState(uri)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onPick(uri) }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // No modification time is known here, so 0 is passed; each candidate
                            // shows its own embedded picture.
                            TrackArtwork(uri, 0L, size = 40)
                            Spacer(Modifier.width(12.dp))
                            // Until metadata arrives, or if none is found, the raw Uri string
                            // stands in as the name.
                            Text(metadata?.displayName ?: uri.toString())
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}
