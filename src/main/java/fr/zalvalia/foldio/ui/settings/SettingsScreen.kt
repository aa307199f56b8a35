/*
 * Renders the settings screen from three state flows exposed by the view model and sends every
 * button tap back to it as a plain method call. Choosing the music folder goes through the system
 * document-tree picker, and a picked URI is handed to the view model. A separate cache-cleared
 * event stream is relayed to the caller through onCacheCleared, while navigating back is left
 * entirely to the caller.
 */
package fr.zalvalia.foldio.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.ui.unit.dp
import fr.zalvalia.foldio.R

/** Écran des réglages : dossier source, playlists masquées et reconstruction du cache. */
@Composable
fun SettingsScreen(
    onNavigateBack: () -> Unit,
    onCacheCleared: () -> Unit = {},
    viewModel: SettingsViewModel = viewModel(factory = SettingsViewModel.Factory),
) {
    // collectAsState without an initial value requires these to be StateFlows, so each read starts
    // from the flow's current value and triggers recomposition whenever it changes.
    val rootFolderUri by viewModel.rootFolderUri.collectAsState()
    val hasHiddenPlaylists by viewModel.hasHiddenPlaylists.collectAsState()
    val cacheClearing by viewModel.cacheClearing.collectAsState()

    // Prévient l'appelant à chaque vidage du cache.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the collection starts once when the screen enters composition and is
        // cancelled when it leaves. The onCacheCleared captured on the first composition is the
        // one that keeps being called.
        viewModel.cacheClearedEvent.collect { onCacheCleared() }
    }

    // OpenDocumentTree yields null when the user backs out of the picker, so a cancelled pick
    // leaves the current folder unchanged.
    val folderPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        if (uri != null) viewModel.onRootFolderSelected(uri)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.back_cd),
                        )
                    }
                },
            )
        },
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Adds extra space above the first heading, on top of the 12.dp spacing the Column
            // puts between children.
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.music_root_folder),
                style = MaterialTheme.typography.titleMedium,
            )
            // Shows the raw URI string when a folder is set; otherwise shows the placeholder in
            // the dimmer onSurfaceVariant colour.
            Text(
                text = rootFolderUri?.toString() ?: stringResource(R.string.no_folder_selected),
                style = MaterialTheme.typography.bodySmall,
                color = if (rootFolderUri != null) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The current URI is passed as the picker's starting location, and null simply opens
            // it without a hint.
            Button(
                onClick = { folderPicker.launch(rootFolderUri) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The label changes from select to change once a folder exists.
                Text(
                    stringResource(
                        if (rootFolderUri == null) R.string.select_root_folder
                        else R.string.change_root_folder
                    )
                )
            }
            // Clearing is offered only when there is a folder to clear.
            if (rootFolderUri != null) {
                OutlinedButton(
                    onClick = { viewModel.clearRootFolder() },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.clear_root_folder))
                }
            }
            // Shown only while at least one playlist is hidden, so the button disappears once the
            // view model reports none.
            if (hasHiddenPlaylists) {
                OutlinedButton(
                    onClick = { viewModel.showAllPlaylists() },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.show_all_playlists))
                }
            }
            // Disabled while cacheClearing is true, so a second rebuild can't be requested until
            // the view model reports the current one finished.
            OutlinedButton(
                onClick = { viewModel.clearCache() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !cacheClearing,
            ) {
                // The label switches to the in-progress text for the same duration the button is
                // disabled.
                Text(
                    stringResource(
                        if (cacheClearing) R.string.rebuilding_cache
                        else R.string.rebuild_cache
                    )
                )
            }
        }
    }
}
