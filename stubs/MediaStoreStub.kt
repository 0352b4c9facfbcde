/*
 * Stand-in for the phone's media store, which Robolectric lacks, for tests and the start example.
 * Registered for the authority "media", it serves the photos and videos of one folder on
 * MediaStore's image and video URIs, as MediaIndex.scan queries them. Opening an item's URI gives
 * the file's bytes; deleting it removes the file.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStub : ContentProvider() {
    companion object {
        lateinit var dir: File
        private val ids = HashMap<String, Long>()
        private val images = setOf("jpg", "jpeg", "png", "gif", "heic", "webp")
        private val videos = setOf("mp4", "mov", "3gp", "mkv", "webm")
        private val columns = arrayOf("_id", "_display_name", "_size", "date_modified", "datetaken")
    }

    /** The folder's files of the URI's kind, each with an id that stays while its path does. */
    private fun files(uri: Uri): List<Pair<Long, File>> {
        val kind = if ("video" in uri.pathSegments) videos else images
        return (dir.listFiles() ?: emptyArray())
            .filter { it.isFile && it.extension.lowercase() in kind }
            .map { synchronized(ids) { ids.getOrPut(it.path) { ids.size + 1L } } to it }
    }

    private fun file(uri: Uri) = files(uri).firstOrNull { it.first == ContentUris.parseId(uri) }?.second

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        var rows = files(uri).map { (id, f) ->
            arrayOf<Any?>(id, f.name, f.length(), f.lastModified() / 1000, null)
        }
        val sort = sortOrder?.split(" ") ?: emptyList()
        val col = columns.indexOf(sort.firstOrNull())
        if (col >= 0) rows = rows.sortedBy { it[col] as Comparable<Any> }
        if (sort.getOrNull(1).equals("DESC", true)) rows = rows.reversed()
        val out = projection ?: columns
        return MatrixCursor(out).apply {
            for (r in rows) addRow(out.map { r[columns.indexOf(it)] })
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri) ?: throw FileNotFoundException(uri.toString()),
            ParcelFileDescriptor.MODE_READ_ONLY)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        if (file(uri)?.delete() == true) 1 else 0

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<String>?) = 0
}
