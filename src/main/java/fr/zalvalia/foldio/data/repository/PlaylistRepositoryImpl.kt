/*
 * Builds folder playlists under a storage-access tree root by running one MediaStore audio query
 * limited to that tree's relative path, grouping the rows by bucket ID and turning each group into
 * a Playlist. All work runs on the IO dispatcher inside getPlaylists. For each track it primes a
 * shared metadata cache with the title, artist and modification time it has already read. For each
 * folder it asks the artwork store for a custom image keyed by folder path, then falls back to the
 * first track's embedded art, and it returns the playlists sorted by lowercase name.
 */
package fr.zalvalia.foldio.data.repository

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import fr.zalvalia.foldio.data.datastore.ArtworkDataStore
import fr.zalvalia.foldio.data.model.ArtworkSource
import fr.zalvalia.foldio.data.model.Playlist
import fr.zalvalia.foldio.util.primeMetadataCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlaylistRepositoryImpl(
    private val context: Context,
    private val artworkDataStore: ArtworkDataStore,
) : PlaylistRepository {

    override suspend fun getPlaylists(rootUri: Uri): List<Playlist> = withContext(Dispatchers.IO) {
        // A URI that is not a tree URI makes getTreeDocumentId throw; the error is logged and an
        // empty list is returned instead of propagating.
        val rootDocId = try {
            DocumentsContract.getTreeDocumentId(rootUri)
        } catch (e: Exception) {
            Log.e("Foldio", "getPlaylists: bad URI", e)
            return@withContext emptyList()
        }

        // Convert SAF document ID (e.g. "primary:Music/folio") to a MediaStore RELATIVE_PATH prefix
        val relDir = rootDocId.substringAfter(':', "")
        // Example: "primary:Music/folio" gives relDir "Music/folio" and prefix "Music/folio/"; an
        // ID with no colon, or nothing after it, gives an empty prefix and an unfiltered query.
        val pathPrefix = if (relDir.isEmpty()) "" else "$relDir/"

        // One MediaStore query for the whole library, sorted by RELATIVE_PATH and DISPLAY_NAME.
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM_ARTIST,
            MediaStore.Audio.Media.BUCKET_ID,
            MediaStore.Audio.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Audio.Media.RELATIVE_PATH,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.DATE_MODIFIED,
        )
        // A prefix followed by % matches the root folder and every nested folder, since their
        // RELATIVE_PATH values all start with it.
        val selection = if (pathPrefix.isEmpty()) null
                        else "${MediaStore.Audio.Media.RELATIVE_PATH} LIKE ?"
        val selectionArgs = if (pathPrefix.isEmpty()) null
                            else arrayOf("$pathPrefix%")
        // Rows arrive grouped by folder and ordered by file name, so each bucket's list keeps that
        // file-name order.
        val sortOrder = "${MediaStore.Audio.Media.RELATIVE_PATH}, ${MediaStore.Audio.Media.DISPLAY_NAME}"

        data class TrackRow(
            val id: Long,
            val displayName: String,
            val title: String?,
            val artist: String?,
            val bucketId: Long,
            val bucketName: String,
            val trackRelPath: String,
            val dateModified: Long,
        )

        // Keyed by BUCKET_ID; a list is created only when a row is about to be added, so no list
        // is ever empty.
        val byBucket = mutableMapOf<Long, MutableList<TrackRow>>()
        context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection, selection, selectionArgs, sortOrder,
        )?.use { cursor ->
            val idCol        = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val displayCol   = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
            val titleCol     = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistCol    = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val albumArtCol  = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ARTIST)
            val bucketIdCol  = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.BUCKET_ID)
            val bucketNameCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.BUCKET_DISPLAY_NAME)
            val relPathCol   = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.RELATIVE_PATH)
            val dateModCol   = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)
            while (cursor.moveToNext()) {
                // Rows with no RELATIVE_PATH are dropped and belong to no playlist.
                val relPath = cursor.getString(relPathCol) ?: continue
                val bucketId = cursor.getLong(bucketIdCol)
                // Prefer ALBUM_ARTIST, fall back to ARTIST
                val albumArtist = cursor.getString(albumArtCol)
                    ?.takeIf { it.isNotBlank() && it != "<unknown>" }
                    ?: cursor.getString(artistCol)
                        ?.takeIf { it.isNotBlank() && it != "<unknown>" }
                // Blank or "<unknown>" values count as missing at both levels, so artist stays
                // null when neither column is usable.
                byBucket.getOrPut(bucketId) { mutableListOf() } += TrackRow(
                    id          = cursor.getLong(idCol),
                    displayName = cursor.getString(displayCol) ?: "",
                    title       = cursor.getString(titleCol)?.takeIf { it.isNotBlank() },
                    artist      = albumArtist,
                    bucketId    = bucketId,
                    bucketName  = cursor.getString(bucketNameCol) ?: "",
                    trackRelPath = relPath,
                    dateModified = cursor.getLong(dateModCol),
                )
            }
        }

        Log.d("Foldio", "getPlaylists: found ${byBucket.size} buckets")

        byBucket.values.map { tracks ->
            val folderName = tracks.first().bucketName
            // Example: "Music/folio/Rock/" becomes "Music/folio/Rock", which serves as playlist
            // ID, artwork key and folder URI payload.
            val folderPath = tracks.first().trackRelPath.trimEnd('/')
            val trackUris = tracks.map {
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, it.id)
            }

            // Prime the metadata cache with the values already read from MediaStore.
            val dateModifiedMap = tracks.associate { row ->
                val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.id)
                // Strips only these four extensions, in this order; "song.flac" becomes "song",
                // while "song.wav" stays unchanged.
                val fallback = row.displayName
                    .removeSuffix(".mp3").removeSuffix(".m4a")
                    .removeSuffix(".flac").removeSuffix(".ogg")
                // Runs inside associate as a side effect, so every call re-primes the cache for
                // every track it returns.
                primeMetadataCache(context, uri, row.title ?: fallback, row.artist, row.dateModified)
                uri to row.dateModified
            }

            // The custom artwork lookup uses the trimmed folder path, so stored entries must use
            // the same form.
            val customArtwork = artworkDataStore.getCustomArtwork(folderPath)
            val artworkSource = when {
                customArtwork != null -> ArtworkSource.Custom(customArtwork)
                // Without custom art, the first track in file-name order supplies the embedded
                // artwork.
                trackUris.isNotEmpty() -> ArtworkSource.Embedded(trackUris.first())
                else -> ArtworkSource.None
            }

            // folderUri uses a "mediastore:" scheme holding the encoded relative path rather than
            // a document URI.
            Playlist(
                id = folderPath,
                name = folderName,
                folderUri = Uri.parse("mediastore:${Uri.encode(folderPath)}"),
                trackCount = tracks.size,
                artworkSource = artworkSource,
                trackUris = trackUris,
                trackDateModified = dateModifiedMap,
            )
        }.sortedBy { it.name.lowercase() }
    }
}
