package fr.zalvalia.foldio

import android.Manifest
import android.app.Application
import android.content.ContentUris
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.LruCache
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import fr.zalvalia.foldio.di.AppModule
import fr.zalvalia.foldio.stubs.DeviceHost
import fr.zalvalia.foldio.ui.player.PlaybackService
import fr.zalvalia.foldio.ui.player.PlayerViewModel
import fr.zalvalia.foldio.ui.playlists.PlaylistsViewModel
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * The device before the app starts: the host's part (DeviceHost), the audio permission unless
 * [granted] is false, state that an earlier test left in the process's stores cleared, then [setup].
 */
class DeviceRule(private val granted: Boolean = true, private val setup: () -> Unit = {}) : ExternalResource() {
    private var service: ServiceController<PlaybackService>? = null

    override fun before() {
        service = DeviceHost.install()
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        AppModule.cachedPlaylists = null
        runBlocking {
            AppModule.settingsDataStore.clearRootFolderUri()
            AppModule.hiddenPlaylistsDataStore.showAllPlaylists()
            AppModule.playbackStateDataStore.clear()
            listOf("Jazz", "Rock", "ambient").forEach { AppModule.artworkDataStore.clearCustomArtwork("Music/lib/$it") }
        }
        setup()
    }

    // The session's id is unique in the process: the next test's service needs this one gone.
    override fun after() {
        service?.destroy()
    }

    /** True once a MediaController (the app's PlayerViewModel) is connected to the session. */
    val playerConnected get() = service?.get()?.sessions?.any { it.connectedControllers.isNotEmpty() } == true

}

/** Four tracks in three folders under Music/lib (listed ambient, Jazz, Rock), one track outside. */
fun library() {
    addTrack("Music/lib/Jazz/j1.wav", "Blue Train", "Coltrane")
    addTrack("Music/lib/Jazz/j2.wav", "So What", "Davis")
    addTrack("Music/lib/Rock/r1.wav", "Paranoid", "Sabbath")
    addTrack("Music/lib/ambient/a1.wav", "Weightless", "Marconi")
    addTrack("Music/lib2/x1.wav", "Outside", "Nobody")
}

/** The app as Android starts it, on a tall screen, after the device's part ([DeviceRule]). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
abstract class AppTest(granted: Boolean = true, setup: () -> Unit = { library(); chooseRoot() }) {
    @get:Rule(order = 0) val device = DeviceRule(granted, setup)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    val playlists get() = ViewModelProvider(rule.activity, PlaylistsViewModel.Factory)[PlaylistsViewModel::class.java]
    val player get() = ViewModelProvider(rule.activity)[PlayerViewModel::class.java]

    /**
     * Runs the main looper's work until [condition] holds, moving the clock on by [stepMs] each
     * time: the app's IO and ExoPlayer's playback run on real threads, and playback moves only
     * with the clock (0 holds it still).
     */
    fun waitFor(stepMs: Long = 10, condition: () -> Boolean) = rule.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        rule.waitForIdle()
        condition()
    }

    /**
     * Every (isPlaying, currentUri) that the player's state takes from now on: under Robolectric
     * a track plays out within a few steps of the clock.
     */
    fun playerHistory(): List<Pair<Boolean, Uri?>> = CopyOnWriteArrayList<Pair<Boolean, Uri?>>().also { history ->
        player.viewModelScope.launch(Dispatchers.Unconfined) {
            player.uiState.collect { history += it.isPlaying to it.currentUri }
        }
    }

    /** Opens the playlist [name] once the player is connected; returns the player's history. */
    fun openPlaylist(name: String): List<Pair<Boolean, Uri?>> {
        rule.waitForText(name)
        waitFor { device.playerConnected }
        val history = playerHistory()
        rule.onNodeWithText(name).performClick()
        waitFor { history.any { it.first } }
        return history
    }
}

/** The folder picker's answer for a folder of the device's storage, e.g. "Music/lib". */
fun treeUri(relDir: String): Uri =
    DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:$relDir")

fun chooseRoot(relDir: String = "Music/lib") = runBlocking { AppModule.settingsDataStore.saveRootFolderUri(treeUri(relDir)) }

/** Writes a short mono 8 kHz WAV into the device's storage, with the tags the media scanner reads. */
fun addTrack(relPath: String, title: String? = null, artist: String? = null, seconds: Double = 5.0): File {
    val file = File(Environment.getExternalStorageDirectory(), relPath).apply { parentFile!!.mkdirs() }
    val samples = (seconds * 8000).toInt()
    RandomAccessFile(file, "rw").use { f ->
        fun le32(v: Int) = f.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        fun le16(v: Int) = f.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        f.setLength(0)
        f.writeBytes("RIFF"); le32(36 + samples * 2); f.writeBytes("WAVE")
        f.writeBytes("fmt "); le32(16); le16(1); le16(1); le32(8000); le32(16000); le16(2); le16(16)
        f.writeBytes("data"); le32(samples * 2)
        f.write(ByteArray(samples * 2) { (if (it % 40 < 20) 40 else -40).toByte() })
    }
    title?.let { ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_TITLE, it) }
    artist?.let { ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_ARTIST, it) }
    return file
}

/** The device's MediaStore URI of the track file [name]. */
fun trackUri(name: String): Uri = app.contentResolver.query(
    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media._ID),
    "${MediaStore.Audio.Media.DISPLAY_NAME} = ?", arrayOf(name), null,
)!!.use { it.moveToFirst(); ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, it.getLong(0)) }

val jazz get() = listOf(trackUri("j1.wav"), trackUri("j2.wav"))

/** The library, chosen, with the queue that an earlier run saved: Jazz's tracks, [current] playing. */
fun savedJazzQueue(current: Int) {
    library()
    chooseRoot()
    // That run's load wrote the tracks' metadata to the disk cache; this run's memory starts empty.
    runBlocking { AppModule.playlistRepository.getPlaylists(treeUri("Music/lib")) }
    (Class.forName("fr.zalvalia.foldio.util.MetadataUtilsKt").getDeclaredField("metadataCache")
        .apply { isAccessible = true }.get(null) as LruCache<*, *>).evictAll()
    runBlocking { AppModule.playbackStateDataStore.save(jazz, jazz[current]) }
}

/** Steps the clocks until [text] shows; the app's IO runs on real threads. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
