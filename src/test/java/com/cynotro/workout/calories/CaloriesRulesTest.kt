/*
 * Checks the calories rules without the UI: CaloriesOverlay.apply projects queued outbox writes
 * onto a confirmed day, and the CaloriesStore tests follow writes through the queued, in-flight
 * and just-sent stages. Store calls run through go, which launches them on the main scope and then
 * idles the looper, the same thread the screens use. One test clears the token and expects queued
 * adds to be edited and deleted in the outbox with no request at all; another holds each POST on a
 * semaphore so edits and deletes made meanwhile can be checked against the server id the POST
 * returns.
 */
package com.cynotro.workout.calories

import com.cynotro.workout.AppTest
import com.cynotro.workout.data.Outbox
import com.cynotro.workout.data.OutboxState
import com.cynotro.workout.data.Workout
import com.cynotro.workout.net.CalorieEntry
import com.cynotro.workout.net.CaloriesResponse
import com.cynotro.workout.today.TodayStore
import java.time.LocalDate
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** CaloriesOverlay's projection and CaloriesStore's queued / in-flight / sent writes. */
class CaloriesRulesTest : AppTest() {
    /** Calls the store from the main thread as the screens do, then lets it settle. */
    private fun go(block: suspend () -> Unit) { MainScope().launch { block() }; idle() }

    private val today = LocalDate.now(TodayStore.CHICAGO).toString()
    /**
     * A consistent confirmed day: 300 + 200 = 500 kcal, 10 + 12 = 22 g protein, 2000 − 500 = 1500
     * remaining.
     */
    private val base = CaloriesResponse(
        date = "2024-05-01", totalKcal = 500, totalProteinG = 22, targetKcal = 2000, remainingKcal = 1500,
        entries = listOf(CalorieEntry(1, text = "Oats", kcal = 300, proteinG = 10), CalorieEntry(2, text = "Eggs", kcal = 200, proteinG = 12)),
    )

    @Test
    fun overlayProjectsQueuedWritesInOrder() {
        val add = Outbox.calorieAdd("a", "Toast", 150, 5, "2024-05-01", "manual", 0)
        // Besides the add, the queue holds an add for another day, a FAILED add, an update of
        // entry 1, a delete of entry 2 and a target change.
        val queued = listOf(
            add,
            Outbox.calorieAdd("b", "Other day", 900, null, "2024-05-02", "manual", 0),
            Outbox.calorieAdd("c", "Shelved", 700, null, "2024-05-01", "manual", 0).copy(state = OutboxState.FAILED),
            Outbox.calorieUpdate("d", 1, "Oats", 350, null, "manual"),
            Outbox.calorieDelete("e", 2),
            Outbox.calorieTarget("f", 1800),
        )
        val day = CaloriesOverlay.apply("2024-05-01", base, queued)!!
        // Entry 1 takes the update's 350 kcal, entry 2 is gone, and the same-day add is appended
        // under a negative local id; the other day's add and the FAILED add are ignored.
        assertEquals(listOf(1 to 350, CaloriesStore.localId(add) to 150), day.entries.map { it.id to it.kcal })
        assertTrue(CaloriesStore.localId(add) < 0)
        // The update's null protein replaces the 10 g rather than keeping it.
        assertNull(day.entries[0].proteinG)
        // Totals are recomputed: 350 + 150 = 500 kcal, 0 + 5 = 5 g protein, the queued 1800
        // target, and 1800 − 500 = 1300 remaining.
        assertEquals(listOf(500, 5, 1800, 1300), listOf(day.totalKcal, day.totalProteinG, day.targetKcal, day.remainingKcal))

        // A cleared target clears the remaining line; later writes win over earlier ones.
        val cleared = CaloriesOverlay.apply("2024-05-01", base, queued + Outbox.calorieTarget("g", null))!!
        assertEquals(listOf(null, null), listOf(cleared.targetKcal, cleared.remainingKcal))
        // No confirmed day: only a queued add makes one.
        assertNull(CaloriesOverlay.apply("2024-05-01", null, listOf(Outbox.calorieTarget("f", 1800))))
        assertEquals("Toast", CaloriesOverlay.apply("2024-05-01", null, listOf(add))!!.entries.single().text)
        // When no queued write applies to the day, the same base instance comes back.
        assertSame(base, CaloriesOverlay.apply("2024-05-01", base, listOf(queued[1], queued[2])))
    }

    @Test
    fun queuedAddIsEditedAndDeletedInPlaceWithoutReachingTheServer() {
        // With no token the test expects no calories request at all, so every write below stays in
        // the outbox.
        settings().token = null
        val store = Workout.calories(app)
        store.seed(base.copy(date = today, entries = base.entries.take(1), totalKcal = 300, totalProteinG = 10, remainingKcal = 1700))
        // The text is stored trimmed, as "Toast".
        go { store.add(" Toast ", 150, 5) }
        idleUntil { store.state.value.queuedCount == 1 }
        var row = store.state.value.data!!.entries.last()
        // 300 + 150 = 450 kcal and 1700 − 150 = 1550 remaining.
        assertEquals(listOf("Toast", 450, 1550, 1), listOf(row.text, store.state.value.data!!.totalKcal,
            store.state.value.data!!.remainingKcal, store.state.value.queuedCount))

        // Editing an add that is still queued rewrites that add's payload: the outbox still holds
        // one entry, now with the new text.
        go { store.update(row, "Rye toast", 160, null, "manual") }
        idleUntil { store.state.value.data!!.totalKcal == 460 }
        val queue = Workout.outbox(app).entries.value
        assertEquals(1, queue.size)
        assertEquals("Rye toast", com.cynotro.workout.data.string(queue[0].payload, "text"))
        row = store.state.value.data!!.entries.last()
        assertEquals(listOf("Rye toast", 460), listOf(row.text, store.state.value.data!!.totalKcal))

        // Deleting the queued add removes it from the outbox and restores 300 kcal and 1700
        // remaining.
        go { store.delete(row) }
        idleUntil { store.state.value.queuedCount == 0 }
        assertTrue(Workout.outbox(app).entries.value.isEmpty())
        assertEquals(listOf(300, 1700, 0), listOf(store.state.value.data!!.totalKcal,
            store.state.value.data!!.remainingKcal, store.state.value.queuedCount))
        assertTrue(seen().none { it.contains("/v1/calories") })
    }

    @Test
    fun editsAndDeletesOfAddsInFlightOrJustSentReachTheServerId() {
        val gate = Semaphore(0)
        // Successive POSTs answer with server ids 501, then 502.
        var nextId = 501
        route("GET /v1/calories") { """{"date":"$today"}""" }
        route("POST /v1/calories") {
            gate.tryAcquire(10, TimeUnit.SECONDS)
            """{"entry":{"id":${nextId++},"text":"x","kcal":1}}"""
        }
        for (id in 501..502) {
            route("PUT /v1/calories/$id") { """{"entry":{"id":$id,"text":"x","kcal":1}}""" }
            route("DELETE /v1/calories/$id") { """{"deleted":true}""" }
        }
        val store = Workout.calories(app)
        // Waits until a new POST has been seen, held at the gate, and returns the row as the store
        // shows it, still under its local id.
        fun addInFlight(text: String): CalorieEntry {
            val posts = seen().count { it == "POST /v1/calories" }
            go { store.add(text, 100, null) }
            idleUntil { seen().count { it == "POST /v1/calories" } > posts && store.state.value.data != null }
            return store.state.value.data!!.entries.single { it.text == text }
        }
        // Unlike the lookups in CaloriesJobsTest, keys here include the /workout prefix, and every
        // matching body is returned in order.
        fun body(key: String) = synchronized(requests) {
            requests.filter { "${it.method} ${it.path}".endsWith(key) }.map { it.body.clone().readUtf8() }
        }

        // Edited while its add is being sent: the latest edit goes to the new server id.
        val a = addInFlight("A")
        // Two edits while the add is held; only one PUT is expected, with the second edit's
        // values.
        go { store.update(a, "A1", 110, null, "manual"); store.update(a, "A2", 120, 4, "manual") }
        gate.release()
        idleUntil { seen().contains("PUT /v1/calories/501") }
        assertEquals(listOf("""{"text":"A2","kcal":120,"protein_g":4,"source":"manual"}"""), body("PUT /workout/v1/calories/501"))

        // Edited, then deleted while in flight: only the delete is sent.
        val b = addInFlight("B")
        // The delete overrides the earlier edit, so no PUT to 502 is ever sent.
        go { store.update(b, "B1", 130, null, "manual"); store.delete(b) }
        gate.release()
        idleUntil { seen().contains("DELETE /v1/calories/502") }

        // Just sent (the row still under its local id): edits and deletes go through sentIds.
        go { store.update(a, "A3", 140, null, "manual") }
        idleUntil { body("PUT /workout/v1/calories/501").size == 2 }
        go { store.delete(a) }
        idleUntil { seen().contains("DELETE /v1/calories/501") && Workout.outbox(app).entries.value.isEmpty() }
        // A null protein is sent as the JSON null, not left out.
        assertEquals("""{"text":"A3","kcal":140,"protein_g":null,"source":"manual"}""", body("PUT /workout/v1/calories/501")[1])
        assertTrue(seen().containsAll(listOf("DELETE /v1/calories/502", "DELETE /v1/calories/501")))
        assertTrue(seen().none { it == "PUT /v1/calories/502" })
        assertTrue(Workout.outbox(app).entries.value.isEmpty())
    }
}
