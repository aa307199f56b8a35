/*
 * Tests of the search screen. Each test starts with the library chosen and a saved Jazz queue at
 * j1, so play-next and play-now have a queue to insert into. searchFor waits for the playlists and
 * the player's connection, opens search, types the query, then waits until the view model holds
 * that query and has finished searching. Results are read from SearchViewModel's groups and acted
 * on through rows shown as "Artist — Title".
 */
package fr.zalvalia.foldio

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import fr.zalvalia.foldio.ui.search.SearchViewModel
import org.junit.Assert.assertEquals
import org.junit.Test

/** Search while the queue that an earlier run saved (Jazz, at its first track) is loaded. */
class SearchScreenTest : AppTest(setup = { savedJazzQueue(current = 0) }) {
    // Taken from the activity's store on each access, so it is the instance the screen uses.
    private val search get() = ViewModelProvider(rule.activity, SearchViewModel.Factory)[SearchViewModel::class.java]
    private val state get() = player.uiState.value

    private fun searchFor(query: String) {
        rule.waitForText("Jazz")
        waitFor { state.hasPlaylist && device.playerConnected }
        rule.onNodeWithContentDescription("Search").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(query)
        // Waiting on the query alone could read the results of an earlier, shorter query.
        waitFor { search.uiState.value.query == query && !search.uiState.value.isSearching }
    }

    @Test
    fun queryMatchesTitleOrArtistInAnyCaseGroupedByPlaylistName() {
        // "ar" occurs only in Marconi (ambient) and Paranoid (Rock); groups come in playlist
        // order, so ambient is first.
        searchFor("AR")
        assertEquals(
            listOf("ambient" to listOf("Marconi — Weightless"), "Rock" to listOf("Sabbath — Paranoid")),
            search.uiState.value.groups.map { group -> group.playlistName to group.tracks.map { it.metadata.displayName } },
        )
        rule.onNodeWithText("ambient").assertExists()
        rule.onNodeWithText("Sabbath — Paranoid").assertExists()

        rule.onNode(hasSetTextAction()).performTextReplacement("nothing like it")
        waitFor { search.uiState.value.query == "nothing like it" && !search.uiState.value.isSearching }
        rule.onNodeWithText("No results").assertExists()

        rule.onNodeWithContentDescription("Clear search").performClick()
        // Clearing empties the groups and shows no "No results" message.
        waitFor { search.uiState.value.query == "" }
        assertEquals(emptyList<Any>(), search.uiState.value.groups)
        rule.onNodeWithText("No results").assertDoesNotExist()
    }

    @Test
    fun tapPlaysAllResultsFromTheTappedRow() {
        searchFor("ar")
        val history = playerHistory()
        rule.onNodeWithText("Sabbath — Paranoid").performClick()
        waitFor { history.any { it.first } }
        // A tap queues every result in the order shown, a1 then r1, and starts at the tapped row's
        // track.
        assertEquals(listOf(trackUri("a1.wav"), trackUri("r1.wav")), state.currentQueue)
        assertEquals(trackUri("r1.wav"), history.first { it.first }.second)
    }

    @Test
    fun longPressOpensThePlaylistAtThatTrack() {
        searchFor("so what")
        val history = playerHistory()
        rule.onNodeWithText("Davis — So What").performTouchInput { longClick() }
        waitFor { history.any { it.first } }
        // A long press replaces the queue with all of Jazz and starts at the pressed track, j2.
        assertEquals(jazz, state.currentQueue)
        assertEquals(jazz[1], history.first { it.first }.second)
        rule.onNodeWithText("Coltrane — Blue Train").assertExists()
    }

    @Test
    fun playNextAndPlayNowPutTheTrackAfterTheCurrentOne() {
        searchFor("a")
        // "a" matches four rows in the order Marconi, Coltrane, Davis, Sabbath, so index 3 is
        // Sabbath.
        rule.onAllNodesWithText("Play next")[3].performClick() // Sabbath — Paranoid
        waitFor { state.currentQueue.size == 3 }
        // r1 goes right after the current j1, ahead of j2.
        assertEquals(listOf(jazz[0], trackUri("r1.wav"), jazz[1]), state.currentQueue)
        rule.onNodeWithText("Now playing").assertExists()

        rule.onNodeWithContentDescription("Back").performClick()
        // Back returns to the results; Play now inserts a1 after j1 and makes it current.
        rule.onAllNodesWithText("Play now")[0].performClick() // Marconi — Weightless
        waitFor { state.currentQueue.size == 4 && state.currentUri == trackUri("a1.wav") }
        assertEquals(listOf(jazz[0], trackUri("a1.wav"), trackUri("r1.wav"), jazz[1]), state.currentQueue)
    }
}
