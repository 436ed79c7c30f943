package com.bribeno.signage.service

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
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

    /**
     * A retry runs this same request again after its backoff; any other result queues the next run
     * 5 minutes on, which periodic work can't do (WorkManager repeats it every 15 minutes at most).
     * Appended, the next request waits for this one to finish before its delay starts.
     */
    override suspend fun doWork(): Result =
        sync().also { if (it !is Result.Retry) enqueue(applicationContext, ExistingWorkPolicy.APPEND_OR_REPLACE) }

    private suspend fun sync(): Result {
        // An unpaired device reports success rather than retry, so no backoff builds up and the
        // next periodic run checks pairing again.
        if (!prefs.isPaired()) return Result.success()
        return try {
            contentRepository.syncContent()
            Result.success()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().log("periodic content sync failed: ${e.message}")
            // Retry uses the exponential backoff set in enqueue, starting at 1 minute.
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "content_sync"

        fun schedule(context: Context) = enqueue(context, ExistingWorkPolicy.KEEP)

        private fun enqueue(context: Context, policy: ExistingWorkPolicy) {
            val req = OneTimeWorkRequest.Builder(ContentSyncWorker::class.java)
                .setInitialDelay(5, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()

            // KEEP (from schedule) leaves an existing schedule as it is, so calling this on every
            // start neither resets the timer nor applies changed parameters.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, policy, req)
        }

        fun cancel(context: Context) {
            // Cancels by unique name, so it stops whichever request schedule enqueued.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
