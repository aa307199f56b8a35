/*
 * Tests of the settings screen and of how the chosen music folder drives the playlists screen.
 * Setup writes the library but chooses no folder, so the app starts on the prompt for one. Tests
 * that need playlists call chooseRoot themselves. The folder picker is answered through
 * Robolectric's record of the started activity, and the effects of a rebuild or of showing all
 * playlists are checked on disk and in AppModule's stores.
 */
package fr.zalvalia.foldio

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import fr.zalvalia.foldio.di.AppModule
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsScreenTest : AppTest(setup = { library() }) {

    private fun openSettings() = rule.onNodeWithContentDescription("Settings").performClick()

    @Test
    fun startShowsThePlaylistsScreenAskingForAFolder() {
        rule.waitForText("No music folder selected")
        rule.onNodeWithText("Playlists").assertExists()
        rule.onNodeWithText("Go to settings").performClick()
        rule.onNodeWithText("No folder selected").assertExists()
    }

    @Test
    fun aFolderWithoutAudioHasNoPlaylists() {
        // Nothing was written under Music/lib/none, so the chosen folder has no tracks.
        chooseRoot("Music/lib/none")
        rule.waitForText("No playlists found")
    }

    @Test
    fun pickedFolderIsStoredShownAndLoadsThePlaylists() {
        openSettings()
        rule.onNodeWithText("Select music folder").performClick()
        // No picker opens under Robolectric; the recorded intent is answered with a tree URI, as
        // the picker would answer.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(treeUri("Music/lib")))
        // The screen shows the stored folder's URI as text.
        rule.waitForText(treeUri("Music/lib").toString())
        rule.onNodeWithText("Change music folder").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Jazz")
        rule.onNodeWithText("2 tracks").assertExists()
    }

    @Test
    fun clearedFolderIsForgottenAndThePlaylistsAskForOne() {
        chooseRoot()
        rule.waitForText("Jazz")
        openSettings()
        rule.onNodeWithText("Clear music folder").performClick()
        rule.waitForText("No folder selected")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("No music folder selected")
        rule.onNodeWithText("Jazz").assertDoesNotExist()
    }

    @Test
    fun rebuildRemovesBothCacheFoldersThenReloadsThePlaylists() {
        chooseRoot()
        rule.waitForText("Jazz")
        // Files placed in artwork/ and metadata/ under cacheDir must be deleted by the rebuild,
        // while other, outside those folders, must survive.
        val stale = listOf("artwork", "metadata").map { File(app.cacheDir, "$it/stale").apply { parentFile!!.mkdirs(); writeText("x") } }
        val other = File(app.cacheDir, "other").apply { writeText("x") }
        // Added after the first load, so Blues appears only if the rebuild scans the folders
        // again.
        addTrack("Music/lib/Blues/b1.wav", "Crossroads", "Johnson")
        openSettings()
        rule.onNodeWithText("Rebuild cache").performClick()
        waitFor { stale.none { it.exists() } && playlists.uiState.value.playlists.any { it.name == "Blues" } }
        assertTrue(other.exists())
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Blues")
    }

    @Test
    fun showAllIsOfferedOnlyWhileSomePlaylistIsHidden() {
        chooseRoot()
        // Hidden before the screen loads, so Rock never shows and the settings screen offers Show
        // all.
        runBlocking { AppModule.hiddenPlaylistsDataStore.hidePlaylist("Music/lib/Rock") }
        rule.waitForText("Jazz")
        rule.onNodeWithText("Rock").assertDoesNotExist()
        openSettings()
        rule.waitForText("Show all playlists")
        rule.onNodeWithText("Show all playlists").performClick()
        // The store is polled until the click has emptied the hidden list.
        waitFor { runBlocking { AppModule.hiddenPlaylistsDataStore.hiddenIds.first().isEmpty() } }
        rule.onNodeWithText("Show all playlists").assertDoesNotExist()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Rock")
    }
}
