/*
 * Posts today's workout notification when notifications are enabled and the device is paired. A
 * successful fetch is cached with the current time, then DailyPlan picks between the fresh and the
 * cached plan, and blank title or body text falls back to defaults. Once settings are read, the
 * finally block schedules the next run whether the work returns early, posts or throws.
 */
package com.cynotro.workout.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cynotro.workout.data.DiskCache
import com.cynotro.workout.data.Stamped
import com.cynotro.workout.data.Workout
import com.cynotro.workout.net.TodayResponse
import com.cynotro.workout.notify.DailyPlan
import com.cynotro.workout.notify.Notifier

class DailyPlanWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val settings = Workout.settings(applicationContext)
        try {
            if (!settings.notifyEnabled || !settings.isPaired) return Result.success()

            val cache = Workout.cache(applicationContext)
            val now = System.currentTimeMillis()
            val today = Workout.api(applicationContext).today().okOrNull
            today?.let { cache.write(DiskCache.TODAY, Stamped.serializer(TodayResponse.serializer()), Stamped(now, it)) }

            // Read back after the write, so when the fetch fails choose still gets the last stored
            // plan as a fallback.
            val cached = cache.read(DiskCache.TODAY, Stamped.serializer(TodayResponse.serializer()))?.value
            DailyPlan.choose(today, cached, DailyPlan.todayDate(now))?.let { plan ->
                Notifier.post(
                    applicationContext,
                    plan.title.ifBlank { "Today's workout" },
                    plan.body.ifBlank { "Open Workout to see today's plan." },
                )
            }
            return Result.success()
        } finally {
            DailyPlan.schedule(applicationContext)
        }
    }
}
