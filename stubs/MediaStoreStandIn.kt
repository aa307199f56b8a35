// Stand-in for the device's MediaStore (the `media` content provider), which Robolectric lacks.
// Not part of the app: the tests and the start register it. It indexes the audio files found under
// the device's external storage folder, as the device's media scanner would (tags through
// MediaMetadataRetriever), answers queries on content://media/external/audio/media through an
// in-memory SQLite table, and opens content://media/external/audio/media/<id> for playback.
package fr.zalvalia.foldio.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.CursorWrapper
import android.database.sqlite.SQLiteDatabase
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Audio.Media
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStandIn : ContentProvider() {

    private val audioExtensions = setOf("wav", "mp3", "m4a", "flac", "ogg")

    companion object {
        // Ids are never reused in the process, as MediaStore's row ids are never reused.
        private val ids = mutableMapOf<String, Long>()
    }

    override fun onCreate() = true

    private fun audioFiles(): List<File> =
        Environment.getExternalStorageDirectory().walkTopDown()
            .filter { it.isFile && it.extension.lowercase() in audioExtensions }
            .sortedBy { it.path }
            .toList()

    private fun idOf(file: File): Long = synchronized(ids) { ids.getOrPut(file.path) { ids.size + 1L } }

    /** Scans the storage folder into a fresh table with MediaStore's audio columns. */
    private fun scan(): SQLiteDatabase {
        val db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (${Media._ID} INTEGER PRIMARY KEY, ${Media.DISPLAY_NAME} TEXT, " +
                "${Media.TITLE} TEXT, ${Media.ARTIST} TEXT, ${Media.ALBUM_ARTIST} TEXT, " +
                "${Media.BUCKET_ID} INTEGER, ${Media.BUCKET_DISPLAY_NAME} TEXT, " +
                "${Media.RELATIVE_PATH} TEXT, ${Media.TRACK} INTEGER, ${Media.DATE_MODIFIED} INTEGER, " +
                "${Media.DATA} TEXT)"
        )
        val root = Environment.getExternalStorageDirectory()
        for (file in audioFiles()) {
            val folder = file.parentFile!!
            val relativePath = folder.relativeTo(root).path.let { if (it.isEmpty()) "" else "$it/" }
            val retriever = MediaMetadataRetriever()
            val tags = try {
                retriever.setDataSource(file.path)
                listOf(
                    MediaMetadataRetriever.METADATA_KEY_TITLE,
                    MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST,
                ).map { retriever.extractMetadata(it) }
            } catch (e: RuntimeException) {
                listOf(null, null, null)
            } finally {
                retriever.release()
            }
            db.insert("audio", null, ContentValues().apply {
                put(Media._ID, idOf(file))
                put(Media.DISPLAY_NAME, file.name)
                // With no title tag, MediaStore titles a track by its file name without extension.
                put(Media.TITLE, tags[0] ?: file.nameWithoutExtension)
                put(Media.ARTIST, tags[1] ?: "<unknown>")
                put(Media.ALBUM_ARTIST, tags[2])
                put(Media.BUCKET_ID, relativePath.lowercase().hashCode().toLong())
                put(Media.BUCKET_DISPLAY_NAME, folder.name)
                put(Media.RELATIVE_PATH, relativePath)
                put(Media.DATE_MODIFIED, file.lastModified() / 1000)
                put(Media.DATA, file.path)
            })
        }
        return db
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        val db = scan()
        // content://media/external/audio/media/<id> narrows the query to that one row.
        val id = uri.lastPathSegment?.toLongOrNull()
        val where = listOfNotNull(selection, id?.let { "${Media._ID} = ?" }).joinToString(" AND ").ifEmpty { null }
        val args = (selectionArgs.orEmpty().toList() + listOfNotNull(id?.toString())).toTypedArray()
        val cursor = db.query("audio", projection, where, args.ifEmpty { null }, null, null, sortOrder)
        // Each query has its own table, closed with its cursor.
        return object : CursorWrapper(cursor) {
            override fun close() {
                super.close()
                db.close()
            }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = uri.lastPathSegment?.toLongOrNull()
        val file = audioFiles().find { idOf(it) == id } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
