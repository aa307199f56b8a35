/*
 * Tests of the tracks and now-playing screens, and of restoring playback on start.
 * TracksScreenTest uses AppTest's default setup and opens Jazz through openPlaylist. openPlaylist
 * waits for the player's connection and returns the player's history, started before the tap.
 * PlayerRestoreTest starts with a saved Jazz queue at j2 and no folder chosen, so the queue and
 * its titles come only from the playback store and the metadata disk cache. Assertions read
 * PlayerViewModel's state, the stores in AppModule and the bytes that reach Robolectric's
 * AudioTrack.
 */
package fr.zalvalia.foldio

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.viewModelScope
import fr.zalvalia.foldio.di.AppModule
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowAudioTrack

class TracksScreenTest : AppTest() {
    private val state get() = player.uiState.value

    @Test
    fun openingAPlaylistPlaysItFromTheFirstTrackAndListsItsTracks() {
        val pcmBytes = AtomicInteger()
        // Sums the size of every write to the shadow AudioTrack.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> pcmBytes.addAndGet(data.size) }
        // Every title that the bar shows, from the start: the track's tags, not its MediaStore id.
        val titles = CopyOnWriteArrayList<String?>()
        // Unconfined collection starts before the playlist opens, so the first non-null title is
        // caught.
        player.viewModelScope.launch(Dispatchers.Unconfined) { player.uiState.collect { titles += it.currentTitle } }
        val history = openPlaylist("Jazz")
        assertEquals(jazz[0], history.first { it.first }.second)
        assertEquals("Blue Train", titles.filterNotNull().first())
        assertEquals(jazz, state.currentQueue)
        rule.onNodeWithText("Jazz").assertExists()
        rule.onNodeWithText("Coltrane — Blue Train").assertExists()
        // Both tracks' PCM (5 s, 8 kHz, 16-bit mono each) reaches the device's audio output.
        waitFor { pcmBytes.get() == 2 * 5 * 8000 * 2 }

        rule.onNodeWithText("Davis — So What").performClick()
        // "true to jazz[1]" means j2 is playing; only the latest three states are checked, because
        // the collector keeps adding.
        waitFor { true to jazz[1] in history.takeLast(3) }
    }

    @Test
    fun swipingEndToStartRemovesTheTrackFromTheQueue() {
        openPlaylist("Jazz")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Now playing").performClick()
        rule.onNodeWithText("Now playing").assertExists()
        // In a left-to-right layout, swipeRight goes start to end, and that direction must not
        // remove the track.
        rule.onNodeWithText("Coltrane — Blue Train").performTouchInput { swipeRight() }
        rule.waitForIdle()
        assertEquals(jazz, state.currentQueue)
        // Nothing was removed, so the row settles back in place, not off screen.
        rule.onNodeWithText("Coltrane — Blue Train").assertIsDisplayed()
        rule.onNodeWithText("Davis — So What").performTouchInput { swipeLeft() }
        // An end-to-start swipe removes j2 and leaves only j1.
        waitFor { state.currentQueue == jazz.take(1) }
        rule.onNodeWithText("Davis — So What").assertDoesNotExist()
    }
}

/**
 * The app starts again with the queue that an earlier run saved: [j1, j2], j2 current. No folder is
 * chosen now, so no playlists load: the titles come from the earlier run's disk cache alone.
 */
class PlayerRestoreTest : AppTest(setup = {
    savedJazzQueue(current = 1)
    runBlocking { AppModule.settingsDataStore.clearRootFolderUri() }
}) {
    private val state get() = player.uiState.value

    @Test
    fun theSavedQueueIsRestoredAndEachChangeIsSaved() {
        // hasPlaylist turns true once the restored queue is loaded; the player stays paused.
        waitFor { state.hasPlaylist }
        assertEquals(jazz, state.currentQueue)
        assertEquals(jazz[1], state.currentUri)
        rule.onNodeWithText("So What").assertExists()
        assertFalse(state.isPlaying)
        rule.onNodeWithContentDescription("Play").assertExists()

        rule.onNodeWithContentDescription("Previous").performClick()
        // Previous moves to j1, and the store must save the new current track with the same queue.
        waitFor { runBlocking { AppModule.playbackStateDataStore.loadCurrentUri() } == jazz[0] }
        assertEquals(jazz, runBlocking { AppModule.playbackStateDataStore.loadQueue() })
    }

    @Test
    fun theBarsButtonsReachThePlayer() {
        // Waiting for the duration makes sure the seek below has a length to scale.
        waitFor { state.durationMs > 0 }
        rule.onNodeWithContentDescription("Previous").performClick()
        waitFor { state.currentUri == jazz[0] }
        rule.onNodeWithContentDescription("Next").performClick()
        waitFor { state.currentUri == jazz[1] && state.durationMs > 0 }
        // SetProgress 0.5 on a 5 s track seeks to 2,500 ms; the window allows for the clock's 10
        // ms steps.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        waitFor { state.currentPositionMs in 2_400L..2_600L }

        // Playback moves only with the clock: held still, the player stays playing.
        rule.onNodeWithContentDescription("Play").performClick()
        // With stepMs 0 the clock stands still, so the track cannot play out and end playback.
        waitFor(stepMs = 0) { state.isPlaying }
        rule.onNodeWithContentDescription("Pause").performClick()
        waitFor(stepMs = 0) { !state.isPlaying }

        rule.onNodeWithContentDescription("Shuffle").performClick()
        // Shuffle keeps the current track j2 first, so two tracks give [j2, j1].
        waitFor { state.shuffleVersion == 1 }
        assertEquals(listOf(jazz[1], jazz[0]), state.currentQueue)
        assertEquals(jazz[1], state.currentUri)
    }
}
