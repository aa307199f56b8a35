/*
 * Connects the UI to the media session in PlaybackService through a MediaController and mirrors
 * playback into a StateFlow of PlayerUiState. The controller is built asynchronously, and until
 * its future completes every command returns without effect. A private URI list mirrors the
 * controller's item order, so each queue edit changes both at the same index and then saves the
 * list and current URI through the data store. On connection, a saved queue is restored unless
 * another queue was loaded first, and a loop polls position and duration.
 */
package fr.zalvalia.foldio.ui.player

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import fr.zalvalia.foldio.data.datastore.PlaybackStateDataStore
import fr.zalvalia.foldio.di.AppModule
import fr.zalvalia.foldio.util.extractTrackMetadataAsync
import fr.zalvalia.foldio.util.getMetadataFromCache
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    private val playbackStateDataStore = AppModule.playbackStateDataStore

    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null

    // The ordered URI list of the currently loaded queue (may differ from library order after shuffle)
    private var currentTrackUris: List<Uri> = emptyList()

    /**
     * Registered on the controller once it connects. Transitions reset the position and save the
     * new current URI, and metadata changes rewrite the title as "artist — title", preferring the
     * album artist.
     */
    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _uiState.update { it.copy(isPlaying = isPlaying) }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            _uiState.update {
                it.copy(
                    currentTitle = mediaItem?.mediaMetadata?.title?.toString(),
                    currentUri = mediaItem?.localConfiguration?.uri,
                    currentPositionMs = 0L
                )
            }
            // persist reads currentUri from the state, so it must run after the update above to
            // save the new item rather than the previous one.
            persist()
        }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            val artist = mediaMetadata.albumArtist?.toString() ?: mediaMetadata.artist?.toString()
            // With no title the update is skipped, so the title set on transition stays.
            val title = mediaMetadata.title?.toString() ?: return
            _uiState.update {
                it.copy(currentTitle = if (artist != null) "$artist — $title" else title)
            }
        }
    }

    init {
        val token = SessionToken(application, ComponentName(application, PlaybackService::class.java))
        val future = MediaController.Builder(application, token).buildAsync()
        // With directExecutor this runs on whichever thread completes the future, and get() does
        // not block because the future is already done.
        future.addListener({
            val mc = future.get()
            mc.addListener(listener)
            // Sync state from the controller's current playback
            _uiState.update {
                it.copy(
                    isPlaying = mc.isPlaying,
                    hasPlaylist = mc.mediaItemCount > 0,
                    currentTitle = mc.currentMediaItem?.mediaMetadata?.title?.toString(),
                    currentUri = mc.currentMediaItem?.localConfiguration?.uri
                )
            }
            // Restore the saved queue; load it into the controller only if nothing is loaded yet
            viewModelScope.launch {
                val savedUris = playbackStateDataStore.loadQueue()
                if (savedUris.isEmpty()) return@launch
                val savedCurrentUri = playbackStateDataStore.loadCurrentUri()
                // A queue that the user started while this loaded is kept, not the saved one.
                if (currentTrackUris.isNotEmpty()) return@launch
                currentTrackUris = savedUris
                if (mc.mediaItemCount == 0) {
                    // indexOfFirst gives -1 when the saved current URI is null or missing from the
                    // queue, and coercion turns that into 0, so a three-track queue with an
                    // unknown current track resumes at its first track.
                    val savedIndex = savedUris.indexOfFirst { it == savedCurrentUri }.coerceAtLeast(0)
                    // The items take their titles from the metadata caches, filled from disk first.
                    savedUris.forEach { extractTrackMetadataAsync(application, it) }
                    val items = urisToMediaItems(savedUris)
                    mc.setMediaItems(items)
                    mc.seekToDefaultPosition(savedIndex)
                    // Prepared but not played, so the restored queue waits paused.
                    mc.prepare()
                    _uiState.update {
                        it.copy(
                            hasPlaylist = true,
                            currentUri = savedUris[savedIndex],
                            currentTitle = items.getOrNull(savedIndex)?.mediaMetadata?.title?.toString(),
                            currentQueue = savedUris
                        )
                    }
                } else {
                    // The controller already holds items, so only the saved order is shown and
                    // playback is left alone.
                    _uiState.update { it.copy(currentQueue = savedUris) }
                }
            }
            // Until this assignment, every public command sees a null controller and is ignored.
            controller = mc
            startPositionPolling()
        }, MoreExecutors.directExecutor())
        controllerFuture = future
    }

    /**
     * Runs until viewModelScope is cancelled in onCleared, pushing position and duration every 200
     * ms once a controller exists.
     */
    private fun startPositionPolling() {
        viewModelScope.launch {
            while (true) {
                controller?.let { mc ->
                    val duration = mc.duration.takeIf { it > 0 } ?: 0L
                    _uiState.update { it.copy(currentPositionMs = mc.currentPosition, durationMs = duration) }
                }
                delay(200)
            }
        }
    }

    /**
     * Replaces the whole queue and starts playing. getOrNull leaves the current URI and title null
     * when startIndex is outside the list.
     */
    fun playPlaylist(trackUris: List<Uri>, startIndex: Int = 0) {
        val mc = controller ?: return
        val items = urisToMediaItems(trackUris)
        currentTrackUris = trackUris
        mc.setMediaItems(items)
        mc.seekToDefaultPosition(startIndex)
        mc.prepare()
        mc.play()
        _uiState.update {
            it.copy(
                hasPlaylist = true,
                currentUri = trackUris.getOrNull(startIndex),
                currentTitle = items.getOrNull(startIndex)?.mediaMetadata?.title?.toString(),
                currentQueue = trackUris
            )
        }
        persist()
    }

    /**
     * Keeps the current track at the front and shuffles the rest. Playing C at 30 s in [A, B, C,
     * D] gives [C, then A, B, D in random order], with playback resumed at index 0 and 30 s.
     * shuffleVersion increments so observers can tell that a reshuffle happened.
     */
    fun shuffle() {
        val mc = controller ?: return
        val originalUris = currentTrackUris
        if (originalUris.isEmpty()) return
        val wasPlaying = mc.isPlaying
        val currentIdx = mc.currentMediaItemIndex.coerceAtLeast(0)
        // Relies on currentTrackUris matching the controller's item indices.
        val currentUri = originalUris[currentIdx]
        val shuffled = mutableListOf(currentUri)
        shuffled += originalUris.indices.filterNot { it == currentIdx }.map { originalUris[it] }.shuffled()
        val elapsed = mc.currentPosition
        currentTrackUris = shuffled
        mc.setMediaItems(urisToMediaItems(shuffled))
        mc.seekTo(0, elapsed)
        mc.prepare()
        if (wasPlaying) mc.play()
        _uiState.update {
            it.copy(
                currentUri = shuffled.firstOrNull(),
                currentQueue = shuffled,
                shuffleVersion = it.shuffleVersion + 1
            )
        }
        persist()
    }

    /**
     * The fraction scales the duration: 0.25 of 200000 ms seeks to 50000 ms. Nothing happens while
     * the duration is unknown.
     */
    fun seekTo(fraction: Float) {
        val mc = controller ?: return
        val duration = mc.duration
        if (duration > 0) mc.seekTo((fraction * duration).toLong())
    }

    fun togglePlayPause() {
        val mc = controller ?: return
        if (mc.isPlaying) mc.pause() else mc.play()
    }

    fun skipNext() { controller?.seekToNextMediaItem() }

    fun skipPrevious() { controller?.seekToPreviousMediaItem() }

    /**
     * Inserts the track right after the current one and jumps to it. With the current index at 2
     * of 5 items, it goes in at 3. The cap at mediaItemCount keeps the index within add's range.
     */
    fun playNow(uri: Uri) {
        val mc = controller ?: return
        val item = uriToMediaItem(uri)
        val insertIndex = (mc.currentMediaItemIndex + 1).coerceAtMost(mc.mediaItemCount)
        currentTrackUris = currentTrackUris.toMutableList().also { it.add(insertIndex, uri) }
        mc.addMediaItem(insertIndex, item)
        mc.seekToDefaultPosition(insertIndex)
        _uiState.update { it.copy(currentQueue = currentTrackUris) }
        persist()
    }

    /**
     * Same insertion point as playNow, but playback continues with the current track.
     */
    fun playNext(uri: Uri) {
        val mc = controller ?: return
        val item = uriToMediaItem(uri)
        val insertIndex = (mc.currentMediaItemIndex + 1).coerceAtMost(mc.mediaItemCount)
        currentTrackUris = currentTrackUris.toMutableList().also { it.add(insertIndex, uri) }
        mc.addMediaItem(insertIndex, item)
        _uiState.update { it.copy(currentQueue = currentTrackUris) }
        persist()
    }

    /**
     * indexOf finds only the first match, so a URI queued twice loses just its earliest copy. The
     * same index is removed from the controller to keep both lists aligned.
     */
    fun removeTrack(uri: Uri) {
        val mc = controller ?: return
        val idx = currentTrackUris.indexOf(uri)
        if (idx == -1) return
        currentTrackUris = currentTrackUris.toMutableList().also { it.removeAt(idx) }
        mc.removeMediaItem(idx)
        // Clearing the last track also clears hasPlaylist.
        _uiState.update { it.copy(currentQueue = currentTrackUris, hasPlaylist = currentTrackUris.isNotEmpty()) }
        persist()
    }

    /**
     * Writes in a coroutine, so callers return before the data store is updated.
     */
    private fun persist() {
        viewModelScope.launch {
            playbackStateDataStore.save(currentTrackUris, _uiState.value.currentUri)
        }
    }

    /**
     * Uses the cached title first, then the last path segment after its last '/' without ".mp3",
     * so "Music/song.mp3" becomes "song", and otherwise fallbackTitle.
     */
    private fun uriToMediaItem(uri: Uri, fallbackTitle: String = "Track"): MediaItem {
        val title = getMetadataFromCache(uri)?.title
            ?: uri.lastPathSegment?.substringAfterLast('/')?.removeSuffix(".mp3") ?: fallbackTitle
        return MediaItem.Builder()
            .setUri(uri)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())
            .build()
    }

    private fun urisToMediaItems(uris: List<Uri>): List<MediaItem> =
        uris.mapIndexed { index, uri -> uriToMediaItem(uri, "Track ${index + 1}") }

    /**
     * Detaching the listener and releasing the future disconnects from the session, and the
     * polling loop ends with viewModelScope.
     */
    override fun onCleared() {
        controller?.removeListener(listener)
        controllerFuture?.let { MediaController.releaseFuture(it) }
        super.onCleared()
    }
}
