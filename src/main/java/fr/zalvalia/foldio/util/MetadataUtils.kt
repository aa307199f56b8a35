package fr.zalvalia.foldio.util

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.LruCache
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds up to 500 entries, keyed by the raw URI string; only the disk file name is hashed.
 */
private val metadataCache = LruCache<String, TrackMetadata>(500)

private fun diskCacheKey(uri: Uri): String =
    MessageDigest.getInstance("SHA-256")
        .digest(uri.toString().toByteArray())
        .joinToString("") { "%02x".format(it) }

private fun metadataCacheFile(context: Context, key: String): File =
    File(File(context.cacheDir, "metadata").also { it.mkdirs() }, "$key.txt")

private fun writeToDisk(file: File, metadata: TrackMetadata, dateModified: Long = 0L) {
    // Three lines: title, artist (empty when null), dateModified. Both null and blank artists read
    // back as null.
    file.writeText("${metadata.title}\n${metadata.artist ?: ""}\n$dateModified")
}

// Returns the cached metadata together with the dateModified it was stored with
private fun readFromDisk(file: File): Pair<TrackMetadata, Long> {
    val lines = file.readLines()
    // Missing lines fall back: a blank title becomes "Unknown" and an unparsable timestamp becomes
    // 0.
    val title = lines.getOrElse(0) { "Unknown" }.ifBlank { "Unknown" }
    val artist = lines.getOrElse(1) { "" }.ifBlank { null }
    val timestamp = lines.getOrElse(2) { "0" }.toLongOrNull() ?: 0L
    return TrackMetadata(title, artist) to timestamp
}

/**
 * Returns cached [TrackMetadata] for [uri], or null if it has not been
 * parsed yet. Safe to call from any thread (LruCache.get is thread-safe).
 */
fun getMetadataFromCache(uri: Uri): TrackMetadata? = metadataCache[uri.toString()]

/**
 * Seeds the in-memory and on-disk caches from metadata that is already known,
 * skipping the MediaMetadataRetriever call. No-op if already cached.
 */
fun primeMetadataCache(
    context: Context,
    trackUri: Uri,
    title: String,
    artist: String?,
    dateModified: Long = 0L
) {
    val uriKey = trackUri.toString()
    // A memory hit returns before the disk check, so a changed dateModified is not written to disk
    // while the entry stays in memory.
    if (metadataCache[uriKey] != null) return
    val metadata = TrackMetadata(title, artist)
    metadataCache.put(uriKey, metadata)
    val diskKey = diskCacheKey(trackUri)
    val file = metadataCacheFile(context, diskKey)
    // A dateModified of 0 never overwrites an existing file.
    when {
        // No cache file at all — write it now
        !file.exists() -> writeToDisk(file, metadata, dateModified)
        // Cache file exists but dateModified has changed (track was updated) — refresh it
        dateModified != 0L && readFromDisk(file).second != dateModified ->
            writeToDisk(file, metadata, dateModified)
    }
}

/**
 * Returns [TrackMetadata] for [trackUri], checking caches first:
 *  1. In-memory LRU (instant)
 *  2. On-disk cache at cacheDir/metadata/ (avoids re-parsing on restart)
 *  3. MediaMetadataRetriever (first encounter only — writes the disk cache)
 */
suspend fun extractTrackMetadataAsync(context: Context, trackUri: Uri): TrackMetadata {
    val uriKey = trackUri.toString()
    metadataCache[uriKey]?.let { return it }

    val metadata = withContext(Dispatchers.IO) {
        val diskKey = diskCacheKey(trackUri)
        val file = metadataCacheFile(context, diskKey)
        // The stored timestamp is not compared here; any existing file wins over parsing the
        // track.
        if (file.exists()) {
            readFromDisk(file).first
        } else {
            // First ever encounter — parse full tags and cache to disk
            val retriever = MediaMetadataRetriever()
            // The result of either branch is written to disk with timestamp 0, so a later prime
            // with a real date rewrites it.
            try {
                retriever.setDataSource(context, trackUri)
                val rawTitle = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_TITLE)
                // The album artist takes precedence over the track artist.
                val artist = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)
                    ?: retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_ARTIST)
                // "primary:Music/song.mp3" gives "song"; only ".mp3" is stripped, other extensions
                // stay in the name.
                val fileName = trackUri.lastPathSegment
                    ?.substringAfterLast('/')?.substringAfterLast(':')
                    ?.removeSuffix(".mp3") ?: "Unknown"
                TrackMetadata(title = rawTitle ?: fileName, artist = artist)
            } catch (e: Exception) {
                TrackMetadata(
                    title = trackUri.lastPathSegment
                        ?.substringAfterLast('/')?.substringAfterLast(':')
                        ?.removeSuffix(".mp3") ?: "Unknown",
                    artist = null
                )
            } finally {
                retriever.release()
            }.also { metadata ->
                writeToDisk(file, metadata)
            }
        }
    }
    metadataCache.put(uriKey, metadata)
    return metadata
}
