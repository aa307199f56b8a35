package fr.zalvalia.foldio.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.LruCache
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The budget is in kilobytes: a 256 MB max heap gives 262144 / 8 = 32768 KB of bitmaps.
 */
private val memoryCache: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(
    ((Runtime.getRuntime().maxMemory() / 1024) / 8).toInt()
) {
    // Size is measured in kilobytes so the cache stays within ~12.5% of available heap
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
}

private fun diskCacheFile(context: Context, key: String): File =
    File(File(context.cacheDir, "artwork").also { it.mkdirs() }, "$key.png")

private fun artworkTimestampFile(context: Context, key: String): File =
    File(File(context.cacheDir, "artwork").also { it.mkdirs() }, "$key.ts")

/**
 * Hashing turns any URI into a fixed 64-char hex name, so '/' and ':' never reach the file name;
 * memory and disk share this key.
 */
private fun cacheKey(uri: Uri): String =
    MessageDigest.getInstance("SHA-256")
        .digest(uri.toString().toByteArray())
        .joinToString("") { "%02x".format(it) }

/**
 * Returns a previously extracted artwork bitmap from the in-memory LRU cache,
 * or null if it has not been extracted yet.  Safe to call from the main thread
 * (never touches disk or MediaMetadataRetriever).
 */
fun getArtworkFromCache(uri: Uri): Bitmap? = memoryCache[cacheKey(uri)]

suspend fun extractEmbeddedArtworkAsync(
    context: Context,
    trackUri: Uri,
    dateModified: Long = 0L
): Bitmap? {
    val key = cacheKey(trackUri)

    // Fast path: already in memory
    memoryCache[key]?.let { return it }

    return withContext(Dispatchers.IO) {
        val diskFile = diskCacheFile(context, key)

        // Disk cache hit — only valid if the file hasn't been modified since it was cached
        if (diskFile.exists()) {
            val ts = artworkTimestampFile(context, key)
            // A dateModified of 0 skips the check, so any existing PNG is used; otherwise a
            // missing or different .ts marks it stale.
            val staleTimestamp = dateModified != 0L &&
                    (!ts.exists() || ts.readText().toLongOrNull() != dateModified)
            // An unreadable PNG (a cut-off write) falls through and is extracted again.
            if (!staleTimestamp) {
                BitmapFactory.decodeFile(diskFile.path)?.let {
                    memoryCache.put(key, it)
                    return@withContext it
                }
            }
        }

        // Extract from file
        extractFromTrack(context, trackUri)
            ?.also { bitmap ->
                memoryCache.put(key, bitmap)
                diskFile.outputStream().use { out ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
                // With no known date no .ts is written, so a later call that passes a date treats
                // this PNG as stale and extracts again.
                if (dateModified != 0L) {
                    artworkTimestampFile(context, key).writeText(dateModified.toString())
                }
            }
    }
}

// Decodes the embedded picture of the track, or null if there is none or it can't be read
private fun extractFromTrack(context: Context, trackUri: Uri): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, trackUri)
        // No embedded picture yields null and nothing is cached, so the next call opens the track
        // again.
        val bytes = retriever.embeddedPicture ?: return null
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: Exception) {
        null
    } finally {
        // Runs on success, null return and exception alike, so the retriever is always released.
        retriever.release()
    }
}
