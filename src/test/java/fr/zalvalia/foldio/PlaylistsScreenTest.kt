/*
 * Robolectric tests of the playlists screen, run against the library that AppTest's helpers write
 * to storage. That library has one playlist per folder under Music/lib. A shadow of
 * MediaMetadataRetriever returns an embedded picture only for the track URIs registered in its
 * map, and the setup gives a 4×4 PNG to j1.wav alone. Each test waits for a playlist name to show,
 * acts on rows by their text or content description, and checks PlaylistsViewModel's state
 * together with the stores in AppModule. A second class starts without the audio permission and
 * walks through its request.
 */
package fr.zalvalia.foldio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import fr.zalvalia.foldio.data.model.ArtworkSource
import fr.zalvalia.foldio.di.AppModule
import fr.zalvalia.foldio.ui.playlists.PlaylistsViewModel
import fr.zalvalia.foldio.util.getArtworkFromCache
import fr.zalvalia.foldio.util.getMetadataFromCache
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** The device's retriever, with the embedded pictures that [pictures] gives per track. */
@Implements(MediaMetadataRetriever::class)
class ShadowRetrieverWithPictures : ShadowMediaMetadataRetriever() {
    /**
     * Held in the companion so the test's setup can fill it before any retriever exists; every
     * retriever instance reads the same entries, keyed by the URI given to setDataSource.
     */
    companion object { val pictures = mutableMapOf<Uri, ByteArray>() }
    /**
     * The last URI given to setDataSource; while it is null the lookup finds no picture.
     */
    private var source: Uri? = null

    @Implementation
    override fun setDataSource(context: Context, uri: Uri) {
        // Recorded before the call is passed on, so the stock shadow still gets the source for its
        // own metadata.
        source = uri
        super.setDataSource(context, uri)
    }

    /**
     * Overrides the stock result: a track with no entry in pictures yields null, so it has no
     * embedded artwork.
     */
    @Implementation
    protected fun getEmbeddedPicture(): ByteArray? = pictures[source]
}

@Config(shadows = [ShadowRetrieverWithPictures::class])
class PlaylistsScreenTest : AppTest(setup = {
    library()
    val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    ShadowRetrieverWithPictures.pictures[trackUri("j1.wav")] = png.toByteArray()
    chooseRoot()
}) {
    // Matches the control with this content description whose parent also holds the playlist's
    // text, so the same action can be aimed at one row; onNode fails if no node or more than one
    // node matches.
    private fun rowAction(action: String, playlist: String) =
        rule.onNode(hasContentDescription(action) and hasParent(hasText(playlist))).performClick()

    @Test
    fun listsOnePlaylistPerFolderUnderTheRootSortedByName() {
        rule.waitForText("Jazz")
        // The sort ignores case: a plain string compare would put "Jazz" and "Rock" before
        // "ambient". x1.wav sits in Music/lib2, outside the root, so it forms no playlist.
        assertEquals(listOf("ambient", "Jazz", "Rock"), playlists.uiState.value.playlists.map { it.name })
        // Compared as sets of pairs, so only each name's count is checked, not the order: Jazz has
        // j1 and j2, and the other two have one track each.
        assertEquals(listOf(2, 1, 1).zip(listOf("Jazz", "ambient", "Rock")).toSet(),
            playlists.uiState.value.playlists.map { it.trackCount to it.name }.toSet())
        // Only Jazz has two tracks, so this label can belong only to its row.
        rule.onNodeWithText("2 tracks").assertExists()
    }

    @Test
    fun warmupCachesEveryTrackAndTheFirstTracksPicture() {
        rule.waitForText("Jazz")
        // Both are polled together because the test needs the finished warm-up and j1's cached
        // picture.
        waitFor { playlists.uiState.value.warmupProgress == null && getArtworkFromCache(trackUri("j1.wav")) != null }
        for (name in listOf("j1.wav", "j2.wav", "r1.wav", "a1.wav")) assertNotNull(getMetadataFromCache(trackUri(name)))
        // Index 1 is Jazz in the order ambient, Jazz, Rock; its first track j1 has a picture in
        // the shadow's map, so the source is Embedded.
        assertEquals(ArtworkSource.Embedded(trackUri("j1.wav")), playlists.uiState.value.playlists[1].artworkSource)
        // r1.wav has no entry in pictures, so nothing is cached for it.
        assertNull(getArtworkFromCache(trackUri("r1.wav")))
    }

    @Test
    fun chosenArtworkIsStoredAndShownAsCustom() {
        rule.waitForText("Jazz")
        // Opens the chooser for Jazz, which lists its tracks as "Artist — Title".
        rowAction("Choose artwork", "Jazz")
        rule.waitForText("Davis — So What")
        rule.onNodeWithText("Davis — So What").performClick()
        waitFor { playlists.uiState.value.playlists.find { it.name == "Jazz" }?.artworkSource is ArtworkSource.Custom }
        // Stored under the folder's path in storage; DeviceRule clears this key before each test.
        assertEquals(trackUri("j2.wav"), runBlocking { AppModule.artworkDataStore.getCustomArtwork("Music/lib/Jazz") })
        assertEquals(ArtworkSource.Custom(trackUri("j2.wav")), playlists.uiState.value.playlists[1].artworkSource)
        // A pick also closes the chooser.
        rule.onNodeWithText("Choose artwork").assertDoesNotExist()

        rowAction("Choose artwork", "Rock")
        // Cancelling closes the list and stores nothing for Rock.
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Sabbath — Paranoid").assertDoesNotExist()
        assertNull(runBlocking { AppModule.artworkDataStore.getCustomArtwork("Music/lib/Rock") })
    }

    @Test
    fun hiddenPlaylistLeavesTheListAndStaysHidden() {
        rule.waitForText("Rock")
        rowAction("Hide playlist", "Rock")
        waitFor { playlists.uiState.value.playlists.none { it.name == "Rock" } }
        rule.onNodeWithText("Rock").assertDoesNotExist()
        // A second view model built straight from the factory, outside the activity's store, must
        // read the hidden folder back from the store.
        val restarted = PlaylistsViewModel.Factory.create(PlaylistsViewModel::class.java)
        waitFor { restarted.uiState.value.playlists.isNotEmpty() }
        assertEquals(listOf("ambient", "Jazz"), restarted.uiState.value.playlists.map { it.name })
    }

    @Test
    fun selectedPlaylistsAreShuffledIntoTheQueue() {
        rule.waitForText("Jazz")
        // A long press starts selection with Jazz; clearing it must remove the shuffle action.
        rule.onNodeWithText("Jazz").performTouchInput { longClick() }
        rule.onNodeWithText("Clear selection").performClick()
        rule.onNodeWithText("Shuffle 1 playlist").assertDoesNotExist()

        rule.onNodeWithText("ambient").performTouchInput { longClick() }
        rule.onNodeWithText("Shuffle 1 playlist").assertExists()
        // While a selection is active, a plain click adds Rock to it instead of opening the
        // playlist.
        rule.onNodeWithText("Rock").performClick()
        // Started before the shuffle so the first playing state is caught.
        val history = playerHistory()
        rule.onNodeWithText("Shuffle 2 playlists").performClick()
        waitFor { history.any { it.first } }
        rule.onNodeWithText("Now playing").assertExists()
        // The queue is shuffled, so only its members are compared: ambient's a1 and Rock's r1. The
        // size check catches a duplicate that the set would hide.
        assertEquals(setOf(trackUri("a1.wav"), trackUri("r1.wav")), player.uiState.value.currentQueue.toSet())
        assertEquals(2, player.uiState.value.currentQueue.size)
    }
}

/**
 * With granted false, DeviceRule skips the grant; the default setup still writes the library and
 * chooses Music/lib.
 */
class PlaylistsPermissionTest : AppTest(granted = false) {
    @Test
    fun missingPermissionIsAskedForThenThePlaylistsLoad() {
        rule.waitForText("Permission to read your music is required")
        rule.onNodeWithText("Grant access").performClick()
        // Robolectric records the activity's last permission request instead of showing a dialog.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO), request.requestedPermissions.toList())
        // The grant is set before the callback is delivered by hand, so any permission check made
        // inside the callback sees it granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        rule.waitForText("Jazz")
    }
}
