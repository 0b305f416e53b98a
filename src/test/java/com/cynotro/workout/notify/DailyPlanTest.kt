/*
 * Tests the daily plan notification: the Settings switch and time picker that schedule the unique
 * DAILY_PLAN work, the worker run that posts today's title and body and then schedules the next
 * run, the rule that picks which day's text to use, and cancelling when unpaired. The default time
 * zone is forced to UTC and restored afterwards, and WorkManager runs on a synchronous executor.
 * pending() returns only the enqueued entries of the unique work, so each count below is the
 * number of runs that are scheduled.
 */
package com.cynotro.workout.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CompoundButton
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cynotro.workout.AppTest
import com.cynotro.workout.R
import com.cynotro.workout.net.NotificationText
import com.cynotro.workout.net.TodayResponse
import com.cynotro.workout.work.WorkoutWork
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Instant
import java.time.LocalTime
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class DailyPlanTest : AppTest() {
    private val zone = TimeZone.getDefault()
    private val minute = 60_000L
    private val hour = 60 * minute

    @Before
    fun testWorkManager() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")) // no DST jump inside the next day
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun closeWorkManager() {
        WorkManagerTestInitHelper.closeWorkDatabase()
        WorkManagerImpl.setDelegate(null)
        TimeZone.setDefault(zone)
    }

    /**
     * get() blocks on the future, which returns at once with the synchronous executor.
     */
    private fun pending() = WorkoutWork.manager(app).getWorkInfosForUniqueWork(WorkoutWork.DAILY_PLAN).get()
        .filter { it.state == WorkInfo.State.ENQUEUED }

    /** The Settings switch and time schedule DailyPlanWorker, which posts today's title and body. */
    @Test
    fun notifySwitchAndTimeScheduleTheWorkerThatPostsTodaysPlan() {
        // The notification permission is granted so the worker is able to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val today = DailyPlan.todayDate(System.currentTimeMillis())
        route("GET /v1/today") { """{"date":"$today","notification":{"title":"Leg day","body":"Squats, then rows"}}""" }
        val activity = launch()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.settingsFragment
        idle()
        val switch = activity.findViewById<CompoundButton>(R.id.switch_notify)
        assertTrue(switch.isChecked)
        // Turning the switch off clears notifyEnabled and cancels the scheduled run; turning it
        // back on enqueues exactly one.
        switch.performClick()
        idle()
        assertFalse(settings().notifyEnabled)
        assertTrue(pending().isEmpty())
        switch.performClick()
        idle()
        assertEquals(1, pending().size)

        activity.findViewById<View>(R.id.btn_notify_time).performClick()
        idle()
        // The time is set two hours ahead. The picker keeps only hour and minute, so the seconds
        // already past are lost; for example, at 10:30:45 the target 12:30 gives a delay of 1 h 59
        // min 15 s, which falls inside the window checked below.
        val at = LocalTime.now().plusHours(2)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(at.hour, at.minute)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        assertEquals(listOf(at.hour, at.minute), listOf(settings().notifyHour, settings().notifyMinute))
        val work = pending().single()
        // The window allows up to two minutes below two hours, covering the dropped seconds and
        // the time the test takes to run.
        assertTrue("${work.initialDelayMillis}", work.initialDelayMillis in (2 * hour - 2 * minute)..(2 * hour))

        // Marking the initial delay as met runs the worker now, without waiting two hours.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The wait ends only when the notification has been posted and an enqueued run with a
        // different id exists, which is the worker scheduling the next day's run.
        idleUntil { manager.allNotifications.isNotEmpty() && pending().any { it.id != work.id } }
        val extras = manager.allNotifications.single().extras
        assertEquals("Leg day", extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Squats, then rows", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNotEquals(work.id, pending().single().id)
    }

    @Test
    fun scheduleTakesTheNextTimeStrictlyAfterNowAndCancelsWhenUnpaired() {
        // Setting the notify time to the current hour and minute means that minute has already
        // begun when schedule runs.
        val now = LocalTime.now()
        settings().notifyHour = now.hour
        settings().notifyMinute = now.minute
        DailyPlan.schedule(app)
        // This minute has already begun, so the next run is tomorrow's.
        assertTrue(pending().single().initialDelayMillis in (24 * hour - 2 * minute)..(24 * hour))

        // Clearing the token leaves the app unpaired, and schedule then cancels the pending run
        // instead of enqueueing one.
        settings().token = null
        DailyPlan.schedule(app)
        assertTrue(pending().isEmpty())
    }

    @Test
    fun chooseTakesTheTextDatedTodayFreshFirst() {
        fun day(date: String, title: String?) = TodayResponse(date, notification = title?.let { NotificationText(it, "b") })
        // When the fresh response is dated today its text wins; otherwise the cached one is used
        // if that is dated today, including when there is no fresh response at all.
        assertEquals("fresh", DailyPlan.choose(day("D", "fresh"), day("D", "cached"), "D")?.title)
        assertEquals("cached", DailyPlan.choose(day("Y", "fresh"), day("D", "cached"), "D")?.title)
        assertEquals("cached", DailyPlan.choose(null, day("D", "cached"), "D")?.title)
        // If neither response is dated today, there is no text.
        assertNull(DailyPlan.choose(day("Y", "fresh"), day("Y", "cached"), "D"))
        // A fresh response dated today with no notification gives an empty NotificationText, not
        // the cached text.
        assertEquals(NotificationText(), DailyPlan.choose(day("D", null), day("D", "cached"), "D"))
        // 03:00 UTC is still the evening before in Chicago.
        assertEquals("2024-03-09", DailyPlan.todayDate(Instant.parse("2024-03-10T03:00:00Z").toEpochMilli()))
    }
}
