/*
 * Runs the Today screen end to end inside MainActivity, with /v1/today and /v1/conditions routed
 * to the mock server and answered by lambdas that read captured test variables. A mutation route
 * flips such a variable (state, sets, skip, version), so the next /today fetch shows the server's
 * new view. waitFor steps the main looper on Robolectric's fake clock while HTTP completes on real
 * threads, polling a condition under a ten-second real-time cap. Views are found by exact visible
 * text across the activity window, dialog-fragment windows and the latest shown dialog, so tests
 * act on labels as a user would. Request checks strip the /workout prefix and match "METHOD path"
 * by suffix.
 */
package com.cynotro.workout.today

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cynotro.workout.AppTest
import com.cynotro.workout.MainActivity
import com.cynotro.workout.R
import com.cynotro.workout.data.Stamped
import com.cynotro.workout.data.Workout
import com.cynotro.workout.net.TodayResponse
import com.cynotro.workout.net.workoutJson
import com.google.android.material.button.MaterialButtonToggleGroup
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** The Today screen from MainActivity. Tall screen: every row laid out; today/ instrumented: the sheet's timers use Robolectric's clock. */
@Config(qualifiers = "h2000dp", instrumentedPackages = ["com.cynotro.workout.today"])
class TodayJobsTest : AppTest() {
    /**
     * Computed on each access, so every plan is dated the app's own today unless a test changes
     * the date.
     */
    private val date get() = Workout.today(app).todayDate().toString()

    /**
     * The id also serves as position, and more is spliced after prescription, so it must begin
     * with a comma, e.g. ,"state":"done".
     */
    private fun item(id: Int, title: String, more: String = "") =
        """{"id":$id,"position":$id,"exercise_id":"ex$id","title":"$title","prescription":"3x10"$more}"""

    /**
     * Wraps the items in a single 40-minute gym session, and more is spliced after rationale under
     * the same leading-comma rule.
     */
    private fun plan(items: String, more: String = "", summary: String = "Easy day", state: String = "ready") =
        """{"date":"$date","state":"$state","plan":{"version":1,"coach_summary":"$summary",
          "rationale":"Because rest"$more,"sessions":[{"id":1,"kind":"gym","minutes":40,"items":[$items]}]}}"""

    private fun mutation(id: Int, title: String, more: String) = """{"item":${item(id, title, more)}}"""

    /** Routes /today and /conditions, launches and waits for [shown]. */
    private fun open(conditions: () -> String = { "[]" }, shown: String = "Easy day", today: () -> String): MainActivity {
        route("GET /v1/today", body = today)
        route("GET /v1/conditions") { """{"conditions":${conditions()}}""" }
        return launch().also { a -> waitFor { find(a, shown) != null } }
    }

    /**
     * Advances the main looper's fake clock by ms, running every task that falls due in that span.
     */
    private fun step(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper on (fake time) until [done]; HTTP runs in real time. */
    private fun waitFor(stepMs: Long = 100, done: () -> Boolean) {
        // The deadline is real time, and the 5 ms sleep lets server and client threads progress
        // between fake-time steps, so a stuck condition fails after about ten seconds with the
        // message below.
        val end = System.nanoTime() + 10_000_000_000
        while (!done() && System.nanoTime() < end) step(stepMs).also { Thread.sleep(5) }
        assertTrue("condition not reached", done())
    }

    /**
     * The latest dialog is included only while it shows, which covers AlertDialogs that no
     * fragment hosts, such as the condition-chip confirmation.
     */
    private fun roots(a: MainActivity): List<View> =
        listOf(a.window.decorView) + fm(a).fragments.mapNotNull { (it as? DialogFragment)?.dialog?.window?.decorView } +
            listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    /**
     * Depth-first, and only shown TextViews with an exact text match count, so hidden or collapsed
     * rows never match.
     */
    private fun find(v: View, text: String): TextView? = when {
        v is TextView && v.isShown && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    private fun find(a: MainActivity, text: String) = roots(a).firstNotNullOfOrNull { find(it, text) }
    /**
     * performClick returns true only when a listener handled the click, and the text serves as the
     * failure message.
     */
    private fun click(a: MainActivity, text: String) = assertTrue(text, find(a, text)!!.performClick())
    /**
     * Sheets and dialogs are added to the nav host fragment's child fragment manager, not to the
     * activity's.
     */
    private fun fm(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager

    /**
     * Walks up the parents from the title until it reaches the tile card, and throws if the title
     * is not inside one.
     */
    private fun tile(a: MainActivity, title: String): View =
        generateSequence<View>(find(a, title)!!) { it.parent as View }.first { it.id == R.id.tile_card }

    private fun dialog(a: MainActivity, tag: String): Dialog = (fm(a).findFragmentByTag(tag) as DialogFragment).dialog!!
    /**
     * Locked because server threads append to requests, and last returns the newest match, e.g.
     * "POST /v1/items/11/complete" matches key "/complete".
     */
    private fun sent(key: String) = synchronized(requests) { requests.last { "${it.method} ${it.path!!.removePrefix("/workout")}".endsWith(key) } }
    /**
     * clone() leaves the recorded buffer unread, so body can be read twice, as in the assertion
     * messages below.
     */
    private fun body(key: String) = sent(key).body.clone().readUtf8()
    private fun hasSent(key: String) = seen().any { it.endsWith(key) }

    @Test
    fun todayPollsWhileBuildingThenShowsThePlan() {
        // The first poll returns generating and the second returns the ready plan with a warning.
        var calls = 0
        val a = open(conditions = { """[{"id":5,"text":"Sore knee"}]""" }, shown = "Building today's plan…") {
            if (++calls == 1) """{"date":"$date","state":"generating"}"""
            else plan(item(11, "Goblet squat"), more = ""","warning":"Heat advisory"""")
        }
        assertTrue(a.findViewById<View>(R.id.today_empty_spinner).isShown)
        // Steps of 500 ms let the polling retry quickly in fake time, and exactly two calls shows
        // that polling stops once the plan is ready.
        waitFor(500) { find(a, "Goblet squat") != null }
        assertEquals(2, calls)
        // Summary, progress, warning, condition chip, session header from kind "gym", minutes and
        // prescription must all be visible.
        for (t in listOf("Easy day", "0 of 1 done", "Heat advisory", "Sore knee", "Gym", "40 min", "3x10")) {
            assertNotNull(t, find(a, t))
        }
    }

    @Test
    fun todayEmptyAndReadOnlyStatesSayWhy() {
        // Without a token the screen shows the unpaired state and sends no request at all.
        settings().token = null
        val a = launch()
        assertNotNull(find(a, "Not paired yet"))
        click(a, "Open settings")
        step()
        assertEquals(R.id.settingsFragment, a.navController.currentDestination!!.id)
        assertTrue(requests.isEmpty())

        // A cached plan from yesterday with the server down: stale banner, not offline, tiles read-only.
        settings().token = "tok"
        // An address expected to refuse connections, so the fetch fails and the state turns
        // offline.
        settings().baseUrl = "http://127.0.0.1:1"
        val old = workoutJson.decodeFromString(TodayResponse.serializer(), plan(item(11, "Goblet squat")))
            .copy(date = LocalDate.parse(date).minusDays(1).toString())
        runBlocking { Workout.cache(app).write("today.json", Stamped.serializer(TodayResponse.serializer()), Stamped(1L, old)) }
        // Drops the in-memory Workout so that the next launch loads the cache just written.
        Workout.resetForTest()
        val b = launch()
        waitFor { Workout.today(app).state.value.offline }
        assertNotNull(find(b, "This is the plan for ${TodayRows.dateLabel(old.date)}. Pull down to get today's."))
        // Only one banner shows, because stale outranks offline (see bannersFollowTheirPriority).
        assertTrue(b.findViewById<ViewGroup>(R.id.today_banners).childCount == 1)
        assertFalse(tile(b, "Goblet squat").isEnabled)
    }

    @Test
    fun tapTileMarksDoneAndUndoSendsItBack() {
        // The complete and uncomplete routes flip state, so each refetch of /today matches the
        // write.
        var state = "pending"
        val a = open { plan(item(11, "Goblet squat", ""","state":"$state"""")) }
        route("POST /v1/items/11/complete") { state = "done"; mutation(11, "Goblet squat", ""","state":"done"""") }
        route("POST /v1/items/11/uncomplete") { state = "pending"; mutation(11, "Goblet squat", "") }
        tile(a, "Goblet squat").performClick()
        // The snackbar, the request and the recounted progress must all appear.
        waitFor { find(a, "Marked done") != null && hasSent("/v1/items/11/complete") && find(a, "1 of 1 done") != null }
        assertNotNull(sent("/complete").getHeader("Idempotency-Key"))
        // The complete body carries an "at" timestamp, and each write carries an Idempotency-Key.
        assertTrue(body("/complete").contains("\"at\":\""))
        click(a, "Undo")
        waitFor { hasSent("/v1/items/11/uncomplete") && find(a, "0 of 1 done") != null }
    }

    @Test
    fun longPressLogsSetsOnTheTileAndServer() {
        var sets = "[]"
        // A lambda, so each response rebuilds the item with the current sets.
        val more = { ""","targets":[{"reps":10,"load_lb":125}],"logged_sets":$sets""" }
        val a = open { plan(item(11, "Goblet squat", more())) }
        route("PUT /v1/items/11/sets") { sets = """[{"reps":10,"weight":125.0}]"""; mutation(11, "Goblet squat", more()) }
        // The long press opens TileSheet, and step() lets its fragment transaction run.
        assertTrue(tile(a, "Goblet squat").performLongClick())
        step()
        val sheet = fm(a).findFragmentByTag(TileSheet.TAG)!!.requireView()
        // Set rows tag their fields by kind and index, so "-0" is the first set.
        sheet.findViewWithTag<EditText>("reps-0").setText("10")
        sheet.findViewWithTag<EditText>("weight-0").setText("125")
        sheet.findViewById<View>(R.id.btn_save_sets).performClick()
        waitFor { hasSent("/v1/items/11/sets") && find(a, "Logged: 125 lb x 10") != null }
        assertTrue(body("/sets"), body("/sets").contains(""""sets":[{"reps":10,"weight":125.0}]"""))
        assertNotNull(sent("/sets").getHeader("Idempotency-Key"))
        // Saving closes the sheet.
        assertNull(fm(a).findFragmentByTag(TileSheet.TAG))
    }

    @Test
    fun tileSheetStopwatchAndSpokenCountdown() {
        val a = open { plan(item(11, "Goblet squat")) }
        tile(a, "Goblet squat").performLongClick()
        step()
        val sheet = fm(a).findFragmentByTag(TileSheet.TAG)!!.requireView()
        fun shown(id: Int) = sheet.findViewById<TextView>(id).text.toString()
        sheet.findViewById<View>(R.id.btn_stopwatch_toggle).performClick()
        // 61.5 s of fake time shows "1:01", so the fraction of a second is dropped.
        step(61_500)
        assertEquals("1:01", shown(R.id.stopwatch_time))

        sheet.findViewById<MaterialButtonToggleGroup>(R.id.countdown_presets).check(R.id.btn_countdown_15)
        assertEquals("0:15", shown(R.id.countdown_time))
        sheet.findViewById<View>(R.id.btn_countdown_toggle).performClick()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        step(6_000)
        // Six seconds into a 15 s countdown it shows 0:09, and "Ten seconds" has been spoken once.
        assertEquals("0:09", shown(R.id.countdown_time))
        assertEquals(listOf("Ten seconds"), tts.spokenTextList)
        step(10_000)
        // Ten more seconds would pass zero, but it shows 0:00 and then says "Time"; QUEUE_FLUSH
        // means each cue replaces any speech still queued.
        assertEquals("0:00", shown(R.id.countdown_time))
        assertEquals(listOf("Ten seconds", "Time"), tts.spokenTextList)
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
    }

    @Test
    fun skipFromTileSheetNeedsANoteForOther() {
        var skip = ""
        val a = open { plan(item(11, "Goblet squat", skip)) }
        route("POST /v1/items/11/skip") {
            skip = ""","state":"skipped","skip":{"reason":"other","note":"Knee"}"""; mutation(11, "Goblet squat", skip)
        }
        tile(a, "Goblet squat").performLongClick()
        step()
        // The skip button in the tile sheet opens SkipDialog.
        fm(a).findFragmentByTag(TileSheet.TAG)!!.requireView().findViewById<View>(R.id.btn_skip).performClick()
        step()
        val d = dialog(a, SkipDialog.TAG) as AlertDialog
        val confirm = d.getButton(DialogInterface.BUTTON_POSITIVE)
        // Confirm stays disabled with no reason, stays disabled for Other until a note is typed,
        // and a hint asks for that note.
        assertFalse(confirm.isEnabled)
        d.findViewById<MaterialButtonToggleGroup>(R.id.skip_reasons)!!.check(R.id.skip_other)
        assertFalse(confirm.isEnabled)
        assertNotNull(find(a, "Add a note for \"Other\""))
        // The padded note is trimmed: the body and the tile both show "Knee".
        d.findViewById<EditText>(R.id.skip_note)!!.setText(" Knee ")
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        waitFor { hasSent("/v1/items/11/skip") && find(a, "Skipped: Knee") != null }
        assertTrue(body("/skip"), body("/skip").contains(""""reason":"other","note":"Knee","at":"""))
    }

    @Test
    fun skipTheDayThenUndoRestoresExactlyThoseItems() {
        var skipped = false
        // The first item is done, and the other two read as skipped once the day-skip route has
        // run.
        val st = { if (skipped) ""","state":"skipped","skip":{"reason":"no_time"}""" else "" }
        val a = open {
            plan(item(11, "Squat", ""","state":"done"""") + "," + item(12, "Lunge", st()) + "," + item(13, "Plank", st()))
        }
        route("POST /v1/days/$date/skip") { skipped = true; """{"changed_item_ids":[12,13]}""" }
        route("POST /v1/days/$date/unskip") { skipped = false; """{"changed_item_ids":[12,13]}""" }
        // Position 0 holds the coach row (see rowsPerState), and its long press opens the day-skip
        // dialog.
        assertTrue(a.findViewById<RecyclerView>(R.id.today_list).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick())
        step()
        val d = dialog(a, SkipDialog.TAG) as AlertDialog
        // The count excludes the item already done: two of three.
        assertNotNull(find(a, "Skips the 2 exercises not done yet."))
        d.findViewById<MaterialButtonToggleGroup>(R.id.skip_reasons)!!.check(R.id.skip_no_time)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { hasSent("/v1/days/$date/skip") && find(a, "Skipped 2 exercises") != null && find(a, "1 of 3 done · 2 skipped") != null }
        assertTrue(body("/skip"), body("/skip").startsWith("""{"reason":"no_time","at":"""))
        click(a, "Undo")
        waitFor { hasSent("/v1/days/$date/unskip") && find(a, "1 of 3 done") != null }
        // Unskip sends exactly the ids the skip response listed as changed.
        assertEquals("""{"item_ids":[12,13]}""", body("/unskip"))
    }

    @Test
    fun conditionToTheCoachReplansAndShowsTheNewPlan() {
        var conditions = "[]"
        // 1 is the first plan, the POST sets 2, and the next fetch returns generating and moves to
        // 3, so the following poll returns the new plan.
        var version = 1
        val a = open(conditions = { conditions }) {
            when (version) {
                1 -> plan(item(11, "Goblet squat"))
                2 -> { version = 3; plan(item(11, "Goblet squat"), state = "generating") }
                else -> plan(item(12, "Glute bridge"), summary = "Knee-friendly day")
            }
        }
        route("POST /v1/conditions") {
            conditions = """[{"id":5,"text":"Sore knee"}]"""; version = 2
            """{"condition":{"id":5,"text":"Sore knee"},"plan":{"state":"generating"}}"""
        }
        a.findViewById<View>(R.id.btn_condition).performClick()
        step()
        val sheet = fm(a).findFragmentByTag(CoachInputSheet.TAG)!!.requireView()
        val send = sheet.findViewById<View>(R.id.btn_coach_send)
        // Send is disabled while the field is empty, and the padded text is trimmed in the body,
        // which also asks for a replan.
        assertFalse(send.isEnabled)
        sheet.findViewById<EditText>(R.id.coach_input).setText("  Sore knee ")
        send.performClick()
        waitFor { find(a, "Updating your plan…") != null }
        waitFor { find(a, "Knee-friendly day") != null && find(a, "Sore knee") != null }
        assertEquals("""{"text":"Sore knee","replan":true}""", body("POST /v1/conditions"))
        // The updating banner is gone once the replanned plan arrives.
        assertNull(find(a, "Updating your plan…"))
        assertNotNull(find(a, "Glute bridge"))
    }

    @Test
    fun tapConditionChipConfirmsAndResolvesIt() {
        var conditions = """[{"id":5,"text":"Sore knee"}]"""
        val a = open(conditions = { conditions }, shown = "Sore knee") { plan(item(11, "Goblet squat")) }
        // Resolving empties the captured list, so the refetched conditions drop the chip.
        routes["DELETE /v1/conditions/5"] = { conditions = "[]"; json("""{"condition":{"id":5,"active":false}}""") }
        click(a, "Sore knee")
        step()
        // The confirmation is a plain AlertDialog, found through ShadowDialog rather than the
        // fragment manager.
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotNull(find(a, "Remove \"Sore knee\" from your conditions?"))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { find(a, "Sore knee") == null }
        assertTrue(hasSent("DELETE /v1/conditions/5"))
    }

    @Test
    fun pullToRefreshRegeneratesAFallbackPlan() {
        var fresh = false
        val a = open {
            if (fresh) plan(item(12, "Glute bridge"), summary = "Fresh day")
            else plan(item(11, "Goblet squat"), more = ""","source":"fallback"""")
        }
        route("POST /v1/plan/regenerate") { fresh = true; """{"plan":{"state":"generating"}}""" }
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.today_refresh)
        swipe.isRefreshing = true
        // Setting isRefreshing does not call the listener, so the test reads the private mListener
        // by reflection and calls onRefresh itself.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The spinner must stop once the fresh plan shows.
        waitFor { find(a, "Fresh day") != null && !swipe.isRefreshing }
        assertEquals("""{"trigger":"manual","reason":"pull to refresh"}""", body("/v1/plan/regenerate"))
    }

    @Test
    fun whyTogglesAndBannerActions() {
        val a = open { plan(item(11, "Goblet squat", ""","why":"Builds legs""""), more = ""","warning":"Heat advisory"""") }
        // The plan-level toggle shows and hides the rationale, the item's "Why?" shows its own
        // text, and Dismiss removes the warning.
        click(a, "Why this plan?")
        step()
        assertNotNull(find(a, "Because rest"))
        click(a, "Hide why")
        step()
        assertNull(find(a, "Because rest"))
        click(a, "Why?")
        step()
        assertNotNull(find(a, "Builds legs"))
        assertNotNull(find(a, "Heat advisory"))
        click(a, "Dismiss")
        step()
        assertNull(find(a, "Heat advisory"))

        // A 401 on a write shows the re-pair banner, whose action opens Settings.
        route("POST /v1/items/11/complete", code = 401) { """{"error":{"code":"unauthorized","message":"bad token"}}""" }
        tile(a, "Goblet squat").performClick()
        waitFor { find(a, "The server no longer accepts this phone. Pair again in Settings.") != null }
        click(a, "Open settings")
        step()
        assertEquals(R.id.settingsFragment, a.navController.currentDestination!!.id)
    }
}
