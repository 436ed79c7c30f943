/*
 * Runs content sync as WorkManager periodic work, only while the device is paired. schedule
 * enqueues one uniquely named request every 5 minutes, with a 1-minute flex window and a
 * connected-network requirement. doWork reports success when unpaired or after a sync, and asks
 * for a retry after logging a failure. cancel removes the work under the same name.
 */
package com.bribeno.signage.service

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.bribeno.signage.data.repository.ContentRepository
import com.bribeno.signage.util.EncryptedPrefs
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit

class ContentSyncWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val contentRepository: ContentRepository,
    private val prefs: EncryptedPrefs,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // An unpaired device skips the sync but still reports success, so no backoff retry is
        // started.
        if (!prefs.isPaired()) return Result.success()
        return try {
            contentRepository.syncContent()
            Result.success()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log("periodic content sync failed: ${e.message}")
            // Retries follow the exponential backoff set in schedule, starting at 1 minute and
            // then doubling: 1, 2, 4 minutes.
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "content_sync"

        fun schedule(context: Context) {
            val req = PeriodicWorkRequest.Builder(
                ContentSyncWorker::class.java,
                5,
                TimeUnit.MINUTES,
                1,
                TimeUnit.MINUTES,
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                req,
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
