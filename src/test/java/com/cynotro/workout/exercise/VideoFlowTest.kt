package com.cynotro.workout.exercise

import com.cynotro.workout.AppTest
import com.cynotro.workout.net.WorkoutApi
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** videoUpdates' branches: offline before / during a resolve, failed and unauthorized ends. */
class VideoFlowTest : AppTest() {
    private val dead = "http://127.0.0.1:1"

    /** Runs the flow with the requests numbered in [down] (1 = the first) sent to a closed port. */
    private fun run(maxOffline: Int = 5, vararg down: Int): List<VideoUi> {
        var call = 0
        val live = server.url("/workout").toString()
        val api = WorkoutApi(baseUrl = { if (++call in down) dead else live }, token = { "tok" })
        return runBlocking { videoUpdates(api, "squat", intervalMs = 5, maxConsecutiveOffline = maxOffline).toList() }
    }

    @Test
    fun offlineIsTerminalBeforeWorkStartsAndAbsorbedAfterUntilTheLimit() {
        route("POST /v1/exercises/squat/video") { """{"video":{"status":"queued"}}""" }
        route("GET /v1/exercises/squat/video") { """{"video":{"status":"ready","url":"/media/squat.mp4"}}""" }
        assertEquals(listOf(VideoUi.Starting, VideoUi.Offline), run(5, 1))
        assertEquals(0, requests.size)

        // Two blips after a running state are absorbed, then the clip arrives.
        val ready = run(3, 2, 3)
        assertEquals(listOf(VideoUi.Starting, VideoUi.Running(null)), ready.take(2))
        assertEquals("/media/squat.mp4", (ready.last() as VideoUi.Ready).video.url)
        assertEquals(listOf("POST /v1/exercises/squat/video", "GET /v1/exercises/squat/video"), seen())

        // As many blips in a row as the limit end the flow offline.
        assertEquals(listOf(VideoUi.Starting, VideoUi.Running(null), VideoUi.Offline), run(2, 2, 3))
    }

    @Test
    fun failedStatusAndErrorResponsesEndWithTheirMessage() {
        route("POST /v1/exercises/squat/video") { """{"video":{"status":"failed"}}""" }
        assertEquals(VideoUi.Failed("The coach could not find a usable demo."), run().last())
        route("POST /v1/exercises/squat/video", 401) { """{"error":{"code":"unauthorized","message":"bad token"}}""" }
        assertEquals(VideoUi.Failed("Not paired. Open Settings and pair again."), run().last())
        route("POST /v1/exercises/squat/video", 500) { """{"error":{"code":"boom","message":"Resolver crashed"}}""" }
        assertEquals(listOf(VideoUi.Starting, VideoUi.Failed("Resolver crashed")), run())
    }
}
