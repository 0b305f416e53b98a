/*
 * Holds the unique-work names and the enqueue helpers for WorkManager jobs. A name keys its job,
 * so enqueue and cancel must pass the same string. runWhenConnected keeps an already queued run
 * and retries with exponential backoff, while runAfter replaces any pending run so its delay
 * starts over.
 */
package com.cynotro.workout.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object WorkoutWork {
    const val DAILY_PLAN = "workout-daily-plan"
    const val OUTBOX_DRAIN = "workout-outbox-drain"

    private const val BACKOFF_SECONDS = 30L

    /**
     * A getter, so each access builds a new Constraints that requires any connected network.
     */
    val connected get() =
        Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

    /** Runs W once the device is connected; a run already queued under the same name is kept. */
    inline fun <reified W : ListenableWorker> runWhenConnected(context: Context, name: String) =
        manager(context).enqueueUniqueWork(
            name,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<W>().setConstraints(connected)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, backoffSeconds(), TimeUnit.SECONDS).build(),
        )

    /** Runs W after delayMs, replacing any pending run under the same name. */
    inline fun <reified W : ListenableWorker> runAfter(context: Context, name: String, delayMs: Long) =
        manager(context).enqueueUniqueWork(
            name,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<W>().setInitialDelay(delayMs, TimeUnit.MILLISECONDS).build(),
        )

    fun cancel(context: Context, name: String) = manager(context).cancelUniqueWork(name)

    /**
     * Public so that the public inline runWhenConnected can reach the private constant. With
     * exponential backoff, retries wait about 30, then 60, then 120 seconds, and so on.
     */
    fun backoffSeconds(): Long = BACKOFF_SECONDS

    fun manager(context: Context): WorkManager = WorkManager.getInstance(context.applicationContext)
}
