/*
 * Tests Outbox, the persistent queue of writes: entries are enqueued, drain sends them in order
 * through the API and classifies each answer as sent, dropped, rejected and shelved, or a
 * transient failure that stops the drain and backs off. The clock is a variable handed to each
 * Outbox, so retry times can be asserted as exact sums. WorkManager is set up with a synchronous
 * executor before each test and torn down after, for the test whose WorkManager job drains the
 * queue. Other cases cover 401 pausing without counting, the attempt cap, retry, discard and
 * withdrawal during a send, replacement of an in-flight entry, and reloading from disk.
 */
package com.cynotro.workout.data

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cynotro.workout.AppTest
import com.cynotro.workout.net.LoggedSet
import com.cynotro.workout.work.WorkoutWork
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class OutboxTest : AppTest() {
    /**
     * The Outbox clock reads this, so advancing it by hand makes entries due without waiting.
     */
    private var now = 1_000_000L
    private val item = """{"item":{"id":1,"exercise_id":"x","title":"X"}}"""
    /**
     * An address with no server, so sends to it are reported as offline.
     */
    private val dead = "http://127.0.0.1:1"
    private lateinit var dir: File

    @Before
    fun setUp() {
        // The synchronous executor runs WorkManager's work inline on the test thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        dir = File(app.filesDir, "outbox-test")
    }

    @After
    fun tearDown() {
        // Closing the database and clearing the delegate let the next test initialise WorkManager
        // again.
        WorkManagerTestInitHelper.closeWorkDatabase()
        WorkManagerImpl.setDelegate(null)
    }

    private fun outbox(cache: DiskCache = DiskCache(dir)) = Outbox(cache, { now }, {})
    private fun api() = Workout.api(app)
    private fun done(key: String, id: Int, label: String = "") = Outbox.complete(key, id, now, label)
    private fun Outbox.get(id: String) = entries.value.single { it.id == id }
    /** attempts / hardAttempts / nextAttemptAt of entry [id]. */
    private fun Outbox.tries(id: String) = get(id).let { "${it.attempts}/${it.hardAttempts}/${it.nextAttemptAt}" }

    /** Writes made while the server is down wait in order; OutboxWorker, run by WorkManager, sends them. */
    @Test
    fun writesQueuedWhileDownAreSentInOrderByTheWorker() {
        // The shared Outbox is replaced with one on this test's clock, backed by the app's cache.
        Workout.resetForTest(outbox = outbox(Workout.cache(app)))
        settings().baseUrl = dead
        val store = Workout.today(app)
        // On the main thread as the app's screens call it (blocking it would starve the store's drain).
        MainScope().launch {
            store.setDone(11, "Goblet squat")
            store.logSets(12, listOf(LoggedSet(reps = 8)), "Row")
        }
        val box = Workout.outbox(app)
        fun work() = WorkoutWork.manager(app).getWorkInfosForUniqueWork(WorkoutWork.OUTBOX_DRAIN).get()
        // Waits for both writes to be queued, one marked offline, and for the drain job to be
        // scheduled.
        idleUntil { box.entries.value.size == 2 && box.entries.value.any { it.reason == "offline" } && work().isNotEmpty() }
        assertEquals(listOf(OutboxKind.ITEM_COMPLETE, OutboxKind.ITEM_SETS), box.entries.value.map { it.kind })
        assertEquals(WorkInfo.State.ENQUEUED, work().single().state)

        settings().baseUrl = server.url("/workout").toString()
        route("POST /v1/items/11/complete") { item }
        route("PUT /v1/items/12/sets") { item }
        // Moves the clock past the first backoff so the queued entries are due when the job runs.
        now += Outbox.BACKOFF_BASE_MS
        // Marks the job's constraints met so WorkManager runs it now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work().single().id)
        idleUntil { work().single().state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, work().single().state)
        assertEquals(listOf("POST /v1/items/11/complete", "PUT /v1/items/12/sets"), seen())
        assertTrue(box.entries.value.isEmpty())
    }

    @Test
    fun drainsInOrderDroppingSupersededAndShelvingOther4xx() = runBlocking {
        route("POST /v1/items/1/complete") { item }
        // A 409 with item_superseded drops the entry; a plain 400 and a 409 with another code
        // shelve theirs as rejected.
        route("POST /v1/items/2/complete", 409) { """{"error":{"code":"item_superseded"}}""" }
        routes["POST /v1/items/3/complete"] = { json("oops", 400) }
        route("POST /v1/items/4/complete", 409) { """{"error":{"code":"conflict"}}""" }
        route("POST /v1/items/5/uncomplete") { item }
        val box = outbox()
        listOf(done("a", 1, "Squat"), done("b", 2), done("c", 3), done("d", 4, "Row"), Outbox.uncomplete("e", 5))
            .forEach { box.enqueue(it) }
        val report = box.drain(api())

        // Rejections do not stop the drain: all five are sent in enqueue order.
        assertEquals((1..4).map { "POST /v1/items/$it/complete" } + "POST /v1/items/5/uncomplete", seen())
        // The entry id is sent as the Idempotency-Key header.
        assertEquals("a", requests[0].getHeader("Idempotency-Key"))
        assertEquals(listOf("ItemOk", "Dropped", "Rejected", "Rejected", "ItemOk"), report.applied.map { it.javaClass.simpleName })
        // The dropped entry counts as neither sent nor rejected, and shelved entries do not count
        // as remaining.
        assertEquals(listOf(2, 2, 0), listOf(report.sent, report.rejected, report.remaining))
        // Reasons use the label when one is given, otherwise the kind, with the error code or the
        // HTTP status.
        assertEquals(listOf("c" to "item complete: rejected (400)", "d" to "Row: rejected (conflict)"),
            box.entries.value.map { it.id to it.reason })
        assertTrue(box.entries.value.all { it.isFailed })
        // Shelved entries are not sent again: the request count stays at five.
        box.drain(api())
        assertEquals(5, requests.size)
    }

    @Test
    fun transientFailuresBackOffAndStopTheDrain() = runBlocking {
        var code = 503
        routes["POST /v1/items/1/complete"] = { json("{}", code) }
        route("POST /v1/items/2/complete") { item }
        val box = outbox()
        box.enqueue(done("a", 1))
        box.enqueue(done("b", 2))

        // A 503 stops the drain before b; both entries remain.
        var report = box.drain(api())
        assertEquals("server busy (503)", report.blocked)
        assertEquals(2, report.remaining)
        // One attempt, one hard attempt, next try 5 s after now.
        assertEquals("1/1/${now + 5_000}", box.tries("a"))
        // Drained again at once, the entry is still backing off and nothing is sent.
        report = box.drain(api())
        assertEquals("backing off", report.blocked)
        assertEquals(1, requests.size)

        now += 5_000
        code = 429
        box.drain(api())
        // A 429 counts as hard too; the second hard attempt doubles the wait to 10 s.
        assertEquals("2/2/${now + 10_000}", box.tries("a"))

        now += 10_000
        settings().baseUrl = dead
        box.drain(api())
        // Offline counts toward the backoff, not toward the attempt cap.
        assertEquals("3/2/${now + 20_000}", box.tries("a"))
        assertEquals("offline", box.get("a").reason)
        assertEquals(2, requests.size)

        // Zero and below give no wait; from 1 the wait is 5 s doubled each time, 8 → 5000 × 128 =
        // 640000, and from 9 it is held at 900000, Int.MAX_VALUE included.
        assertEquals(listOf(0L, 0L, 5_000L, 10_000L, 20_000L, 640_000L, 900_000L, 900_000L),
            listOf(-1, 0, 1, 2, 3, 8, 9, Int.MAX_VALUE).map { Outbox.backoffMs(it) })
    }

    @Test
    fun unauthorizedPausesUncountedAndTheAttemptCapShelvesAndGoesOn() = runBlocking {
        route("POST /v1/items/1/complete", 401) { """{"error":{"code":"unauthorized"}}""" }
        route("POST /v1/items/2/complete", 500) { "{}" }
        route("POST /v1/items/3/complete") { item }
        val box = outbox()
        box.enqueue(done("a", 1))
        // One short of the cap, so a single 500 shelves b.
        box.enqueue(done("b", 2).copy(hardAttempts = Outbox.MAX_HARD_ATTEMPTS - 1))
        box.enqueue(done("c", 3))

        var report = box.drain(api())
        assertTrue(report.unauthorized)
        assertEquals("not paired, open Settings and pair again", report.blocked)
        // A 401 counts an attempt but no hard attempt and sets no wait: "1/0/0".
        assertEquals("1/0/0", box.tries("a"))
        // The drain stops at the 401, and the entry is still there for the next one.
        assertTrue(box.hasWork())
        assertEquals(1, requests.size)

        route("POST /v1/items/1/complete") { item }
        report = box.drain(api())
        // a and c are sent, b is shelved, nothing remains.
        assertEquals(listOf(2, 1, 0), listOf(report.sent, report.rejected, report.remaining))
        assertEquals((1..3).map { "POST /v1/items/$it/complete" }, seen().drop(1))
        assertEquals("server busy (500), gave up after 8 attempts", box.get("b").reason)
        assertTrue(box.get("b").isFailed)
    }

    @Test
    fun retryDiscardAndWithdrawWhileAnEntryIsInFlight() = runBlocking {
        val gate = CountDownLatch(1)
        // Both are rejected in the first drain, leaving f and g shelved before the in-flight part
        // starts.
        route("POST /v1/items/3/complete", 400) { """{"error":{"code":"bad"}}""" }
        route("POST /v1/items/5/complete", 400) { """{"error":{"code":"bad"}}""" }
        val box = outbox()
        box.enqueue(done("f", 3))
        box.enqueue(done("g", 5))
        box.drain(api())

        // The send of a waits on the latch, so the test can act while it is in flight.
        routes["POST /v1/items/1/complete"] = { gate.await(5, TimeUnit.SECONDS); json(item) }
        route("POST /v1/items/2/complete") { item }
        route("POST /v1/items/3/complete") { item }
        box.enqueue(done("a", 1))
        box.enqueue(done("b", 2))
        val drain = async(Dispatchers.IO) { box.drain(api()) }
        // Three requests: the two earlier rejections plus a, now held.
        idleUntil { requests.size == 3 }

        // An in-flight entry cannot be withdrawn, a queued one can, and an unknown id returns
        // false.
        assertFalse(box.discardIfQueued("a"))
        assertTrue(box.discardIfQueued("b"))
        assertFalse(box.discardIfQueued("nope"))
        box.retry("f")
        box.discard("g")
        // Retry requeues f with its reason and hard attempts reset but its attempt count kept.
        box.get("f").let { assertEquals(listOf(true, null, 0, 1), listOf(it.isQueued, it.reason, it.hardAttempts, it.attempts)) }
        gate.countDown()
        val report = drain.await()

        // After a is released the drain goes on to the retried f; b and g are never sent.
        assertEquals(listOf("3", "5", "1", "3").map { "POST /v1/items/$it/complete" }, seen())
        assertEquals(2, report.sent)
        assertTrue(box.entries.value.isEmpty())
    }

    @Test
    fun aReplacementEnqueuedWhileTheOldVersionIsInFlightIsKept() = runBlocking {
        // sends is the cumulative request count, since requests are not cleared between rounds.
        for ((code, sends) in listOf(200 to 1, 400 to 2)) {
            val gate = CountDownLatch(1)
            routes["POST /v1/items/1/complete"] = { gate.await(5, TimeUnit.SECONDS); json(item, code) }
            val box = outbox()
            box.enqueue(done("a", 1, "old"))
            val drain = async(Dispatchers.IO) { box.drain(api()) }
            idleUntil { requests.size == sends }
            // The same id with a new label replaces the entry while the old version is still being
            // sent.
            box.enqueue(done("a", 1, "new"))
            gate.countDown()
            drain.await()
            // Sent or rejected, the old version's outcome leaves the newer one queued.
            assertEquals(listOf("new" to true), box.entries.value.map { it.label to it.isQueued })
            box.clear()
        }
    }

    @Test
    fun queueSurvivesANewOutboxAndACorruptFileReadsAsEmpty() = runBlocking {
        // The 422 shelves a and the 503 sets a future retry time for the note.
        route("POST /v1/items/1/complete", 422) { """{"error":{"code":"bad"}}""" }
        route("POST /v1/notes", 503) { "{}" }
        // A nested directory that does not exist yet.
        val cache = DiskCache(File(dir, "new/sub"))
        val first = outbox(cache)
        first.enqueue(done("a", 1, "Squat"))
        first.enqueue(Outbox.note("n", "sore knee"))
        first.drain(api())

        val second = outbox(cache)
        second.load()
        assertEquals(first.entries.value, second.entries.value)
        assertEquals(listOf(true, true), listOf(second.get("a").isFailed, second.get("n").nextAttemptAt > now))
        // No temporary file is left after the writes.
        assertFalse(File(dir, "new/sub/outbox.json.tmp").exists())

        // A truncated JSON document.
        File(dir, "new/sub/outbox.json").writeText("{\"entries\":[{\"id\":")
        assertNull(cache.read(DiskCache.OUTBOX, OutboxFile.serializer()))
        val third = outbox(cache)
        third.load()
        assertTrue(third.entries.value.isEmpty())
    }
}
