package com.cynotro.workout.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Background drain of the [Outbox], enqueued by [Workout.scheduleOutboxDrain]. Asks WorkManager
 * to retry (with its backoff) while entries remain, unless the server rejected the token.
 */
class OutboxWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val report = Workout.drainOutbox(applicationContext)
        // A 401 would fail the same way until the app is re-paired, so it ends the work.
        return if (report.remaining > 0 && !report.unauthorized) Result.retry() else Result.success()
    }
}
