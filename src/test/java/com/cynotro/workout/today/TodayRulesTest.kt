/*
 * Checks the pure functions under the Today screen without launching any UI, using Robolectric
 * only for string resources. Fixtures are built with item and today, and twoSessions is shared by
 * the overlay and day-skip cases. The overlay tests apply queued outbox entries in list order to a
 * server response and check the resulting item states, timestamps and recounted progress. The row
 * tests build TodayState values and compare row keys, header fields and banner ids.
 */
package com.cynotro.workout.today

import com.cynotro.workout.data.Outbox
import com.cynotro.workout.data.OutboxState
import com.cynotro.workout.net.Item
import com.cynotro.workout.net.LoggedSet
import com.cynotro.workout.net.Plan
import com.cynotro.workout.net.Progress
import com.cynotro.workout.net.Session
import com.cynotro.workout.net.SkipInfo
import com.cynotro.workout.net.Target
import com.cynotro.workout.net.TodayResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The pure rules under the Today screen: Overlay, TodayRows, TileText, SetsForm, SkipForm. */
@RunWith(RobolectricTestRunner::class)
class TodayRulesTest {
    /**
     * A fixed time in epoch milliseconds used as the write time, and at is the ISO form Outbox
     * produces, so completedAt and skip.at compare as strings.
     */
    private val t = 1_700_000_000_000L
    private val at = Outbox.iso(t)
    private val res get() = RuntimeEnvironment.getApplication().resources

    /**
     * Position defaults to the id, and the title is "T" plus the id.
     */
    private fun item(id: Int, state: String = "pending", pos: Int = id) = Item(id, pos, "ex$id", "T$id", state = state)
    private fun today(vararg sessions: Session, date: String = "2024-05-06", warning: String? = null, preStart: Boolean = false) =
        TodayResponse(date, plan = Plan(sessions = sessions.toList(), warning = warning, preStart = preStart))
    /**
     * Session 1 holds item 1 done and item 2 pending, and the gym session holds item 3 pending and
     * item 4 already skipped as too_sore.
     */
    private val twoSessions = today(
        Session(1, "morning_micro", items = listOf(item(1, "done"), item(2))),
        Session(2, "gym", items = listOf(item(3), item(4, "skipped").copy(skip = SkipInfo("too_sore")))),
    )
    /**
     * States across all sessions, flattened in order.
     */
    private fun states(r: TodayResponse) = r.plan!!.items.map { it.state }

    @Test
    fun overlayProjectsQueuedItemWritesInOrderAndIgnoresFailed() {
        val base = today(Session(1, "gym", items = listOf(item(1), item(2), item(3, "done"), item(4), item(5, "done"))))
        // Applied in order: 1 pending to done, 2 done by logging sets, 3 done back to pending, 4
        // skipped; the FAILED complete on 4 is ignored so the skip holds, and 5 stays done.
        val entries = listOf(
            Outbox.complete("a", 1, t),
            Outbox.sets("b", 2, listOf(LoggedSet(reps = 10), LoggedSet()), t),
            Outbox.uncomplete("c", 3),
            Outbox.skip("d", 4, "other", "knee", t),
            Outbox.complete("e", 4, t).copy(state = OutboxState.FAILED),
            Outbox.sets("f", 5, listOf(LoggedSet()), t),
        )
        val out = Overlay.apply(base, entries)
        assertEquals(listOf("done", "done", "pending", "skipped", "done"), states(out))
        val items = out.plan!!.items
        assertEquals(at, items[0].completedAt)
        assertEquals(listOf(LoggedSet(reps = 10), LoggedSet()), items[1].loggedSets)
        assertEquals(SkipInfo("other", "knee", at), items[3].skip)
        // Recounted over the result: done are 1, 2 and 5, skipped is 4, total is 5.
        assertEquals(Progress(done = 3, skipped = 1, total = 5), out.progress)
        assertEquals(setOf(1, 2, 3, 4, 5), Overlay.queuedItemIds(entries, base.plan, base.date))
        // When only failed entries are queued, the same instance comes back, not a copy.
        assertTrue(Overlay.apply(base, listOf(entries[4])) === base)
    }

    @Test
    fun overlayProjectsDaySkipsByDateAndScopeAndUnskipsOnlyTheGivenIds() {
        val d = twoSessions.date
        // A skip for session 2 (gym) on this date changes only its pending item 3, and item 4
        // keeps its earlier too_sore info; the skip for another date changes nothing.
        val gymSkip = Outbox.daySkip("a", d, "no_time", null, 2, "gym", t)
        val otherDay = Outbox.daySkip("b", "2024-05-05", "no_time", null, null, null, t)
        val out = Overlay.apply(twoSessions, listOf(gymSkip, otherDay))
        assertEquals(listOf("done", "pending", "skipped", "skipped"), states(out))
        assertEquals(SkipInfo("too_sore"), out.plan!!.items[3].skip)
        assertEquals(Progress(1, 2, 4), out.progress)
        // Only item 3 counts as queued, as the only item the day skip changes.
        assertEquals(setOf(3), Overlay.queuedItemIds(listOf(gymSkip, otherDay), twoSessions.plan, d))

        val wholeDay = Outbox.daySkip("c", d, "no_time", null, null, null, t)
        // The whole-day skip marks items 2 and 3, then the unskip names only item 3, so item 2
        // stays skipped.
        val undoOne = Outbox.dayUnskip("e", d, 2, "gym", listOf(3))
        val out2 = Overlay.apply(twoSessions, listOf(wholeDay, undoOne))
        assertEquals(listOf("done", "skipped", "pending", "skipped"), states(out2))
        assertEquals(setOf(2, 3), Overlay.queuedItemIds(listOf(wholeDay, undoOne), twoSessions.plan, d))
    }

    @Test
    fun bannersFollowTheirPriority() {
        fun ids(s: TodayState, dismissed: Boolean = false) =
            TodayRows.build(s, res, warningDismissed = dismissed).filterIsInstance<Row.Banner>().map { it.id }
        // Every flag is set, along with a warning.
        val all = TodayState(today(date = "2024-05-06", warning = "Heat"), unauthorized = true, stale = true,
            offline = true, replanning = true, replanQueued = true, replanGaveUp = true)
        // Stale hides offline, and updating hides queued and gave_up, while unauthorized and the
        // warning always show.
        assertEquals(listOf("unauth", "stale", "updating", "warning"), ids(all))
        assertEquals(listOf("unauth", "offline", "queued", "warning"), ids(all.copy(stale = false, replanning = false)))
        // With the warning dismissed and every other flag cleared, only gave_up is left.
        assertEquals(listOf("gave_up"), ids(all.copy(unauthorized = false, stale = false, offline = false,
            replanning = false, replanQueued = false), dismissed = true))
    }

    @Test
    fun rowsPerState() {
        // No response and a response without a plan both give no rows, preStart gives one
        // pre-start row, and an empty plan gives a coach row and an empty row.
        assertEquals(emptyList<Row>(), TodayRows.build(TodayState(), res))
        assertEquals(emptyList<Row>(), TodayRows.build(TodayState(TodayResponse("2024-05-06")), res))
        assertEquals(listOf("pre-start"), TodayRows.build(TodayState(today(preStart = true)), res).map { it.key })
        assertEquals(listOf("coach", "empty"), TodayRows.build(TodayState(today()), res).map { it.key })

        val s = today(
            Session(1, "gym", timeHint = "7:00", minutes = 40, items = listOf(item(2, pos = 2), item(1, pos = 1))),
            Session(2, "saturday_bonus", minutes = 10, items = listOf(item(3, "skipped"))),
            Session(3, "mystery"),
        )
        val chips = listOf(ConditionChip(5, "Knee"))
        val rows = TodayRows.build(TodayState(s, conditions = chips), res)
        assertEquals(listOf("coach", "conditions", "session-gym", "tile-1", "tile-2", "session-saturday_bonus", "tile-3",
            "session-mystery"), rows.map { it.key })
        val headers = rows.filterIsInstance<Row.Header>()
        assertEquals(listOf("Gym", "Bonus", "Bonus"), headers.map { it.title })
        // Meta joins the time hint and minutes with " · ", or shows minutes alone.
        assertEquals(listOf("7:00 · 40 min", "10 min"), headers.take(2).map { it.meta })
        // Only saturday_bonus is optional, and it counts as all skipped because its only item is
        // skipped, while the empty session does not.
        assertEquals(listOf(false, true, false), headers.map { it.optional })
        assertEquals(listOf(false, true, false), headers.map { it.allSkipped })
        (rows[0] as Row.Coach).let { assertEquals(listOf(0, 1, 3, 0), listOf(it.done, it.skipped, it.total, if (it.allSkipped) 1 else 0)) }

        // A stale plan disables every skip action and every tile.
        val stale = TodayRows.build(TodayState(s, stale = true), res)
        assertFalse((stale[0] as Row.Coach).canSkip)
        assertTrue(stale.filterIsInstance<Row.Header>().none { it.canSkip })
        assertTrue(stale.filterIsInstance<Row.Tile>().none { it.enabled })
        val allSkipped = today(Session(1, "gym", items = listOf(item(1, "skipped"))))
        assertTrue((TodayRows.build(TodayState(allSkipped), res)[0] as Row.Coach).allSkipped)
    }

    @Test
    fun tileTextFormatsSetsAndSkips() {
        fun s(reps: Int? = null, weight: Double? = null, seconds: Int? = null) = LoggedSet(reps, weight, seconds)
        // Whole weights drop ".0" (125.0 shows as "125"), while 62.5 is kept.
        assertEquals("125 lb x 6, 62.5 lb x 5", TileText.logged(listOf(s(6, 125.0), s(5, 62.5))))
        // When every set with data has only reps, they collapse to "10, 8 reps" and the empty set
        // is dropped, but in a mixed list the bare count stays unitless.
        assertEquals("10, 8 reps", TileText.logged(listOf(s(10), s(), s(8))))
        assertEquals("10, 125 lb x 6", TileText.logged(listOf(s(10), s(6, 125.0))))
        // Seconds show as "45 s", weight with seconds as "20 lb, 30 s", reps with seconds as "3 x
        // 20 s", and weight alone as "135 lb".
        assertEquals("45 s, 20 lb, 30 s, 3 x 20 s, 135 lb", TileText.logged(
            listOf(s(seconds = 45), s(weight = 20.0, seconds = 30), s(3, seconds = 20), s(weight = 135.0))))
        // A list of empty sets only gives null.
        assertNull(TileText.logged(listOf(s())))

        fun skip(reason: String, note: String?) = TileText.skipSummary(item(1, "skipped").copy(skip = SkipInfo(reason, note)))
        // The summary is the reason label plus ": note", but for other it is the note alone,
        // falling back to "Other" when the note is blank; an item that is not skipped gives null.
        assertEquals("Too sore: left knee", skip("too_sore", "left knee"))
        assertEquals("No time", skip("no_time", null))
        assertEquals("left knee", skip("other", "left knee"))
        assertEquals("Other", skip("other", " "))
        assertNull(TileText.skipSummary(item(1)))
    }

    @Test
    fun setsFormFieldsAndParsing() {
        fun f(t: Target?) = SetsForm.fieldsFor(t).let { listOf(it.reps, it.seconds, it.weight) }
        // With no target every field shows: a seconds target shows seconds only, a reps target
        // shows reps and weight, seconds with load shows seconds and weight, and effort alone
        // shows reps.
        assertEquals(listOf(true, true, true), f(null))
        assertEquals(listOf(false, true, false), f(Target(seconds = 30)))
        assertEquals(listOf(true, false, true), f(Target(reps = 10)))
        assertEquals(listOf(false, true, true), f(Target(seconds = 30, loadLb = 20.0)))
        assertEquals(listOf(true, false, false), f(Target(effort = "easy")))

        // Non-numeric reps give null, 9999 s is clamped to 3600, "62,5" reads as 62.5, -5 reps is
        // clamped to 0 and 2000 lb to 1000.
        assertEquals(LoggedSet(null, 62.5, 3600), SetsForm.parseRow("ten", " 9999 ", "62,5"))
        assertEquals(LoggedSet(0, 1000.0, null), SetsForm.parseRow("-5", null, "2000"))
        // Every row blank gives an empty list, but once any row has data all rows are kept as they
        // are, blanks included.
        assertEquals(emptyList<LoggedSet>(), SetsForm.toSets(listOf(LoggedSet(), SetsForm.parseRow("", " ", "x"))))
        val rows = listOf(LoggedSet(), LoggedSet(reps = 8))
        assertEquals(rows, SetsForm.toSets(rows))
    }

    @Test
    fun skipFormNeedsAReasonAndANoteForOther() {
        // A reason is required and must be a known one ("bored" is refused), and a note is
        // required only for other, where a blank one counts as missing.
        assertTrue(SkipForm.isValid("too_sore", null) && SkipForm.isValid("no_time", ""))
        assertTrue(SkipForm.isValid("other", "knee"))
        assertFalse(SkipForm.isValid("other", "  ") || SkipForm.isValid("other", null))
        assertFalse(SkipForm.isValid(null, "knee") || SkipForm.isValid("bored", "knee"))
    }
}
