/*
 * Drains an outbox with three queued completions against routed responses, then checks how the
 * Settings sync line reports them and what its Retry and Discard buttons do. Item 1 is answered
 * 422 with an error code, item 3 is answered 400 with an empty body, and item 2 is answered 503.
 * The assertions show the 503 entry stays waiting while the other two count as failed, each with a
 * reason. WorkManager is set up with a synchronous executor before each test, so work scheduled
 * from the UI runs inline, and it is torn down after each test.
 */
package com.cynotro.workout.data

import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cynotro.workout.AppTest
import com.cynotro.workout.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class SyncLineTest : AppTest() {
    @Before
    fun testWorkManager() =
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    @After
    fun closeWorkManager() {
        WorkManagerTestInitHelper.closeWorkDatabase()
        // Clearing the delegate drops the test WorkManager instance, so the next test's
        // initializeTestWorkManager starts from a fresh one instead of this closed database.
        WorkManagerImpl.setDelegate(null)
    }

    /** Settings' sync line counts queued and failed changes with reasons; Retry re-sends, Discard drops. */
    @Test
    fun syncLineShowsCountsAndReasonsRetryResendsDiscardDrops() {
        route("POST /v1/items/1/complete", 422) { """{"error":{"code":"bad_state"}}""" }
        route("POST /v1/items/2/complete", 503) { "{}" }
        route("POST /v1/items/3/complete", 400) { "{}" }
        val box = Workout.outbox(app)
        runBlocking {
            // Entries are queued in the order a, c, b, and the failed reasons below list Squat
            // before Lunge in that same order.
            box.enqueue(Outbox.complete("a", 1, 0L, "Squat"))
            box.enqueue(Outbox.complete("c", 3, 0L, "Lunge"))
            box.enqueue(Outbox.complete("b", 2, 0L, "Row"))
            box.drain(Workout.api(app))
        }
        val activity = launch()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.settingsFragment
        idle()
        val line = activity.findViewById<TextView>(R.id.sync_line)
        val retry = activity.findViewById<View>(R.id.btn_sync_retry)
        val discard = activity.findViewById<View>(R.id.btn_sync_discard)
        // Only entry b, the one answered 503, is still counted as waiting; the two rejected
        // entries appear under the failed count instead.
        val waiting = "1 change(s) waiting to be sent"
        idleUntil { line.text.startsWith(waiting) }
        // The reason shows the server's error code when the body has one (bad_state) and falls
        // back to the HTTP status when it has none (400).
        assertEquals("$waiting\n2 change(s) failed\nSquat: rejected (bad_state)\nLunge: rejected (400)", line.text.toString())
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(retry.visibility, discard.visibility))

        // Item 1 now succeeds, so after Retry only Lunge is left failed while b is still waiting.
        route("POST /v1/items/1/complete") { """{"item":{"id":1,"exercise_id":"x","title":"X"}}""" }
        retry.performClick()
        idleUntil { line.text.toString() == "$waiting\n1 change(s) failed\nLunge: rejected (400)" }
        // Items 1 and 3 are each POSTed twice, once by the drain and once by Retry, so Retry
        // re-sends every failed entry and not only the one that now succeeds.
        assertEquals(listOf(2, 2), listOf(1, 3).map { n -> seen().count { it == "POST /v1/items/$n/complete" } })

        discard.performClick()
        idleUntil { line.text.toString() == waiting }
        // Once nothing has failed, Discard is hidden, but Retry stays visible while an entry is
        // still waiting.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(retry.visibility, discard.visibility))
        // Discard removed only the failed entry c; entry b, which is merely waiting, stays in the
        // outbox.
        assertEquals(listOf("b"), box.entries.value.map { it.id })
    }
}
