package com.ellavio.aisri.data

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Background import of Health Connect data. Returns success unless a sync ran and its
 * daily status reports a failure, in which case a bounded number of retries is requested.
 */
class HealthSyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Restore the session in this process if the token isn't loaded yet.
        if (Session.token.isNullOrBlank()) Session.init(applicationContext)
        // With no token even after init there is nothing to sync, and returning success keeps
        // WorkManager from retrying.
        if (Session.token.isNullOrBlank()) return Result.success()
        if (!HealthSync.backgroundAllowed(applicationContext)) return Result.success()

        val outcome = HealthSync.run(applicationContext)
        val tag = "HealthSyncWorker"
        Log.i(tag, "ran=${outcome.ran} skip=${outcome.skipReason} imported=${outcome.imported}")
        // Only a sync that ran and reported a failed daily status is retried, at most twice.
        val delivered = !outcome.ran || (outcome.dailyStatus?.first ?: true)
        // runAttemptCount starts at 0, so a failing sync runs at most three times in all. A null
        // daily status counts as delivered.
        return if (!delivered && runAttemptCount < 2) Result.retry() else Result.success()
    }
}
