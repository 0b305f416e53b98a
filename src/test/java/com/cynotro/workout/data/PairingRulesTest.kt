/*
 * Checks the pairing rules: PairCode.display and isComplete shape a typed code, PairCode.claim
 * maps the server's reply to an Outcome, and PairLink.parse and fromUri read a pairing link.
 * Claims go through a WorkoutApi whose base URL is the test server unless another is given, and an
 * incomplete code is turned down before any request is made. The link cases cover case, the opaque
 * form, the two spellings of the base parameter and blank values.
 */
package com.cynotro.workout.data

import android.net.Uri
import com.cynotro.workout.AppTest
import com.cynotro.workout.net.WorkoutApi
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Pairing rules: pair-code shape and claim outcomes, pair-link parsing. */
class PairingRulesTest : AppTest() {
    /**
     * Builds a WorkoutApi with a fixed base and token on the shared HTTP client and passes raw
     * through unchanged.
     */
    private fun claim(raw: String?, base: String = server.url("/workout").toString()) =
        runBlocking { PairCode.claim(WorkoutApi({ base }, { "tok" }, Workout.http()), raw) }

    @Test
    fun pairCodeShape() {
        // Uppercased, spaces and dashes dropped, cut to eight characters and split in fours: "
        // ab12 cd34-x9" → "AB12-CD34".
        assertEquals("AB12-CD34", PairCode.display(" ab12 cd34-x9"))
        assertEquals("AB12", PairCode.display("ab-12"))
        assertEquals("AB12-C", PairCode.display("ab12c"))
        assertTrue(PairCode.isComplete("ab12-cd34"))
        assertFalse(PairCode.isComplete("ab12-cd3!"))
        // A non-ASCII letter makes the code incomplete even at the right length.
        assertFalse(PairCode.isComplete("äb12cd34"))
        assertFalse(PairCode.isComplete(null))
    }

    @Test
    fun claimOutcomes() {
        // Seven characters are too few, so no request is made.
        assertEquals(PairCode.Outcome.InvalidCode, claim("ab12cd3"))
        assertTrue("an incomplete code is never sent", requests.isEmpty())

        route("POST /v1/pair/claim") { """{"token":"T9"}""" }
        assertEquals(PairCode.Outcome.Paired("T9"), claim("ab12-cd34"))
        assertNull("claims go without the bearer", requests.last().getHeader("Authorization"))

        // A 429, or a 403 with code too_many_attempts, both read as too many attempts.
        route("POST /v1/pair/claim", 429) { "slow down" }
        assertEquals(PairCode.Outcome.TooManyAttempts, claim("ab12cd34"))
        route("POST /v1/pair/claim", 403) { """{"error":{"code":"too_many_attempts"}}""" }
        assertEquals(PairCode.Outcome.TooManyAttempts, claim("ab12cd34"))
        route("POST /v1/pair/claim", 400) { """{"error":{"code":"bad_request"}}""" }
        assertEquals(PairCode.Outcome.ServerError(400), claim("ab12cd34"))
        route("POST /v1/pair/claim", 500) { "boom" }
        assertEquals(PairCode.Outcome.ServerError(500), claim("ab12cd34"))
    }

    @Test
    fun tokenlessSuccessIsAServerErrorAndDeadServerUnreachable() {
        // A 200 with a blank or missing token is a server error carrying status 200.
        route("POST /v1/pair/claim") { """{"token":"  "}""" }
        assertEquals(PairCode.Outcome.ServerError(200), claim("ab12cd34"))
        route("POST /v1/pair/claim") { "{}" }
        assertEquals(PairCode.Outcome.ServerError(200), claim("ab12cd34"))
        // Started only to get a real URL, then shut down so nothing listens there.
        val dead = MockWebServer().run { start(); url("/workout").toString().also { shutdown() } }
        assertEquals(PairCode.Outcome.Unreachable, claim("ab12cd34", dead))
    }

    @Test
    fun pairLinkParsing() {
        val b = "http://127.0.0.1:8787/workout"
        assertEquals(PairLink("T", b), PairLink.parse("  workout://pair?token=T&base=$b  "))
        // Scheme and host are matched without regard to case.
        assertEquals(PairLink("T", b), PairLink.parse("WORKOUT://PAIR?token=T&base=$b"))
        // Opaque form and the base_url spelling; base wins when both are there.
        assertEquals(PairLink("T", b), PairLink.parse("workout:pair?token=T&base_url=$b"))
        assertEquals(PairLink("T", b), PairLink.parse("workout://pair?token=T&base_url=x&base=$b"))
        // A blank base is ignored and base_url is used instead.
        assertEquals(PairLink("T", b), PairLink.parse("workout://pair?token=T&base=%20&base_url=$b"))
        // The token is trimmed, and a link without a base gives a null base.
        assertEquals(PairLink("T", null), PairLink.fromUri(Uri.parse("workout://pair?token=%20T%20")))
        for (bad in listOf(
            "workout://pair?token=%20&base=$b", "workout://pair?base=$b", "workout:pair",
            "https://pair?token=T", "workout://other?token=T", "workout:other?token=T", "", null,
        )) assertNull(bad, PairLink.parse(bad))
    }
}
