/*
 * Robolectric tests of data-layer rules. They cover which folders become playlists and in what
 * order, how track titles and artists are derived, and how the two DataStores keep custom artwork
 * and playback state. Before each test, DeviceRule builds a device from its block: library(), plus
 * two titled tracks, one of which also gets an album artist through the metadata retriever shadow.
 */
package fr.zalvalia.foldio

import android.media.MediaMetadataRetriever
import android.net.Uri
import fr.zalvalia.foldio.data.datastore.ArtworkDataStore
import fr.zalvalia.foldio.data.datastore.PlaybackStateDataStore
import fr.zalvalia.foldio.data.repository.PlaylistRepositoryImpl
import fr.zalvalia.foldio.util.TrackMetadata
import fr.zalvalia.foldio.util.extractTrackMetadataAsync
import fr.zalvalia.foldio.util.getMetadataFromCache
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @get:Rule val device = DeviceRule {
        library()
        addTrack("Music/lib/Jazz/j0.wav", "Giant Steps")
        val r1 = addTrack("Music/lib/Rock/r1.wav", "Paranoid", "Sabbath")
        // The album artist is set on the retriever shadow for r1's path, beside the artist passed
        // to addTrack, so the test can show which one wins.
        ShadowMediaMetadataRetriever.addMetadata(r1.path, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Black Sabbath")
    }

    @Test
    fun repositoryListsTheRootsFoldersOnlyWithTheirTracksInNameOrder() = runBlocking {
        val repository = PlaylistRepositoryImpl(app, ArtworkDataStore(app))
        val playlists = repository.getPlaylists(treeUri("Music/lib"))
        // "ambient" sorts before "Jazz", so the order ignores case.
        assertEquals(listOf("ambient", "Jazz", "Rock"), playlists.map { it.name })
        val jazzTracks = listOf("j0.wav", "j1.wav", "j2.wav").map { trackUri(it) }
        // playlists[1] is Jazz. j1 and j2 come from library(); only j0 is added in this class.
        assertEquals(jazzTracks, playlists[1].trackUris)
        assertEquals(jazzTracks.toSet(), playlists[1].trackDateModified.keys)
        // MediaStore's "<unknown>" artist is no artist; the album artist comes before the artist.
        assertEquals(TrackMetadata("Giant Steps", null), getMetadataFromCache(trackUri("j0.wav")))
        assertEquals(TrackMetadata("Paranoid", "Black Sabbath"), getMetadataFromCache(trackUri("r1.wav")))

        // A tree at the volume's root reads every folder; a URI that is no tree reads nothing.
        assertEquals(listOf("ambient", "Jazz", "lib2", "Rock"), repository.getPlaylists(treeUri("")).map { it.name })
        // A media-store item Uri, which is not a tree Uri, gives an empty list rather than an
        // exception.
        assertEquals(emptyList<Any>(), repository.getPlaylists(Uri.parse("content://media/external/audio/media")))
    }

    @Test
    fun unreadableTrackIsTitledByItsFileName() = runBlocking {
        // %3A and %2F are the percent-encoded ':' and '/' of the document id.
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMusic%2Fbroken.mp3")
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, uri), IllegalArgumentException())
        // The retriever throws for this source, so the title falls back to the file name without
        // its extension and the artist is null.
        assertEquals(TrackMetadata("broken", null), extractTrackMetadataAsync(app, uri))
    }

    @Test
    fun customArtworkIsOnePerPlaylistAndMatchedOnTheWholeId() = runBlocking {
        val store = ArtworkDataStore(app)
        val (a, b, c) = listOf("a", "b", "c").map { Uri.parse("content://media/external/audio/media/$it") }
        // "A" is a prefix of "AB". Saving A again replaces its value; clearing A leaves AB alone;
        // and the parent path "Music/x" has no artwork.
        store.saveCustomArtwork("Music/x/A", a)
        store.saveCustomArtwork("Music/x/AB", b)
        store.saveCustomArtwork("Music/x/A", c)
        assertEquals(c, store.getCustomArtwork("Music/x/A"))
        assertEquals(b, store.getCustomArtwork("Music/x/AB"))
        store.clearCustomArtwork("Music/x/A")
        assertNull(store.getCustomArtwork("Music/x/A"))
        assertEquals(b, store.getCustomArtwork("Music/x/AB"))
        assertNull(store.getCustomArtwork("Music/x"))
    }

    @Test
    fun playbackStateKeepsTheQueueOrderAndForgetsANullCurrentTrack() = runBlocking {
        val store = PlaybackStateDataStore(app)
        val queue = listOf("3", "1", "2").map { Uri.parse("content://media/external/audio/media/$it") }
        // The queue is saved out of numeric order, to show that it comes back as given rather than
        // sorted.
        store.save(queue, queue[1])
        assertEquals(queue, store.loadQueue())
        assertEquals(queue[1], store.loadCurrentUri())
        // Saving a null current track removes the stored one instead of keeping queue[1].
        store.save(emptyList(), null)
        assertEquals(emptyList<Uri>(), store.loadQueue())
        assertNull(store.loadCurrentUri())
    }
}
