/*
 * Drives the Calories tab end to end under Robolectric: each test registers server replies with
 * route, opens the tab through openTab, then acts on views and waits with idleUntil until the
 * recorded requests and the rendered rows agree. Replies are closures over local variables, so a
 * later GET echoes what earlier writes changed and the screen can be checked against server state.
 * A Semaphore with no permits holds a POST open, which lets a test look at the queued,
 * not-yet-sent row before the reply arrives. The helpers read the shared requests list under its
 * lock and find views by id, or by type and text for dialogs and snackbars.
 */
package com.cynotro.workout.calories

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cynotro.workout.AppTest
import com.cynotro.workout.MainActivity
import com.cynotro.workout.R
import com.cynotro.workout.data.Workout
import com.cynotro.workout.today.TodayStore
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The calorie log through the Calories tab. */
class CaloriesJobsTest : AppTest() {
    /**
     * Taken in the TodayStore.CHICAGO zone so it matches the date the app calls today, even when
     * the device zone is on another day.
     */
    private val today = LocalDate.now(TodayStore.CHICAGO).toString()
    private lateinit var activity: MainActivity

    /**
     * Entries are spliced raw between the brackets, so callers pass comma-separated entry objects;
     * a null target prints as the JSON literal null, e.g. day(d) yields empty entries, zero totals
     * and "target_kcal":null.
     */
    private fun day(date: String, entries: String = "", total: Int = 0, protein: Int = 0, target: Int? = null) =
        """{"date":"$date","entries":[$entries],"total_kcal":$total,"total_protein_g":$protein,"target_kcal":$target}"""

    /** The date the latest calories read asked for. */
    private fun asked(): String =
        synchronized(requests) { requests.last { it.path!!.contains("/v1/calories?") } }.requestUrl!!.queryParameter("date")!!

    /**
     * Matches on "METHOD path" with the /workout prefix stripped, so key may be a bare path or
     * include the method; the latest match wins, and the body is cloned so the recorded buffer can
     * be read again later.
     */
    private fun lastBody(key: String): String =
        synchronized(requests) { requests.last { "${it.method} ${it.path!!.removePrefix("/workout")}".endsWith(key) } }.body.clone().readUtf8()

    /**
     * Stubs the two reads the main screen makes at launch, switches to the Calories tab and waits
     * until a calories GET was seen and the date label is filled, so every test starts from a
     * loaded day.
     */
    private fun openTab(): View {
        route("GET /v1/today") { """{"date":"$today"}""" }
        route("GET /v1/conditions") { """{"conditions":[]}""" }
        activity = launch()
        activity.findViewById<View>(R.id.caloriesFragment).performClick()
        idleUntil { seen().any { it.startsWith("GET /v1/calories") } && !text(R.id.cal_date).isEmpty() }
        return activity.findViewById(R.id.cal_entries)
    }

    private fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()
    private fun type(id: Int, s: String) = activity.findViewById<EditText>(id).setText(s)
    private fun click(id: Int) { activity.findViewById<View>(id).performClick(); idle() }
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Joins each row's text and meta with " | ", e.g. "Oats | 300 kcal · 10 g protein", so one
     * assertion covers both views of every row.
     */
    private fun metas(list: View): List<String> = (0 until (list as ViewGroup).childCount)
        .map { list.getChildAt(it).findViewById<TextView>(R.id.entry_text).text.toString() + " | " +
            list.getChildAt(it).findViewById<TextView>(R.id.entry_meta).text }
    /**
     * Throws ClassCastException if the latest dialog is not an AlertDialog.
     */
    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Depth-first search returning the first match in pre-order, or null; match is only called on
     * views of the requested type.
     */
    private fun <T : View> find(v: View, type: Class<T>, match: (T) -> Boolean = { true }): T? = when {
        type.isInstance(v) && match(type.cast(v)!!) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type, match) }
        else -> null
    }

    @Test
    fun dayLogWithTotalsAndDayNavigation() {
        val yesterday = LocalDate.parse(today).minusDays(1).toString()
        // Only today's read gets the two entries and a 2000 target; any other date gets an empty
        // day with a null target, which produces the empty state and "No daily target" checked
        // later.
        route("GET /v1/calories") {
            if (asked() == today) day(today, """{"id":1,"text":"Oats","kcal":300,"protein_g":10},
                {"id":2,"text":"Eggs","kcal":200,"protein_g":12,"source":"estimate"}""", 500, 22, 2000)
            else day(asked())
        }
        val list = openTab()
        idleUntil { metas(list).size == 2 }
        assertEquals(listOf("Oats | 300 kcal · 10 g protein", "Eggs | 200 kcal · 12 g protein · AI"), metas(list))
        assertEquals("Today", text(R.id.cal_date))
        assertEquals("500 kcal", text(R.id.cal_total))
        assertEquals("22 g protein", text(R.id.cal_protein))
        // 2000 target minus the 500 kcal total gives 1500 left.
        assertEquals("Target 2000 · 1500 left", text(R.id.cal_target_line))

        // Back twice and forward once lands on yesterday; with the read made when the tab opened
        // that makes at least four calories GETs.
        click(R.id.cal_prev); click(R.id.cal_prev); click(R.id.cal_next)
        idleUntil { seen().count { it.startsWith("GET /v1/calories") } >= 4 && metas(list).isEmpty() }
        assertTrue(seen().contains("GET /v1/calories?date=$yesterday"))
        // Away from today the label shows a date ending in the day of month instead of "Today".
        assertTrue(text(R.id.cal_date).endsWith(" " + LocalDate.parse(yesterday).dayOfMonth))
        assertEquals(listOf(true, true, "No daily target"), listOf(shown(R.id.cal_go_today), shown(R.id.cal_empty), text(R.id.cal_target_line)))

        click(R.id.cal_go_today)
        idleUntil { metas(list).size == 2 }
        assertEquals("Today", text(R.id.cal_date))
        assertEquals(false, shown(R.id.cal_go_today))
    }

    /**
     * The POST reply waits on gate, so between the add and the release the entry exists only on
     * the device.
     */
    @Test
    fun addQueuedUntilSentThenEditDeleteAndUndo() {
        var toast: String? = null
        val gate = Semaphore(0)
        // The GET echoes toast, so every reload shows the server's current version of the row, or
        // nothing once it is deleted.
        route("GET /v1/calories") { day(today, toast.orEmpty()) }
        route("POST /v1/calories") {
            gate.tryAcquire(10, TimeUnit.SECONDS)
            toast = """{"id":3,"date":"$today","text":"Toast","kcal":150,"protein_g":5}"""
            """{"entry":$toast}"""
        }
        route("PUT /v1/calories/3") {
            toast = """{"id":3,"date":"$today","text":"Toast","kcal":180,"protein_g":5}"""
            """{"entry":$toast}"""
        }
        route("DELETE /v1/calories/3") { toast = null; """{"deleted":true}""" }
        val list = openTab()
        type(R.id.cal_text, "Toast"); type(R.id.cal_kcal, "150"); type(R.id.cal_protein_input, "5")
        // With the POST held, the row carries the "Not sent yet" marker, the status counts one
        // unsent write and the text field is cleared.
        click(R.id.cal_add)
        idleUntil { metas(list).size == 1 }
        assertEquals("Toast | 150 kcal · 5 g protein · Not sent yet", metas(list).single())
        assertEquals("1 not sent yet", text(R.id.cal_status))
        assertEquals("", text(R.id.cal_text))

        // One permit lets the held POST answer; the marker then disappears from the row.
        gate.release()
        idleUntil { metas(list) == listOf("Toast | 150 kcal · 5 g protein") }
        assertEquals(listOf("Toast | 150 kcal · 5 g protein"), metas(list))

        // Tap to edit.
        list.findViewById<View>(R.id.entry_content).performClick()
        idle()
        dialog().findViewById<EditText>(R.id.edit_kcal)!!.setText("180")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { metas(list) == listOf("Toast | 180 kcal · 5 g protein") && seen().contains("PUT /v1/calories/3") }
        // The edit is sent as a PUT to the server id with the full row and source "manual".
        assertEquals("""{"text":"Toast","kcal":180,"protein_g":5,"source":"manual"}""", lastBody("/v1/calories/3"))
        assertEquals(listOf("Toast | 180 kcal · 5 g protein"), metas(list))

        // Swipe right past a third of the row: deleted, with an undo that restores it.
        val row = list.findViewById<View>(R.id.entry_content)
        assertTrue(row.width > 0)
        // All three events share one timestamp: down at x=1, then move and up at 0.6 of the row
        // width, e.g. 180 px on a 300 px row.
        val t = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 1f, MotionEvent.ACTION_MOVE to row.width * 0.6f,
                MotionEvent.ACTION_UP to row.width * 0.6f)) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10f, 0))
        }
        // Advances the main looper by 500 ms so the swipe's delayed work runs before the delete is
        // expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        idleUntil { seen().contains("DELETE /v1/calories/3") && metas(list).isEmpty() }
        assertTrue(metas(list).isEmpty() && seen().contains("DELETE /v1/calories/3"))
        val root = activity.window.decorView
        // The snackbar is found by its text anywhere under the decor view.
        assertTrue(find(root, TextView::class.java) { it.text.toString() == "Deleted Toast" } != null)
        // Undo sends a new POST, which waits on the gate like the first; the first permit was used
        // up, so another is released first.
        gate.release()
        find(root, TextView::class.java) { it.text.toString() == "Undo" }!!.performClick()
        idleUntil { metas(list).size == 1 && seen().count { it == "POST /v1/calories" } == 2 }
        // The restored entry carries the edited 180 kcal, not the 150 it was first added with.
        assertTrue(lastBody("POST /v1/calories").contains(""""text":"Toast","kcal":180,"protein_g":5"""))
    }

    @Test
    fun setAndClearTheDailyTarget() {
        var target: Int? = null
        // One 2600 kcal entry, so a 2000 target reads as 600 over.
        route("GET /v1/calories") { day(today, """{"id":1,"text":"Pasta","kcal":2600}""", 2600, 0, target) }
        route("PUT /v1/calories/target") {
            // The first run of digits in the request body becomes the target; a body of
            // {"kcal":null} has none, so target goes back to null.
            target = Regex("\\d+").find(lastBody("/v1/calories/target"))?.value?.toInt()
            """{"target_kcal":$target}"""
        }
        openTab()
        assertEquals("No daily target", text(R.id.cal_target_line))
        click(R.id.cal_set_target)
        find(dialog().window!!.decorView, EditText::class.java)!!.setText("2000")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { target == 2000 && text(R.id.cal_target_line).startsWith("Target") }
        assertEquals("Target 2000 · 600 over", text(R.id.cal_target_line))
        assertEquals(2000, target)

        click(R.id.cal_set_target)
        // Reopening the dialog shows the current target already filled in.
        assertEquals("2000", find(dialog().window!!.decorView, EditText::class.java)!!.text.toString())
        // The neutral button clears the target, sent as kcal null.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // Also waits for the outbox to empty, so the clear is known to have been sent rather than
        // left queued.
        idleUntil { seen().count { it == "PUT /v1/calories/target" } == 2 && target == null &&
            Workout.outbox(app).entries.value.isEmpty() && text(R.id.cal_target_line) == "No daily target" }
        assertEquals("No daily target", text(R.id.cal_target_line))
        assertEquals("""{"kcal":null}""", lastBody("/v1/calories/target"))
    }

    @Test
    fun estimateFillsTheFormAndAddsAsEstimate() {
        route("GET /v1/calories") { day(today) }
        // The second item has no quantity and no protein, which the note rendering below has to
        // omit.
        route("POST /v1/calories/estimate") {
            """{"estimate":{"title":"Oats with milk","kcal":420,"protein_g":15,"confidence":"medium",
              "note":"Typical bowl","items":[{"name":"Oats","quantity":"1 cup","kcal":300,"protein_g":10},
              {"name":"Milk","kcal":120}]}}"""
        }
        route("POST /v1/calories") { """{"entry":{"id":9,"text":"Oats with milk","kcal":420}}""" }
        openTab()
        type(R.id.cal_describe, "bowl of oats with milk")
        click(R.id.cal_estimate)
        idleUntil { text(R.id.cal_kcal).isNotEmpty() }
        assertEquals("""{"text":"bowl of oats with milk"}""", lastBody("/v1/calories/estimate"))
        // The form takes the estimate's title, not the description that was typed.
        assertEquals(listOf("420", "15", "Oats with milk"),
            listOf(text(R.id.cal_kcal), text(R.id.cal_protein_input), text(R.id.cal_text)))
        // An item without quantity loses the parentheses and one without protein loses the protein
        // part.
        assertEquals("AI estimate (medium confidence): Typical bowl\n\n" +
            "• Oats (1 cup) — 300 kcal, 10 g protein\n• Milk — 120 kcal", text(R.id.cal_estimate_note))

        click(R.id.cal_add)
        idleUntil { seen().contains("POST /v1/calories") }
        // An entry added right after an estimate is sent with source "estimate".
        assertTrue(lastBody("POST /v1/calories").contains(""""source":"estimate""""))

        // Photos: four at most in all, however many a later pick brings.
        val photos = listOf(R.drawable.ic_photo, R.drawable.ic_chat, R.drawable.ic_info, R.drawable.ic_mic,
            R.drawable.ic_play, R.drawable.ic_pause, R.drawable.ic_skip).map { Uri.parse("android.resource://${app.packageName}/$it") }
        // Picks of three and then four photos, seven in all, while the strip must end with four.
        for (pick in listOf(photos.take(3), photos.drop(3))) {
            click(R.id.cal_add_photos)
            // Builds a multi-item ClipData as a multi-select picker returns it: the first URI
            // starts the clip, the rest are added as items.
            val clip = ClipData.newRawUri(null, pick[0]).apply { pick.drop(1).forEach { addItem(ClipData.Item(it)) } }
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
                Activity.RESULT_OK, Intent().apply { clipData = clip })
            // Waits until the preparing note is gone before the next pick or the count.
            idleUntil { !shown(R.id.cal_estimate_note) || text(R.id.cal_estimate_note) != app.getString(R.string.cal_photo_preparing) }
        }
        assertEquals(4, activity.findViewById<ViewGroup>(R.id.cal_photos).childCount)
    }
}
