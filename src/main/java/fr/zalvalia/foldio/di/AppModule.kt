/*
 * Holds app-wide singletons built from one stored application context. init must run before any
 * lazy property is first read, or context throws. Each data store and the repository is created
 * once, on first access; the repository gets the same artwork store instance. A volatile nullable
 * field holds a shared in-memory playlist list.
 */
package fr.zalvalia.foldio.di

import android.content.Context
import fr.zalvalia.foldio.data.datastore.ArtworkDataStore
import fr.zalvalia.foldio.data.datastore.HiddenPlaylistsDataStore
import fr.zalvalia.foldio.data.datastore.PlaybackStateDataStore
import fr.zalvalia.foldio.data.datastore.SettingsDataStore
import fr.zalvalia.foldio.data.model.Playlist
import fr.zalvalia.foldio.data.repository.PlaylistRepository
import fr.zalvalia.foldio.data.repository.PlaylistRepositoryImpl

/**
 * Manual dependency injection container.
 * Provides singleton instances of data sources and repositories.
 */
object AppModule {
    /**
     * Null until init runs.
     */
    private var appContext: Context? = null

    fun init(context: Context) {
        // Keeps the application context rather than the given one, which may be short-lived.
        appContext = context.applicationContext
    }

    /**
     * Throws IllegalStateException with this message if init has not run.
     */
    val context: Context
        get() = checkNotNull(appContext) { "AppModule not initialized" }

    // Data stores
    val settingsDataStore: SettingsDataStore by lazy {
        SettingsDataStore(context)
    }

    val artworkDataStore: ArtworkDataStore by lazy {
        ArtworkDataStore(context)
    }

    val hiddenPlaylistsDataStore: HiddenPlaylistsDataStore by lazy {
        HiddenPlaylistsDataStore(context)
    }

    val playbackStateDataStore: PlaybackStateDataStore by lazy {
        PlaybackStateDataStore(context)
    }

    // Repository
    val playlistRepository: PlaylistRepository by lazy {
        // Reading this also creates artworkDataStore if it does not exist yet.
        PlaylistRepositoryImpl(context, artworkDataStore)
    }

    // In-memory cache for playlists
    @Volatile
    var cachedPlaylists: List<Playlist>? = null
}
