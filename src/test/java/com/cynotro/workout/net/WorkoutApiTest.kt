/*
 * Records every request WorkoutApi sends to the mock server and compares its method, path,
 * Idempotency-Key header and body against the expected shapes. The second test sorts responses
 * into results: an error JSON, a non-JSON error page, malformed JSON on a 200, a 201 success, and
 * both an unreachable port and an unparsable base URL. Bodies are re-encoded compactly so
 * whitespace differences do not matter.
 */
package com.cynotro.workout.net

import com.cynotro.workout.AppTest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkoutApiTest : AppTest() {
    // A base typed with a trailing slash and space; every path must still join with a single '/'.
    private fun api() = WorkoutApi({ server.url("/workout/").toString() + "/ " }, { "tok" })

    @Test
    fun requestShapes() = runBlocking {
        val api = api()
        api.days("2024-05-01", "2024-05-14")
        api.complete(7, "k1", "2024-05-14T10:00:00Z")
        api.complete(7, "k2", null)
        api.putSets(7, listOf(LoggedSet(reps = 10, weight = 20.0)), "k3", "T1")
        // The expected lines show that the blank " " argument is left out of the skip body, and
        // that regenerate with " " sends the trigger "manual".
        api.skip(7, "pain", " ", "k4", "T2")
        api.ask("squat", "How deep?", 7, emptyList())
        api.regenerate(" ")
        api.updateCalorie(9, "Oats", 300, null, "manual", "k5")
        api.health()

        val r = requests.toList()
        // A missing header prints as null, and an empty body prints as "null" through the body
        // helper.
        val lines = r.map { "${it.method} ${it.path} ${it.getHeader("Idempotency-Key")} ${body(it.body.readUtf8())}" }
        assertEquals(listOf(
            "GET /workout/v1/days?from=2024-05-01&to=2024-05-14 null null",
            """POST /workout/v1/items/7/complete k1 {"at":"2024-05-14T10:00:00Z"}""",
            "POST /workout/v1/items/7/complete k2 {}",
            """PUT /workout/v1/items/7/sets k3 {"sets":[{"reps":10,"weight":20.0}],"at":"T1"}""",
            """POST /workout/v1/items/7/skip k4 {"reason":"pain","at":"T2"}""",
            """POST /workout/v1/exercises/squat/ask null {"question":"How deep?","item_id":7}""",
            """POST /workout/v1/plan/regenerate null {"trigger":"manual"}""",
            """PUT /workout/v1/calories/9 k5 {"text":"Oats","kcal":300,"protein_g":null,"source":"manual"}""",
            "GET /workout/healthz null null",
        ), lines)
        // Every call except the health check carries the bearer token; the health check, which is
        // last, goes without one.
        assertTrue(r.dropLast(1).all { it.getHeader("Authorization") == "Bearer tok" })
        assertNull(r.last().getHeader("Authorization"))

        // A relative media path is joined under the base without a doubled slash, while an
        // absolute URL is returned unchanged.
        assertEquals("http://h/w/media/a.jpg", WorkoutApi.mediaUrl("http://h/w/", "/media/a.jpg"))
        assertEquals("https://cdn/x.mp4", WorkoutApi.mediaUrl("http://h/w", "https://cdn/x.mp4"))
    }

    @Test
    fun errorClassification() = runBlocking {
        val api = api()
        route("GET /v1/ping", 403) { """{"error":{"code":"forbidden","message":"not you"}}""" }
        assertEquals(ApiResult.Failure(403, "forbidden", "not you"), api.ping())

        // The body is 306 characters of non-JSON, so the failure has no error code and its message
        // is cut to the first 200 characters.
        val html = "<html>" + "x".repeat(300)
        routes["GET /v1/ping"] = { MockResponse().setResponseCode(502).setBody(html) }
        assertEquals(ApiResult.Failure(502, null, html.take(200)), api.ping())

        // Malformed JSON on a 200 still becomes a Failure, with code 200 and an empty error
        // string.
        route("GET /v1/ping") { "[1, 2" }
        val bad = api.ping() as ApiResult.Failure
        assertEquals(200, bad.code)
        assertEquals("", bad.error)

        route("GET /v1/ping", 201) { """{"ok":true,"timezone":"UTC"}""" }
        assertEquals(ApiResult.Ok(Ping(true, "UTC"), 201), api.ping())

        // Both a refused connection and a base URL that cannot be parsed are reported as Offline,
        // not as Failure.
        assertTrue(WorkoutApi({ "http://127.0.0.1:1" }, { "tok" }).ping() is ApiResult.Offline)
        assertTrue(WorkoutApi({ "not a url" }, { "tok" }).ping() is ApiResult.Offline)
    }

    /** The body re-encoded compactly, or "null" when there is none. */
    private fun body(text: String) = if (text.isEmpty()) "null" else Json.parseToJsonElement(text).toString()
}
