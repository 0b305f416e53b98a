/*
 * Tests the History tab and the HistoryStore and HistoryRows classes behind it, using routed
 * /v1/days responses. The tall screen qualifier gives the list room to lay out every row,
 * including expanded items. texts walks a view tree depth-first and collects the text of each
 * TextView that is shown, so assertions read what is on screen in order. pull calls the
 * SwipeRefreshLayout listener through reflection, firing a refresh without a swipe gesture. The
 * store test swaps in a fixed clock and turns the server on and off to check the offline,
 * unauthorized, loaded and fetchedAt fields.
 */
package com.cynotro.workout.history

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cynotro.workout.AppTest
import com.cynotro.workout.MainActivity
import com.cynotro.workout.R
import com.cynotro.workout.data.DiskCache
import com.cynotro.workout.data.Workout
import com.cynotro.workout.net.DayEntry
import com.cynotro.workout.net.Item
import com.cynotro.workout.net.Plan
import com.cynotro.workout.net.Session
import com.cynotro.workout.today.TodayStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1600dp")
class HistoryJobsTest : AppTest() {
    /**
     * The date is taken in the Chicago zone, the same one TodayStore uses, so the range checked
     * below matches the dates the app requests.
     */
    private val today = LocalDate.now(TodayStore.CHICAGO)
    /**
     * Builds the header text for a day a given number of days back, in the weekday, short month
     * and day-of-month pattern of the default locale.
     */
    private fun title(daysAgo: Long) =
        today.minusDays(daysAgo).format(DateTimeFormatter.ofPattern("EEEE, MMM d", Locale.getDefault()))

    private fun days(vararg entries: String) = """{"days":[${entries.joinToString(",")}]}"""
    /**
     * The items are listed out of position order on purpose; the expanded rows below show Goblet
     * squat (position 1) before Cable row (position 2).
     */
    private val legDay = """{"date":"${today.minusDays(1)}","progress":{"done":1,"skipped":0,"total":2},
        "plan":{"sessions":[{"id":1,"kind":"gym","items":[
          {"id":12,"position":2,"exercise_id":"row","title":"Cable row"},
          {"id":11,"position":1,"exercise_id":"squat","title":"Goblet squat","prescription":"3x10","state":"done"}]}]}}"""

    private fun openHistory(): MainActivity = launch().also {
        it.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.historyFragment
        idle()
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.isShown) listOf(v.text.toString()) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun pull(activity: MainActivity) {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.history_refresh)
        // mListener is a private field, so it is made accessible and invoked directly, which
        // triggers the same refresh a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** The last 14 days, newest first; a tap expands a day to its items; a pull reloads. */
    @Test
    fun historyTabListsDaysExpandsAndRefreshes() {
        // The second day has only a date and no plan, so it is shown as "Rest day".
        route("GET /v1/days") { days(legDay, """{"date":"${today.minusDays(2)}"}""") }
        val activity = openHistory()
        val list = activity.findViewById<RecyclerView>(R.id.history_list)
        idleUntil { list.childCount == 2 }
        // The request covers 14 days: from 13 days ago through today.
        assertTrue(seen().contains("GET /v1/days?from=${today.minusDays(13)}&to=$today"))
        assertEquals(listOf(title(1), "1 done · 0 skipped · 2 planned", title(2), "Rest day"), texts(list))

        list.getChildAt(0).findViewById<View>(R.id.day_card).performClick()
        idle()
        // These are the expanded rows: the session label, squat's title and prescription, and
        // row's title. The last entry is a blank TextView that is still shown inside the Cable row
        // row.
        val items = listOf("Gym", "Goblet squat", "3x10", "Cable row", "")
        assertEquals(listOf(title(1), "1 done · 0 skipped · 2 planned") + items + listOf(title(2), "Rest day"), texts(list))

        route("GET /v1/days") { days("""{"date":"$today"}""", legDay) }
        pull(activity)
        idleUntil { texts(list).firstOrNull() == title(0) }
        // After the reload, the leg day is still expanded, so the expanded state is kept by date
        // across refreshes.
        assertEquals(listOf(title(0), "Rest day", title(1), "1 done · 0 skipped · 2 planned") + items, texts(list))
        // Exactly two fetches happened: the one when the tab opened and the one from the pull.
        assertEquals(2, seen().count { it.startsWith("GET /v1/days") })
    }

    /** Offline with nothing saved, then a rejected token, each say so on the empty list. */
    @Test
    fun historyTellsOfflineAndUnauthorized() {
        // No server can be reached and nothing has been cached, so the empty view shows the
        // offline text.
        settings().baseUrl = "http://127.0.0.1:1"
        val activity = openHistory()
        val empty = activity.findViewById<TextView>(R.id.history_empty)
        idleUntil { empty.isShown }
        assertEquals("Offline, and no plan saved yet.", empty.text.toString())

        settings().baseUrl = server.url("/workout").toString()
        route("GET /v1/days", 401) { """{"error":{"code":"unauthorized"}}""" }
        pull(activity)
        val unauthorized = activity.getString(R.string.today_unauthorized)
        idleUntil { empty.text.toString() == unauthorized }
        assertEquals(unauthorized, empty.text.toString())
        assertTrue(empty.isShown)
    }

    @Test
    fun storeShowsSavedDaysOfflineAndASuccessClearsTheFlags() = runBlocking {
        route("GET /v1/days") { days(legDay) }
        val cache = DiskCache(File(app.filesDir, "h"))
        val api = Workout.api(app)
        // The first store fetches successfully with its clock at 1000, which saves the days to the
        // cache directory.
        HistoryStore(api, cache, clock = { 1_000L }).refresh()

        settings().baseUrl = "http://127.0.0.1:1"
        // A new store on the same cache, with its clock at 9000 and no server reachable, starts
        // out with nothing in memory.
        val cold = HistoryStore(api, cache, clock = { 9_000L })
        cold.refresh()
        cold.state.value.let {
            assertEquals(listOf("${today.minusDays(1)}"), it.days.map { d -> d.date })
            assertEquals(listOf(true, false, true, false), listOf(it.offline, it.unauthorized, it.loaded, it.loading))
            // fetchedAt keeps the time of the saved fetch (1000), not the time of this failed
            // refresh.
            assertEquals(1_000L, it.fetchedAt)
        }

        settings().baseUrl = server.url("/workout").toString()
        route("GET /v1/days", 401) { "{}" }
        cold.refresh()
        // A 401 response clears the offline flag and sets the unauthorized flag.
        assertEquals(listOf(false, true), cold.state.value.let { listOf(it.offline, it.unauthorized) })
        route("GET /v1/days") { days() }
        cold.refresh()
        // A successful fetch with no days resets the state to its defaults, except that loaded is
        // true and fetchedAt is the new clock value, so both error flags are cleared.
        assertEquals(HistoryState(loaded = true, fetchedAt = 9_000L), cold.state.value)
    }

    @Test
    fun rowsKeepDayOrderAndLabelEachSessionsFirstItem() {
        fun item(id: Int, pos: Int) = Item(id = id, position = pos, exerciseId = "e$id", title = "t$id")
        val plan = Plan(sessions = listOf(
            Session(kind = "gym", items = listOf(item(2, 2), item(1, 1))),
            Session(kind = "evening_micro", items = listOf(item(3, 1))),
        ))
        val days = listOf(DayEntry("d3", plan = plan), DayEntry("d2", plan = plan), DayEntry("d1"))
        // Days d3 and d1 are expanded, but d1 has no plan, so only d3 produces item rows; the
        // label function upper-cases each session's kind.
        val rows = HistoryRows.build(days, setOf("d3", "d1")) { it.uppercase() }

        // Within d3, items are sorted by position (1 before 2, even though they are listed as 2,
        // 1), and session order is kept, so item 3 from the evening session comes last. d2 is
        // collapsed and yields only its day row.
        assertEquals(listOf("day-d3", "item-d3-1", "item-d3-2", "item-d3-3", "day-d2", "day-d1"), rows.map { it.key })
        // Only the first item of each session carries a label, so the second gym item gets null.
        assertEquals(listOf("GYM", null, "EVENING_MICRO"),
            rows.filterIsInstance<HistoryRow.ItemRow>().map { it.sessionLabel })
        assertEquals(listOf(true, false, true), rows.filterIsInstance<HistoryRow.Day>().map { it.expanded })
    }
}
