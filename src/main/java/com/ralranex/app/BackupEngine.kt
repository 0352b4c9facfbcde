/*
 * Runs one backup pass and finds which local items are safe to delete. run reads Prefs, pings the
 * drive, checks items the MediaIndex does not record as copied in batches of 200, uploads those
 * with no copies, and posts a presence hello built by deviceInfo. The index is shared state:
 * remember records each hash and copy count, and save persists it so an interrupted run keeps what
 * it learned.
 */
package com.ralranex.app

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * The backup flow: hash locally, ask the drive what it already has, send
 * only the missing, and send a presence hello.
 */
object BackupEngine {

    /**
     * pending and last_backup are left out of the payload when null; the byte figures describe the
     * data partition.
     */
    fun deviceInfo(context: Context, prefs: Prefs, pending: Int?, lastBackup: String?): JSONObject {
        val sd = StatFs(Environment.getDataDirectory().path)
        return JSONObject()
            .put("device", prefs.device)
            .put("platform", "Android ${Build.VERSION.RELEASE} (${Build.MODEL})")
            .put("app_version", "1.0.0")
            .put("mode", prefs.mode)
            .put("free_bytes", sd.availableBytes)
            .put("total_bytes", sd.totalBytes)
            .apply {
                if (pending != null) put("pending", pending)
                if (lastBackup != null) put("last_backup", lastBackup)
            }
    }

    /**
     * Run one backup pass. @param progress receives human status lines.
     * @param isStopped is polled between batches and files.
     */
    fun run(
        context: Context,
        progress: (String) -> Unit = {},
        isStopped: () -> Boolean = { false },
    ): BackupResult {
        val prefs = Prefs(context)
        if (!prefs.connected)
            return BackupResult(0, 0, 0, 0, "Not connected. Paste the storage link first.")
        val api = Api(prefs.baseUrl, prefs.code)
        // An ApiException from ping is not caught and escapes run.
        val ping = api.ping()
        if (!ping.optBoolean("drive"))
            return BackupResult(0, 0, 0, 0, "The backup drive is not plugged into the computer.")

        val index = MediaIndex(context)
        val all = MediaIndex.scan(context)
        progress("Checking ${all.size} photos and videos")

        var saved = 0; var already = 0; var failed = 0
        val toSend = ArrayList<Pair<MediaItem, String>>()

        // Hash and ask in batches of 200.
        val uncertain = all.filter { index.copies(it) < 1 }
        for (batch in uncertain.chunked(200)) {
            if (isStopped()) break
            val withHash = batch.mapNotNull {
                // An item whose hash fails is counted as failed and left out of the check.
                try { it to index.hashOf(it) } catch (e: Exception) { failed++; null }
            }
            // The server's need is ignored here: a single copy is enough to skip uploading.
            val (copies, _) = api.check(withHash.map { it.second })
            for ((item, hash) in withHash) {
                val c = copies[hash] ?: 0
                index.remember(item, hash, c)
                if (c >= 1) already++ else toSend.add(item to hash)
            }
            index.save()
        }

        // Upload the missing files, hashing each one again.
        for ((i, pair) in toSend.withIndex()) {
            if (isStopped()) break
            val (item, _) = pair
            progress("Saving ${i + 1} of ${toSend.size}: ${item.name}")
            try {
                val hash = index.hashOf(item)
                // A null stream becomes an ApiException, caught below and counted as failed.
                val input = context.contentResolver.openInputStream(item.uri)
                    ?: throw ApiException("cannot read")
                val j = api.upload(prefs.device, item.name, item.taken, hash, item.size, input)
                // A reply without "copies" is recorded as 1, so an accepted upload stops the item
                // counting as waiting.
                index.remember(item, hash, j.optInt("copies", 1))
                if (j.optString("status") == "saved") saved++ else already++
            } catch (e: Exception) {
                failed++
            }
            // Saves at files 0, 20, 40 and so on; the save after the loop covers the rest.
            if (i % 20 == 0) index.save()
        }
        index.save()

        // Waiting = still not on the drive.
        val waiting = all.count { index.copies(it) < 1 }
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        try {
            // last_backup is sent only when nothing failed, while lastStatus still gets the stamp.
            api.hello(deviceInfo(context, prefs, waiting, if (failed == 0) stamp else null))
        } catch (e: Exception) { /* presence is best-effort */ }

        // For example: "3 saved, 10 already on the drive, 2 failed (will retry). 5 waiting."
        val msg = "$saved saved, $already already on the drive" +
            (if (failed > 0) ", $failed failed (will retry)" else "") +
            ". $waiting waiting."
        prefs.lastStatus = "$stamp: $msg"
        return BackupResult(saved, already, failed, waiting, msg)
    }

    /**
     * For each local photo, is it on the backup drive with at least the
     * required number of copies? Returns the items that are.
     */
    fun safeToDelete(context: Context, progress: (String) -> Unit = {}): List<MediaItem> {
        val prefs = Prefs(context)
        val api = Api(prefs.baseUrl, prefs.code)
        val index = MediaIndex(context)
        val all = MediaIndex.scan(context)
        val safe = ArrayList<MediaItem>()
        // Unlike run, this checks every item against the server's need, not just one copy; items
        // whose hash fails are silently left out.
        for ((i, batch) in all.chunked(200).withIndex()) {
            progress("Confirming with the backup drive (${i * 200}/${all.size})")
            val withHash = batch.mapNotNull {
                try { it to index.hashOf(it) } catch (e: Exception) { null }
            }
            val (copies, need) = api.check(withHash.map { it.second })
            for ((item, hash) in withHash) {
                val c = copies[hash] ?: 0
                index.remember(item, hash, c)
                if (c >= need) safe.add(item)
            }
        }
        index.save()
        return safe
    }
}
