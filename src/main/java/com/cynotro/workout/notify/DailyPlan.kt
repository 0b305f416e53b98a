package com.cynotro.workout.notify

import android.content.Context
import com.cynotro.workout.data.Workout
import com.cynotro.workout.net.NotificationText
import com.cynotro.workout.net.TodayResponse
import com.cynotro.workout.today.TodayStore
import com.cynotro.workout.work.DailyPlanWorker
import com.cynotro.workout.work.WorkoutWork
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/** The daily plan notification: when it runs and what it says. */
object DailyPlan {

    /**
     * Runs [DailyPlanWorker] at the next notify time (the device's local time, as the picker
     * shows it) while notifications are on and the app is paired; otherwise cancels it.
     */
    fun schedule(context: Context) {
        val settings = Workout.settings(context)
        if (!settings.notifyEnabled || !settings.isPaired) {
            WorkoutWork.cancel(context, WorkoutWork.DAILY_PLAN)
            return
        }
        val now = System.currentTimeMillis()
        WorkoutWork.runAfter<DailyPlanWorker>(
            context,
            WorkoutWork.DAILY_PLAN,
            nextAt(settings.notifyHour, settings.notifyMinute, now) - now,
        )
    }

    /** Epoch ms of the next [hour]:[minute] strictly after [nowMs] in [zone]. */
    private fun nextAt(hour: Int, minute: Int, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMs), zone)
        val today = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
        return (if (today.isAfter(now)) today else today.plusDays(1)).toInstant().toEpochMilli()
    }

    /** The day at [nowMs] as the stores decide it (yyyy-MM-dd in [TodayStore.CHICAGO]). */
    fun todayDate(nowMs: Long): String =
        LocalDate.now(Clock.fixed(Instant.ofEpochMilli(nowMs), TodayStore.CHICAGO)).toString()

    /**
     * The notification text of [fresh], or else of [cached], whichever is dated [date]; null when
     * neither is. A plan without notification text gives blank text.
     */
    fun choose(fresh: TodayResponse?, cached: TodayResponse?, date: String): NotificationText? =
        listOfNotNull(fresh, cached).firstOrNull { it.date == date }
            ?.let { it.notification ?: NotificationText() }
}
