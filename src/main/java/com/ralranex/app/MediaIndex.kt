/*
 * Keeps an on-disk JSON map from media key to last-seen size, modification time, SHA-256 hash and
 * copy count, so unchanged files are not hashed again. The map is loaded once when the object is
 * built. It becomes empty if the file is missing or unreadable. remember and forget change it only
 * in memory until save writes it back. Every lookup goes through entry, which checks the stored
 * size and mtime against the item, so an edited file reads as unknown. The companion scan lists
 * images and videos from MediaStore as MediaItem values whose keys index this map.
 */
package com.ralranex.app

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/** Local JSON index: media key -> {hash, seen size/mod, copies}. */
class MediaIndex(private val context: Context) {
    private val file = File(context.filesDir, "index.json")
    private val data: JSONObject = try {
        JSONObject(file.readText())
    } catch (e: Exception) {
        JSONObject()
    }

    fun save() {
        // Writing a sibling temp file and renaming it over the index replaces the real file in one
        // step instead of rewriting it in place.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(data.toString())
        tmp.renameTo(file)
    }

    private fun entry(item: MediaItem): JSONObject? {
        val o = data.optJSONObject(item.key) ?: return null
        // A changed size/mtime under a known key means the file was
        // edited in place: treat as new content.
        if (o.optLong("size") != item.size || o.optLong("mod") != item.modified) return null
        return o
    }

    /**
     * A missing or empty "h" yields null, so hashOf reads the content again.
     */
    fun cachedHash(item: MediaItem): String? = entry(item)?.optString("h")?.ifEmpty { null }
    /**
     * Defaults to 0 when there is no entry or the entry is stale.
     */
    fun copies(item: MediaItem): Int = entry(item)?.optInt("copies", 0) ?: 0

    /**
     * Replaces the whole entry for the key, so size and mtime are refreshed together with the
     * hash.
     */
    fun remember(item: MediaItem, hash: String, copies: Int) {
        data.put(
            item.key,
            JSONObject()
                .put("h", hash)
                .put("size", item.size)
                .put("mod", item.modified)
                .put("copies", copies),
        )
    }

    fun forget(item: MediaItem) {
        data.remove(item.key)
    }

    fun hashOf(item: MediaItem): String {
        // A cache hit skips opening the stream at all.
        cachedHash(item)?.let { return it }
        val md = MessageDigest.getInstance("SHA-256")
        context.contentResolver.openInputStream(item.uri)!!.use { input ->
            val buf = ByteArray(65536)
            // Reads 64 KiB at a time. read returns -1 at end of stream, which ends the loop.
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
        val hex = md.digest().joinToString("") { "%02x".format(it) }
        // copies() returns 0 for a stale entry, so an edited file has its copy count reset while
        // an unchanged one keeps it.
        remember(item, hex, copies(item))
        return hex
    }

    companion object {
        fun scan(context: Context): List<MediaItem> {
            val items = mutableListOf<MediaItem>()
            val sources = listOf(
                "img" to MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "vid" to MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            )
            val projection = arrayOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DATE_TAKEN,
            )
            // The "img" and "vid" prefixes keep equal _ID values from the two tables from
            // colliding as keys.
            for ((kind, baseUri) in sources) {
                context.contentResolver.query(
                    baseUri, projection, null, null,
                    "${MediaStore.MediaColumns.DATE_MODIFIED} DESC",
                )?.use { c ->
                    val idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                    val nameCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                    val sizeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                    val modCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                    val takeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
                    while (c.moveToNext()) {
                        val id = c.getLong(idCol)
                        val size = c.getLong(sizeCol)
                        // Rows reporting zero or negative size are left out of the scan.
                        if (size <= 0) continue
                        val modified = c.getLong(modCol)
                        // DATE_MODIFIED is in seconds and DATE_TAKEN in milliseconds, so a
                        // modified value of 1000 falls back to a taken value of 1000000.
                        val taken = if (c.isNull(takeCol)) modified * 1000 else c.getLong(takeCol)
                        items += MediaItem(
                            uri = ContentUris.withAppendedId(baseUri, id),
                            key = "$kind:$id",
                            name = c.getString(nameCol) ?: "file",
                            size = size,
                            modified = modified,
                            taken = if (taken > 0) taken else modified * 1000,
                        )
                    }
                }
            }
            return items
        }
    }
}
