/*
 * Schedules and runs background backups through WorkManager. apply() reads Prefs and does one of
 * two things: it enqueues a six-hour unique periodic request that needs an unmetered network and,
 * if enabled, charging, or it cancels that request. runNow() enqueues a unique one-off request
 * that only needs some connection. Both kinds of request end in doWork, which hands the work to
 * BackupEngine on the IO dispatcher along with a progress sink and a stop check. It turns the
 * result into success or retry. Constraints are fixed when the request is enqueued, so apply must
 * run again after settings change.
 */
package com.ralranex.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Periodic, Wi-Fi-only (and optionally charging-only) background backup. */
class BackupWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    companion object {
        private const val AUTO = "ralranex-auto"
        const val NOW = "ralranex-now"

        private fun constraints(prefs: Prefs) = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED) // Wi-Fi, not mobile data
            .setRequiresCharging(prefs.chargingOnly)
            .build()

        /** (Re)schedule or cancel the periodic job based on current settings. */
        fun apply(context: Context) {
            val prefs = Prefs(context)
            val wm = WorkManager.getInstance(context)
            // The periodic job exists only when mode is "auto" and both server base and code are
            // stored; every other state cancels it.
            if (prefs.mode == "auto" && prefs.connected) {
                val req = PeriodicWorkRequestBuilder<BackupWorker>(6, TimeUnit.HOURS)
                    .setConstraints(constraints(prefs))
                    .build()
                // UPDATE changes an already scheduled job in place with the new constraints
                // instead of leaving the old one untouched.
                wm.enqueueUniquePeriodicWork(
                    AUTO, ExistingPeriodicWorkPolicy.UPDATE, req)
            } else {
                wm.cancelUniqueWork(AUTO)
            }
        }

        /** Kick off one backup right now. */
        fun runNow(context: Context) {
            val req = OneTimeWorkRequestBuilder<BackupWorker>()
                // A one-off run accepts any network;
                // periodic runs are Wi-Fi-only via constraints().
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP ignores a second tap while a one-off run is still pending or running.
            WorkManager.getInstance(context).enqueueUniqueWork(
                NOW, ExistingWorkPolicy.KEEP, req)
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val r = BackupEngine.run(applicationContext,
                progress = { setProgressAsync(workDataOf("msg" to it)) },
                isStopped = { isStopped })
            // Retry later if any items failed; the message reaches the screen as output "msg".
            if (r.failed > 0) Result.retry() else Result.success(workDataOf("msg" to r.message))
        } catch (e: Exception) {
            // Only thrown exceptions write this status. Partial failures reported through r.failed
            // retry silently.
            Prefs(applicationContext).lastStatus =
                "Last try failed: ${e.message}. Will retry on home Wi-Fi."
            Result.retry()
        }
    }
}
