/*
 * Describes one scanned MediaStore image or video, as built by MediaIndex.scan.
 */
package com.ralranex.app

import android.net.Uri

data class MediaItem(
    val uri: Uri,
    val key: String, // stable media id: kind:mediaId
    val name: String,
    val size: Long,
    val modified: Long, // seconds
    val taken: Long, // ms, falls back to modified
)
