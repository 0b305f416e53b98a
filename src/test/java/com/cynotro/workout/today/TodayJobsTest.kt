package com.cynotro.workout.today

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cynotro.workout.AppTest
import com.cynotro.workout.R
import com.cynotro.workout.notify.DailyPlan
import org.junit.Assert.assertTrue
import org.junit.Test

class TodayJobsTest : AppTest() {
    private fun today() = DailyPlan.todayDate(System.currentTimeMillis())

    @Test
    fun todayTabShowsThePlan() {
        route("GET /v1/today") {
            """{"date":"${today()}","plan":{"version":1,"coach_summary":"Easy day","sessions":[
              {"id":1,"kind":"gym","title":"Gym","minutes":40,"items":[
                {"id":11,"exercise_id":"squat","title":"Goblet squat","prescription":"3x10"}]}]}}"""
        }
        route("GET /v1/conditions") { """{"conditions":[]}""" }
        val activity = launch()
        idleUntil { seen().any { it.startsWith("GET /v1/today") } }
        val list = activity.findViewById<RecyclerView>(R.id.today_list)
        idleUntil { texts(list).any { it.contains("Goblet squat") } }
        assertTrue(texts(list).toString(), texts(list).any { it.contains("Goblet squat") })
        assertTrue(texts(list).any { it.contains("Easy day") })
    }

    private fun texts(v: android.view.View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
