/*
 * Drives three exercise screens through the real activity against the mock server: the detail
 * sheet with photo polling, the ask-the-coach sheet with its kept thread and failure notices, and
 * the demo video screen with its failure, retry and playback. launchToday routes a plan with one
 * gym item (id 11, exercise squat) and waits for its tile, which gives the tests something to tap.
 * Sheets are looked up by tag in the nav host's child fragment manager. Delayed polls are driven
 * by moving the paused main looper's clock with advance rather than by waiting in real time. The
 * activity controller is kept in a field so the ask test can recreate the activity while a request
 * is still open.
 */
package com.cynotro.workout.exercise

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.cynotro.workout.AppTest
import com.cynotro.workout.MainActivity
import com.cynotro.workout.R
import com.cynotro.workout.notify.DailyPlan
import com.cynotro.workout.today.AskSheet
import com.cynotro.workout.today.AskThreads
import com.cynotro.workout.today.TileSheet
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Exercise details and photos, ask the coach, demo video. */
class ExerciseJobsTest : AppTest() {
    /**
     * Set by launchToday and used by the ask test to recreate the activity; it is only initialised
     * on that path.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun launchToday(): MainActivity {
        // The plan is dated with DailyPlan.todayDate at the current time, so the app takes it as
        // today's plan and renders its tile.
        route("GET /v1/today") {
            """{"date":"${DailyPlan.todayDate(System.currentTimeMillis())}","plan":{"version":1,"sessions":[
              {"id":1,"kind":"gym","title":"Gym","items":[{"id":11,"exercise_id":"squat","title":"Goblet squat",
               "prescription":"3x10","exercise":{"name":"Goblet squat","common":false}}]}]}}"""
        }
        route("GET /v1/conditions") { """{"conditions":[]}""" }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get().also { idle() }
        // The list fills in after the fetch returns, so the test waits until the first tile card
        // has been laid out before it clicks anything.
        idleUntil { activity.findViewById<RecyclerView>(R.id.today_list).findViewById<View>(R.id.tile_card) != null }
        return activity
    }

    /**
     * The !! makes the test fail at once if the nav host fragment is missing.
     */
    private fun MainActivity.sheets(): FragmentManager =
        supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager

    private fun MainActivity.tile(id: Int): View = findViewById<RecyclerView>(R.id.today_list).findViewById(id)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * idleFor moves the main looper's clock forward and runs every task posted for a time up to
     * that point, which is how the delayed photo and video polls get to fire.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun infoButtonShowsDetailsAndPollsPendingPhotos() {
        // A JSON fragment without its outer braces, spliced into both responses below, so only the
        // photo fields differ between the first and later fetches.
        val detail = """"id":"squat","name":"Goblet squat","common":false,"cues":["Chest up","Knees out"],
            "default_prescription":"3x10","last_logged":{"date":"2024-05-01","logged_sets":[{"reps":10,"weight":35}]}"""
        var fetches = 0
        route("GET /v1/exercises/squat") {
            // fetches++ == 0 holds only on the first call, so the first fetch reports photos as
            // pending and every later fetch returns two photos.
            if (fetches++ == 0) """{"exercise":{$detail,"photos":[],"photos_pending":true}}"""
            else """{"exercise":{$detail,"photos":[{"url":"/media/a.jpg"},{"url":"/media/b.jpg"}]}}"""
        }
        val activity = launchToday()
        activity.tile(R.id.tile_info).performClick()
        idle()
        val sheet = activity.sheets().findFragmentByTag(ExerciseSheet.TAG)!!.requireView()
        idleUntil { sheet.text(R.id.exercise_cues).isNotEmpty() }
        assertEquals("Goblet squat", sheet.text(R.id.exercise_name))
        assertEquals("•  Chest up\n•  Knees out", sheet.text(R.id.exercise_cues))
        assertEquals("3x10", sheet.text(R.id.exercise_prescription))
        // Built from last_logged: weight 35 and reps 10 of the first logged set, followed by the
        // logged date in parentheses.
        assertEquals("Last: 35 lb x 10 (2024-05-01)", sheet.text(R.id.exercise_last))
        assertEquals(app.getString(R.string.exercise_photos_pending), sheet.text(R.id.exercise_photo_status))
        assertTrue(sheet.findViewById<View>(R.id.exercise_photo_status).visibility == View.VISIBLE)

        // The next fetch comes 8 s later and brings the photos; then polling stops.
        advance(8)
        // The second fetch, which the advance(8) above lets run, brings the two photos.
        val photos = sheet.findViewById<RecyclerView>(R.id.exercise_photos)
        idleUntil { photos.adapter!!.itemCount == 2 }
        assertEquals(2, photos.adapter!!.itemCount)
        assertEquals(View.VISIBLE, photos.visibility)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.exercise_photo_status).visibility)
        // Twenty more seconds pass with the fetch count still at 2, which shows that polling
        // stopped once the photos had arrived.
        advance(20)
        assertEquals(2, fetches)

        // TileSheet's Photos button opens the same sheet.
        (activity.sheets().findFragmentByTag(ExerciseSheet.TAG) as ExerciseSheet).dismissNow()
        // The detail sheet was removed synchronously above, so the tag lookup below can only find
        // the sheet opened from TileSheet's Photos button.
        activity.tile(R.id.tile_card).performLongClick()
        idle()
        activity.sheets().findFragmentByTag(TileSheet.TAG)!!.requireView().findViewById<View>(R.id.btn_photos).performClick()
        idle()
        assertTrue(activity.sheets().findFragmentByTag(ExerciseSheet.TAG) is ExerciseSheet)
    }

    @Test
    fun askTheCoachKeepsTheThreadAndReportsFailures() {
        // AskThreads keeps threads beyond the life of one sheet, as the reopen step below shows,
        // so it is cleared first to start from an empty thread.
        AskThreads.clear()
        route("GET /v1/exercises/squat") { """{"exercise":{"id":"squat"}}""" }
        route("POST /v1/exercises/squat/ask") { """{"answer":"Keep your chest up."}""" }
        val activity = launchToday()
        fun openAsk(): View {
            activity.tile(R.id.tile_card).performLongClick()
            idle()
            activity.sheets().findFragmentByTag(TileSheet.TAG)!!.requireView().findViewById<View>(R.id.btn_ask).performClick()
            idle()
            return activity.sheets().findFragmentByTag(AskSheet.TAG)!!.requireView()
        }
        // Each bubble is rendered as "tag:text", for example "ask-user:How deep?", so its role and
        // text can be compared together.
        fun bubbles(v: View): List<String> = v.findViewById<android.view.ViewGroup>(R.id.ask_thread).let { t ->
            (0 until t.childCount).map { "${t.getChildAt(it).tag}:${(t.getChildAt(it) as TextView).text}" }
        }
        fun send(v: View, q: String, settled: Int) {
            v.findViewById<TextView>(R.id.ask_input).text = q
            v.findViewById<View>(R.id.btn_ask_send).performClick()
            // Each send adds a question bubble and a reply or notice bubble, so the settled counts
            // step through 2, 4, 6 and 8. The thinking placeholder is excluded because it already
            // occupies the last slot while the reply is still pending.
            idleUntil { bubbles(v).size == settled && bubbles(v).last() != "ask-coach:" + app.getString(R.string.ask_thinking) }
        }
        // Requests are read under the lock on requests, and the body of the most recent /ask call
        // is returned.
        fun asked() = synchronized(requests) { requests.last { it.path!!.endsWith("/ask") } }.body.readUtf8()
        var sheet = openAsk()
        send(sheet, "How deep?", 2)
        assertEquals(listOf("ask-user:How deep?", "ask-coach:Keep your chest up."), bubbles(sheet))
        // item_id 11 is the id of the plan item whose tile opened the sheet.
        assertEquals("""{"question":"How deep?","item_id":11}""", asked())

        // Failures: a notice, the question back in the input, and the thread left as it was.
        route("POST /v1/exercises/squat/ask", 401) { """{"error":{"code":"unauthorized"}}""" }
        // A 401 response shows the repair notice, and the question is put back in the input box.
        send(sheet, "Heavier?", 4)
        assertEquals("ask-error:" + app.getString(R.string.ask_repair), bubbles(sheet).last())
        assertEquals("Heavier?", sheet.findViewById<TextView>(R.id.ask_input).text.toString())
        route("POST /v1/exercises/squat/ask", 503) { """{"error":{"code":"busy","message":"Coach is busy"}}""" }
        send(sheet, "Heavier?", 6)
        // With a 503 response, the message from the error body is passed into the ask_failed
        // string.
        assertEquals("ask-error:" + app.getString(R.string.ask_failed, "Coach is busy"), bubbles(sheet).last())
        // Port 1 on localhost is closed, so the request never connects and the offline notice is
        // shown.
        settings().baseUrl = "http://127.0.0.1:1"
        send(sheet, "Heavier?", 8)
        assertEquals("ask-error:" + app.getString(R.string.ask_offline), bubbles(sheet).last())
        // The three failed sends still added bubbles on screen, but the kept thread holds only the
        // first question and its answer.
        assertEquals(2, AskThreads.of("squat").size)

        // Reopened, the sheet shows the kept thread, and the next question carries it as history.
        settings().baseUrl = server.url("/workout").toString()
        // The base URL now points back at the mock server under /workout.
        route("POST /v1/exercises/squat/ask") { """{"answer":"Go to 35 lb."}""" }
        (activity.sheets().findFragmentByTag(AskSheet.TAG) as AskSheet).dismissNow()
        sheet = openAsk()
        // The reopened sheet shows only the kept pair; the failed attempts shown earlier are gone.
        assertEquals(listOf("ask-user:How deep?", "ask-coach:Keep your chest up."), bubbles(sheet))
        send(sheet, "Heavier?", 4)
        assertEquals("ask-coach:Go to 35 lb.", bubbles(sheet).last())
        // The earlier turn goes along as history, with the roles user and coach in the order the
        // turns happened.
        assertTrue(asked().contains(
            """"history":[{"role":"user","text":"How deep?"},{"role":"coach","text":"Keep your chest up."}]"""))

        // A question still out when the activity is recreated: its answer is kept, and the restored
        // sheet sends nothing else until it lands, then shows it.
        val gate = CountDownLatch(1)
        // The handler blocks on the latch, so the answer stays outstanding while the activity is
        // recreated. The 5-second timeout stops the server thread from hanging if the latch is
        // never released.
        routes["POST /v1/exercises/squat/ask"] = { gate.await(5, TimeUnit.SECONDS); json("""{"answer":"Yes."}""") }
        // The /ask count before sending lets the wait below confirm that the new question has
        // reached the server before the recreate.
        val asks = seen().count { it.endsWith("/ask") }
        sheet.findViewById<TextView>(R.id.ask_input).text = "Slower?"
        sheet.findViewById<View>(R.id.btn_ask_send).performClick()
        idleUntil { seen().count { it.endsWith("/ask") } > asks }
        controller.recreate()
        idle()
        val restored = controller.get().sheets().findFragmentByTag(AskSheet.TAG)!!.requireView()
        restored.findViewById<TextView>(R.id.ask_input).text = "Again?"
        // With a question still outstanding, the restored sheet's send button is disabled even
        // though the input holds text.
        assertFalse(restored.findViewById<View>(R.id.btn_ask_send).isEnabled)
        assertEquals("ask-coach:" + app.getString(R.string.ask_thinking), bubbles(restored).last())
        gate.countDown()
        idleUntil { bubbles(restored).last() == "ask-coach:Yes." }
        assertEquals(listOf("ask-user:Slower?", "ask-coach:Yes."), bubbles(restored).takeLast(2))
        // The count is 6: the first pair, the "Go to 35 lb." pair, and the "Slower?"/"Yes." pair
        // that was answered after the recreate.
        assertEquals(6, AskThreads.of("squat").size)
    }

    @Test
    fun videoShowsStepsThenPlaysAndRetriesAfterFailure() {
        // The first POST resolves to failed and every later POST reports searching, so the failure
        // shows first and the retry then succeeds.
        var posts = 0
        route("POST /v1/exercises/squat/video") {
            if (posts++ == 0) """{"video":{"status":"failed","error":"No usable demo"}}"""
            else """{"video":{"status":"searching","step":"Searching"}}"""
        }
        route("GET /v1/exercises/squat/video") { """{"video":{"status":"ready","url":"/media/squat.mp4"}}""" }
        route("GET /v1/exercises/squat") { """{"exercise":{"id":"squat","photos":[{"url":"/media/a.jpg"}]}}""" }
        // NO_RESPONSE leaves the media request hanging, so the player never loads real data; the
        // test checks only which URI the player was given.
        routes["GET /media/squat.mp4"] = { MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) }
        // A plan-less today and empty conditions give the launch its startup responses without a
        // plan list.
        route("GET /v1/today") { """{"date":"2024-05-01"}""" }
        route("GET /v1/conditions") { """{"conditions":[]}""" }
        val activity = launch()
        VideoNav.open(activity, "squat", "Goblet squat")
        idle()
        // Video views are looked up from the root view of the screen that VideoNav opened.
        val root = activity.findViewById<View>(R.id.video_title).rootView
        assertEquals("Goblet squat", root.text(R.id.video_title))

        // Failure: the message with the stills and a retry.
        idleUntil { root.findViewById<View>(R.id.video_stills).visibility == View.VISIBLE }
        assertEquals("No usable demo", root.text(R.id.video_error))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.video_error_group).visibility)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.video_still_0).visibility)
        // Only one photo is routed, so the first still is shown and the second stays hidden.
        assertEquals(View.GONE, root.findViewById<View>(R.id.video_still_1).visibility)

        // Retry forces a fresh resolve, shows its step, then the player gets the clip.
        root.findViewById<View>(R.id.video_retry).performClick()
        // After the retry, the searching step from the second POST shows in the progress group.
        idleUntil { root.text(R.id.video_step) == "Searching" }
        assertEquals("Searching", root.text(R.id.video_step))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.video_progress_group).visibility)
        // The retry's POST carries force true.
        assertEquals("""{"force":true}""", requests.last { it.method == "POST" }.body.readUtf8())
        // Moving the clock on lets the delayed status poll run, and that GET reports the video as
        // ready.
        advance(3)
        val player = root.findViewById<PlayerView>(R.id.video_player)
        idleUntil { player.player != null }
        // The relative clip URL is joined onto the server base, including its /workout prefix.
        assertEquals(server.url("/workout/media/squat.mp4").toString(),
            player.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertFalse(root.findViewById<View>(R.id.video_error_group).visibility == View.VISIBLE)

        // Away and back: the new view plays the kept video again, without a new request.
        val videoCalls = seen().count { it.contains("/video") }
        // The video calls are counted before leaving the screen, and the count below must be
        // unchanged after navigating away and back.
        activity.navController.navigate(R.id.settingsFragment)
        idle()
        activity.navController.popBackStack()
        idle()
        val again = activity.findViewById<PlayerView>(R.id.video_player)
        idleUntil { again.player != null }
        assertEquals(View.VISIBLE, again.visibility)
        assertEquals(server.url("/workout/media/squat.mp4").toString(),
            again.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(videoCalls, seen().count { it.contains("/video") })
        // The player is released so it does not outlive the test.
        again.player!!.release()
    }
}
