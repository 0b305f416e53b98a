/*
 * Exercises TodayStore against stubbed HTTP routes inherited from AppTest, with time and pairing
 * supplied as lambdas over mutable fields. The store is built lazily on one single-thread
 * executor, and every test call goes through `on`, which runs on that same thread. Polling
 * coroutines and test calls therefore never run at once. Tests move `now` forward to trigger the
 * store's give-up timeout, and flip `paired` to stop sends. They then check state flags, request
 * counts and recorded bodies.
 */
package com.cynotro.workout.today

import com.cynotro.workout.AppTest
import com.cynotro.workout.data.DiskCache
import com.cynotro.workout.data.Outbox
import com.cynotro.workout.data.Workout
import com.cynotro.workout.net.Item
import com.cynotro.workout.net.Plan
import com.cynotro.workout.net.Session
import com.cynotro.workout.net.TodayResponse
import java.io.File
import java.time.Instant
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** TodayStore's flags, polling and day-skip capture, on its own thread with an injected clock. */
class TodayStoreTest : AppTest() {
    // 22:00 in Chicago on May 6 is already May 7 in UTC: the store's day is Chicago's.
    @Volatile private var now = Instant.parse("2024-05-07T03:00:00Z").toEpochMilli()
    private val day = "2024-05-06"
    /**
     * Read through a lambda on the executor thread, so flipping it mid-test changes what the store
     * does next.
     */
    @Volatile private var paired = true
    private val executor = Executors.newSingleThreadExecutor()
    private val dispatcher = executor.asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * The store and the outbox share the `now` clock, so one bump moves both. A 20 ms poll
     * interval and a 1 000 ms give-up keep polling tests short.
     */
    private val store by lazy {
        val api = Workout.api(app)
        val outbox = Outbox(DiskCache(File(app.filesDir, "store-test")), clock = { now })
        TodayStore(api, DiskCache(File(app.filesDir, "store-test")), outbox, scope, { paired }, { outbox.drain(api) },
            clock = { now }, pollIntervalMs = 20, giveUpMs = 1_000)
    }

    /**
     * Cancelling the scope ends any poll loop still running, so it cannot leak requests into the
     * next test.
     */
    @After
    fun stopScope() { scope.cancel(); executor.shutdown() }

    /**
     * Runs the block on the store's own thread, so it interleaves with polling only at suspension
     * points.
     */
    private fun <T> on(block: suspend TodayStore.() -> T): T = runBlocking(dispatcher) { store.block() }
    private val state get() = on { state.value }
    private fun count(key: String) = seen().count { it == key }
    /**
     * Polling happens on another thread, so this waits in real time, for up to 10 s, then asserts
     * once more.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue("condition not reached", done())
    }

    private fun item(id: Int, state: String = "pending") = Item(id, exerciseId = "ex$id", title = "T$id", state = state)
    /**
     * Item 2 is the only pending item in morning_micro and item 3 the only pending one in gym.
     * Items 1 and 4 are already done or skipped.
     */
    private fun response(date: String = day, state: String = "ready") = TodayResponse(date, state = state, plan = Plan(sessions = listOf(
        Session(1, "morning_micro", items = listOf(item(1, "done"), item(2))),
        Session(2, "gym", items = listOf(item(3), item(4, "skipped"))),
    )))
    private fun todayJson(state: String) = """{"date":"$day","state":"$state","plan":{"sessions":[]}}"""

    @Test
    fun staleAndReplanningFlags() {
        on { seed(response(state = "generating"), fetchedAt = 5L) }
        assertTrue(state.replanning)
        assertFalse(state.stale)
        // A seed dated before the store's day counts as stale, and generating no longer implies
        // replanning.
        on { seed(response(date = "2024-05-05", state = "generating")) }
        assertTrue(state.stale)
        assertFalse(state.replanning)

        on { seed(response(state = "generating"), fetchedAt = 5L) }
        // Nothing listens on port 1, so refresh fails. The store goes offline, stops replanning
        // and keeps fetchedAt at 5.
        settings().baseUrl = "http://127.0.0.1:1"
        on { refresh() }
        assertTrue(state.offline)
        assertFalse(state.replanning)
        assertEquals(5L, state.fetchedAt)
    }

    @Test
    fun pollingWhileGeneratingStopsOnGiveUpAndRefreshRearmsIt() {
        route("GET /v1/today") { todayJson("generating") }
        route("GET /v1/conditions") { """{"conditions":[{"id":5,"text":"Knee"},{"id":6,"text":"Old","active":false}]}""" }
        on { refresh() }
        waitUntil { count("GET /v1/today") >= 3 }
        assertTrue(state.replanning)
        // 1 001 ms is just past giveUpMs, so the next poll gives up.
        now += 1_001
        waitUntil { state.replanGaveUp }
        assertFalse(state.replanning)
        val polls = count("GET /v1/today")
        // 100 ms is about five poll intervals, and no GET is added in that time.
        Thread.sleep(100)
        assertEquals(polls, count("GET /v1/today"))

        route("GET /v1/today") { todayJson("ready") }
        on { refresh() }
        assertFalse(state.replanGaveUp)
        // Condition 6 is inactive, so it is dropped.
        assertEquals(listOf(ConditionChip(5, "Knee")), state.conditions)
        Thread.sleep(100)
        // A ready plan brings exactly one fetch and no further polling.
        assertEquals(polls + 1, count("GET /v1/today"))
    }

    @Test
    fun aSentNoteReplansUntilTheNextFetch() {
        on { seed(response()) }
        route("POST /v1/notes") { """{"plan":{"state":"generating"}}""" }
        route("GET /v1/today") { todayJson("ready") }
        route("GET /v1/conditions") { """{"conditions":[]}""" }
        on { submitNote(" Go easy ") }
        assertTrue(state.replanning)
        waitUntil { count("GET /v1/today") == 1 && !state.replanning }
        // The note is trimmed and sent with replan set.
        assertEquals("""{"text":"Go easy","replan":true}""", requests.first { it.method == "POST" }.body.readUtf8())
        assertFalse(state.replanQueued)
    }

    @Test
    fun anUnsentConditionIsAQueuedChipAndNoReplan() {
        on { seed(response()) }
        // A 503 leaves the condition unsent, so it shows as a queued chip with id -1 that cannot
        // be resolved.
        route("POST /v1/conditions", code = 503) { "{}" }
        on { submitCondition(" Knee ") }
        waitUntil { count("POST /v1/conditions") == 1 && !state.replanning }
        assertTrue(state.replanQueued)
        assertEquals(listOf(ConditionChip(-1, "Knee", queued = true)), state.conditions)
        assertFalse(on { resolveCondition(-1) })

        paired = false
        on { submitNote("later") }
        assertFalse(state.replanning)
        // With pairing off, the note is not sent, so the failed POST stays the only request.
        assertEquals(1, requests.size)
    }

    @Test
    fun skipDayCapturesThePendingItemsOfItsScope() {
        paired = false
        on { seed(response()) }
        // There is no evening_micro session, so nothing is captured.
        assertNull(on { skipDay("no_time", "", "evening_micro") })
        val gym = on { skipDay("no_time", "", "gym", "Gym") }!!
        assertEquals(DaySkipped(day, 2, "gym", "Gym", listOf(3)), gym)
        assertEquals(1, on { pendingCount() })
        // A null scope takes whatever is still pending, here item 2. A second call finds nothing
        // and returns null.
        assertEquals(listOf(2), on { skipDay("too_sore", "", null) }!!.itemIds)
        assertNull(on { skipDay("too_sore", "", null) })
        on { unskipDay(gym) }
        // Unskipping gym restores only item 3, and item 2 stays skipped.
        assertEquals(listOf("done", "skipped", "pending", "skipped"), state.today!!.plan!!.items.map { it.state })
        assertEquals(setOf(2, 3), state.queuedItemIds)
        assertTrue(requests.isEmpty())
    }
}
