/*
 * Builds the app's root layout: a navigation host on top and, below it, either the now-playing bar
 * or an empty spacer. The player, playlists and search view models are created once here and
 * handed to every destination, so playback, loaded playlists and search results are shared across
 * screens instead of being rebuilt per destination. Most screen callbacks first set up playback on
 * the player view model and then navigate, so the target screen opens with the queue already in
 * place. Playlist ids travel inside the route URL-encoded and are decoded again in the tracks
 * destination.
 */
package fr.zalvalia.foldio.ui.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import fr.zalvalia.foldio.di.AppModule
import fr.zalvalia.foldio.ui.player.NowPlayingBar
import fr.zalvalia.foldio.ui.player.PlayerViewModel
import fr.zalvalia.foldio.ui.playlists.PlaylistsScreen
import fr.zalvalia.foldio.ui.playlists.PlaylistsViewModel
import fr.zalvalia.foldio.ui.search.SearchScreen
import fr.zalvalia.foldio.ui.search.SearchViewModel
import fr.zalvalia.foldio.ui.settings.SettingsScreen
import fr.zalvalia.foldio.ui.tracks.TracksScreen
import java.net.URLDecoder
import java.net.URLEncoder

@Composable
fun AppNavigation() {
    val navController = rememberNavController()
    // Unlike the other two view models, this one is obtained with the default factory.
    val playerViewModel: PlayerViewModel = viewModel()
    // Each new uiState emission recomposes this layout; hasPlaylist decides both which bottom
    // element is shown and the hasPlaylistLoaded flags passed to screens.
    val playerUiState by playerViewModel.uiState.collectAsState()

    // Instanciate PlaylistsViewModel at the root scope so all destinations
    // share a single instance.
    val playlistsViewModel: PlaylistsViewModel = viewModel(factory = PlaylistsViewModel.Factory)
    // Hoist SearchViewModel so its state survives navigation.
    val searchViewModel: SearchViewModel = viewModel(factory = SearchViewModel.Factory)

    Column(modifier = Modifier.fillMaxSize()) {
        NavHost(
            navController = navController,
            startDestination = "playlists",
            modifier = Modifier.weight(1f).consumeWindowInsets(WindowInsets.navigationBars),
        ) {
            composable("playlists") {
                PlaylistsScreen(
                    onSettingsClick = { navController.navigate("settings") },
                    onSearchClick = { navController.navigate("search") },
                    onPlaylistClick = { playlistId ->
                        // Start the playlist as the current queue, then open the track
                        // listing.
                        val playlist = playlistsViewModel.uiState.value.playlists
                            .find { it.id == playlistId }
                        if (playlist != null) {
                            // Playback starts at the first track; if the id has no match in the
                            // current state, nothing plays but the tracks screen still opens.
                            playerViewModel.playPlaylist(playlist.trackUris, 0)
                        }
                        navController.navigate("tracks/${URLEncoder.encode(playlistId, "UTF-8")}")
                    },
                    onShufflePlay = { uris ->
                        playerViewModel.playPlaylist(uris, startIndex = 0)
                        navController.navigate("queue")
                    },
                    hasPlaylistLoaded = playerUiState.hasPlaylist,
                    onShowPlaylist = { navController.navigate("queue") },
                    viewModel = playlistsViewModel,
                )
            }

            composable("tracks/{playlistId}") { backStackEntry ->
                val enc = backStackEntry.arguments?.getString("playlistId") ?: return@composable
                val id = URLDecoder.decode(enc, "UTF-8")
                TracksScreen(
                    playlistId = id,
                    playlistsViewModel = playlistsViewModel,
                    playerViewModel = playerViewModel,
                    onBackClick = { navController.popBackStack() },
                    onSearchClick = { navController.navigate("search") },
                )
            }

            composable("queue") {
                TracksScreen(
                    playlistId = null,
                    playlistsViewModel = playlistsViewModel,
                    playerViewModel = playerViewModel,
                    onBackClick = { navController.popBackStack() },
                    onSearchClick = { navController.navigate("search") },
                )
            }

            composable("settings") {
                SettingsScreen(
                    onNavigateBack = { navController.popBackStack() },
                    onCacheCleared = { playlistsViewModel.reload() },
                )
            }

            composable("search") {
                SearchScreen(
                    onBackClick = { navController.popBackStack() },
                    onPlayTracks = { uris, startIndex ->
                        playerViewModel.playPlaylist(uris, startIndex)
                    },
                    onOpenPlaylist = { playlistId, trackUri ->
                        // Look up the playlist to get all its URIs and the correct start index,
                        // then play the full playlist.
                        val playlist = AppModule.cachedPlaylists?.find { it.id == playlistId }
                        if (playlist != null) {
                            // indexOf gives -1 for an absent URI, so with URIs [a, b, c] a
                            // trackUri of b starts at 1, while an unknown one starts at 0.
                            val startIdx = playlist.trackUris.indexOf(trackUri).coerceAtLeast(0)
                            playerViewModel.playPlaylist(playlist.trackUris, startIndex = startIdx)
                            navController.navigate("tracks/${URLEncoder.encode(playlistId, "UTF-8")}")
                        }
                    },
                    onPlayNow = { track ->
                        playerViewModel.playNow(track)
                        navController.navigate("queue")
                    },
                    onPlayNext = { track ->
                        playerViewModel.playNext(track)
                        navController.navigate("queue")
                    },
                    hasPlaylistLoaded = playerUiState.hasPlaylist,
                    currentTrackUri = playerUiState.currentUri,
                    viewModel = searchViewModel,
                )
            }
        }
        // The bar only appears once the player has a playlist.
        if (playerUiState.hasPlaylist) {
            NowPlayingBar(
                uiState = playerUiState,
                onTogglePlayPause = playerViewModel::togglePlayPause,
                onSkipPrevious = playerViewModel::skipPrevious,
                onSkipNext = playerViewModel::skipNext,
                onShuffle = playerViewModel::shuffle,
                onSeek = playerViewModel::seekTo,
            )
        } else {
            // Reserve the navigation-bar area when no player bar is shown.
            Spacer(modifier = Modifier.navigationBarsPadding())
        }
    }
}
