/*
 * Drives the Settings screen of MainActivity under Robolectric against the mock HTTP server,
 * checking pairing by code and by clipboard link, saving and unpairing by hand, the connection
 * test, the keep-screen-on switch and the update check. Each test first seeds the stored settings,
 * then calls openSettings, then types into, clicks and reads views by id through the small
 * helpers. Server answers come from route, and requests or seen show what the app sent, so tests
 * check both the screen text and the request bodies and headers. deadBase supplies the URL of a
 * server that has already shut down, which serves as an unreachable server.
 */
package com.cynotro.workout.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.TextView
import com.cynotro.sideload.updater.Updater
import com.cynotro.workout.AppTest
import com.cynotro.workout.MainActivity
import com.cynotro.workout.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class SettingsJobsTest : AppTest() {
    /**
     * Set by openSettings, and every view helper below reads it, so each test must call
     * openSettings before using them.
     */
    private lateinit var a: MainActivity

    private fun openSettings(): MainActivity {
        a = launch()
        // Picking the settings item in the bottom navigation moves to the settings fragment, and
        // idle() runs the queued main-looper work so its views exist before any lookup.
        a.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.settingsFragment
        idle()
        return a
    }

    /**
     * Every view is read as a TextView, which covers buttons and edit fields because both extend
     * it.
     */
    private fun v(id: Int): TextView = a.findViewById(id)
    private fun text(id: Int) = v(id).text.toString()
    /**
     * setText runs the field's text watchers just as typing does, which is why the pair code is
     * reformatted in pairByCode.
     */
    private fun type(id: Int, s: String) = v(id).setText(s)
    /**
     * idle() after the click lets the handler's queued main-thread work finish before the next
     * assertion.
     */
    private fun click(id: Int) { v(id).performClick(); idle() }
    private fun str(id: Int) = a.getString(id)
    /**
     * Drops the trailing slash to match the form the app stores, so saving base() plus "/" must
     * compare equal to base().
     */
    private fun base() = server.url("/workout").toString().trimEnd('/')
    /**
     * Starts a throwaway server only to take its URL, then shuts it down so any connection to that
     * address fails.
     */
    private fun deadBase() = MockWebServer().run { start(); url("/workout").toString().also { shutdown() } }
    private fun flags() = a.window.attributes.flags
    /**
     * n is the toast count before the action, so toastAfter(0) waits for the first toast and
     * toastAfter(1) for the second.
     */
    private fun toastAfter(n: Int): String? {
        idleUntil { ShadowToast.shownToastCount() > n }
        return ShadowToast.getTextOfLatestToast()
    }

    /** A code claimed against the server typed on screen stores that server and the token. */
    @Test
    fun pairByCode() {
        // With the stored base set to a dead server, success proves that the claim went to the URL
        // typed on screen.
        settings().token = null
        settings().baseUrl = deadBase()
        route("POST /v1/pair/claim") { """{"token":"T1"}""" }
        openSettings()
        type(R.id.input_base_url, base())
        type(R.id.input_pair_code, "ab12cd34")
        // Eight characters typed in lower case come back upper-cased with a dash after the fourth:
        // "ab12cd34" becomes "AB12-CD34".
        assertEquals("AB12-CD34", text(R.id.input_pair_code))
        click(R.id.btn_pair_code)
        // The claim runs off the main thread, so the test waits for the result view rather than
        // asserting right after the click.
        idleUntil { v(R.id.pair_code_result).visibility == View.VISIBLE }
        assertEquals(str(R.string.pair_code_ok), text(R.id.pair_code_result))
        assertEquals("T1", settings().token)
        assertEquals(base(), settings().baseUrl)
        assertEquals(str(R.string.settings_paired), text(R.id.pair_state))
        assertEquals("", text(R.id.input_pair_code))
        // The body carries the dashed form, and no Authorization header is sent because the app is
        // unpaired at this point.
        val claim = requests.first { it.path!!.endsWith("/v1/pair/claim") }
        assertEquals("""{"code":"AB12-CD34"}""", claim.body.readUtf8())
        assertNull(claim.getHeader("Authorization"))
    }

    /** Incomplete, invalid, too many and unreachable each say so and leave the app unpaired. */
    @Test
    fun pairByCodeFailureMessages() {
        settings().token = null
        openSettings()
        // Typing hides the previous result, so each attempt checks that it starts hidden, then
        // waits until the result shows and the button is enabled again.
        fun attempt(code: String): String {
            type(R.id.input_pair_code, code)
            assertEquals(View.GONE, v(R.id.pair_code_result).visibility)
            click(R.id.btn_pair_code)
            idleUntil { v(R.id.pair_code_result).visibility == View.VISIBLE && v(R.id.btn_pair_code).isEnabled }
            return text(R.id.pair_code_result)
        }
        // Seven characters are refused on the device, and the next line checks that no claim
        // request was sent.
        assertEquals(str(R.string.pair_code_incomplete), attempt("ab12-cd3"))
        assertTrue(seen().none { it.contains("pair/claim") })
        // A 400 carrying invalid_code and a 429 carrying too_many_attempts each map to their own
        // message.
        route("POST /v1/pair/claim", 400) { """{"error":{"code":"invalid_code","message":"no"}}""" }
        assertEquals(str(R.string.pair_code_invalid), attempt("ab12cd34"))
        route("POST /v1/pair/claim", 429) { """{"error":{"code":"too_many_attempts","message":"wait"}}""" }
        assertEquals(str(R.string.pair_code_too_many), attempt("ab12cd34"))
        // The dead URL is only typed, not saved, yet the attempt uses it and reports the server as
        // unreachable.
        type(R.id.input_base_url, deadBase())
        assertEquals(str(R.string.pair_code_unreachable), attempt("ab12cd34"))
        assertNull(settings().token)
    }

    /** The paste button reads a pair link from the clipboard; anything else is refused. */
    @Test
    fun pasteReadsPairLinkFromClipboard() {
        settings().token = null
        openSettings()
        val clip = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Plain text that is not a pair link shows the no-link toast and leaves the token
        // untouched.
        clip.setPrimaryClip(ClipData.newPlainText("", "hello"))
        click(R.id.btn_paste)
        assertEquals(str(R.string.settings_no_link), ShadowToast.getTextOfLatestToast())
        assertNull(settings().token)
        clip.setPrimaryClip(ClipData.newPlainText("", " workout://pair?token=P&base=${base()} "))
        click(R.id.btn_paste)
        assertEquals("P", settings().token)
        assertEquals(str(R.string.settings_paired_from_link), text(R.id.pair_state))
    }

    /** Server and token saved by hand, the token never shown back; Unpair drops it. */
    @Test
    fun saveByHandAndUnpair() {
        openSettings()
        // A token is already stored here (testConnection sends it as "Bearer tok"), yet the field
        // starts empty and the help text says that it is hidden.
        assertEquals("", text(R.id.input_token))
        assertEquals(str(R.string.settings_paired_hidden), text(R.id.pair_help))
        // A trailing slash and padded token test normalization: they are saved as base() and
        // "new-tok".
        type(R.id.input_base_url, base() + "/")
        type(R.id.input_token, " new-tok ")
        // FLAG_SECURE is set while a typed token sits in the field, and it is cleared once saving
        // empties the field.
        assertTrue(flags() and WindowManager.LayoutParams.FLAG_SECURE != 0)
        click(R.id.btn_save)
        assertEquals(str(R.string.settings_saved), ShadowToast.getTextOfLatestToast())
        assertEquals("new-tok", settings().token)
        assertEquals(base(), settings().baseUrl)
        assertEquals("", text(R.id.input_token))
        assertEquals(0, flags() and WindowManager.LayoutParams.FLAG_SECURE)
        click(R.id.btn_save)   // an empty token field keeps the stored token
        assertEquals("new-tok", settings().token)
        // Unpair clears the token, switches the state text and hides its own button.
        click(R.id.btn_unpair)
        assertNull(settings().token)
        assertEquals(str(R.string.settings_not_paired), text(R.id.pair_state))
        assertEquals(View.GONE, v(R.id.btn_unpair).visibility)
    }

    /** Saving a different server with no token typed drops the old token. */
    @Test
    fun newServerWithoutTokenDropsOldToken() {
        openSettings()
        val other = deadBase()
        // The token is already stored, so saving a different URL with an empty token field drops
        // it rather than keeping it.
        type(R.id.input_base_url, other)
        click(R.id.btn_save)
        assertNull(settings().token)
        assertEquals(other.trimEnd('/'), settings().baseUrl)
        assertEquals(str(R.string.settings_not_paired), text(R.id.pair_state))
    }

    /** Test says ok / bad token / server ok but unpaired / unreachable. */
    @Test
    fun testConnection() {
        // Both endpoints answer OK first, so the first check reports full success.
        route("GET /healthz") { """{"ok":true,"service":"workout","version":"1"}""" }
        route("GET /v1/ping") { """{"ok":true,"timezone":"UTC"}""" }
        openSettings()
        fun test(): String {
            click(R.id.btn_test)
            // The result shows an ellipsis while the check runs, so any other text means it has
            // finished.
            idleUntil { text(R.id.test_result) != "…" }
            return text(R.id.test_result)
        }
        assertEquals(str(R.string.settings_test_ok), test())
        assertEquals("Bearer tok", requests.last { it.path!!.contains("/v1/ping") }.getHeader("Authorization"))
        // A 401 from the ping is reported as a bad token, not as an unreachable server.
        route("GET /v1/ping", 401) { """{"error":{"code":"unauthorized","message":"pair again"}}""" }
        assertEquals(str(R.string.settings_test_bad_token), test())
        click(R.id.btn_unpair)
        assertEquals(str(R.string.settings_test_server_ok_unpaired), test())
        // The dead URL is only typed, so the check uses the field's value, not the stored one.
        type(R.id.input_base_url, deadBase())
        assertEquals(str(R.string.settings_test_unreachable), test())
    }

    /** The switch sets the window flag now, and the next start applies the stored value. */
    @Test
    fun keepScreenOn() {
        openSettings()
        val on = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        // The flag starts cleared, as nothing has turned the switch on yet.
        assertEquals(0, flags() and on)
        a.findViewById<CompoundButton>(R.id.switch_keep_screen_on).performClick()
        idle()
        assertTrue(settings().keepScreenOn)
        assertTrue(flags() and on != 0)
        // launch() starts a second activity that applies the stored value when it starts, while a
        // still points at the first activity whose switch is clicked next.
        assertTrue(launch().window.attributes.flags and on != 0)
        a.findViewById<CompoundButton>(R.id.switch_keep_screen_on).performClick()
        idle()
        assertEquals(0, flags() and on)
        assertEquals(0, launch().window.attributes.flags and on)
    }

    /** Check for updates reports up to date, then a newer version. */
    @Test
    fun checkForUpdates() {
        // The route lambda reads code on each request, so changing it changes the next answer.
        var code = 17
        route("GET /sideload/workout/latest.json") { """{"version_name":"0.1.$code","version_code":$code}""" }
        // Updater takes its base URL from this system property, and the finally block clears it so
        // later tests are unaffected.
        System.setProperty(Updater.URL_PROPERTY, server.url("/").toString())
        try {
            openSettings()
            click(R.id.btn_check_updates)
            // A version_code of 17 is reported as up to date and 18 as newer, and toastAfter(1)
            // waits for the second toast.
            assertTrue(toastAfter(0)!!.startsWith("Up to date"))
            code = 18
            click(R.id.btn_check_updates)
            assertEquals("Version 0.1.18 is available (installed: 0.1.13-b17)", toastAfter(1))
        } finally {
            System.clearProperty(Updater.URL_PROPERTY)
        }
    }
}
