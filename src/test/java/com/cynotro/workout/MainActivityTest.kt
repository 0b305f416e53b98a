/*
 * Drives MainActivity under Robolectric against the AppTest mock server: bottom-nav tabs, and pair
 * links arriving at launch or through onNewIntent. current reads the nav host's primary navigation
 * fragment to tell which screen is showing. Pair links point at this test's server through
 * linkBase, so every request made after pairing lands in requests, where its Authorization header
 * can be checked.
 */
package com.cynotro.workout

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.cynotro.workout.calories.CaloriesFragment
import com.cynotro.workout.data.PairLink
import com.cynotro.workout.history.HistoryFragment
import com.cynotro.workout.settings.SettingsFragment
import com.cynotro.workout.today.TodayFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {
    private fun current(a: MainActivity): Fragment? =
        a.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.primaryNavigationFragment

    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun linkBase() = "http://127.0.0.1:${server.port}/workout"

    private fun pairIntent(token: String) = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("workout://pair?token=$token&base=${linkBase()}"),
    )

    /** The launcher opens on Today and each bottom-nav item opens its screen. */
    @Test
    fun bottomNavOpensEachTab() {
        val a = launch()
        assertTrue(current(a) is TodayFragment)
        val nav = a.findViewById<BottomNavigationView>(R.id.bottom_nav)
        for ((id, type) in listOf(
            R.id.caloriesFragment to CaloriesFragment::class.java,
            R.id.historyFragment to HistoryFragment::class.java,
            R.id.settingsFragment to SettingsFragment::class.java,
            R.id.todayFragment to TodayFragment::class.java,
        )) {
            // Setting selectedItemId goes through the same listener as a tap, so this navigates;
            // idle lets the fragment transaction run.
            nav.selectedItemId = id
            idle()
            val f = current(a)
            // Requires the fragment's view to be attached, not only created; the message names the
            // failing tab.
            assertTrue("$id -> $f", type.isInstance(f) && f!!.view?.isAttachedToWindow == true)
            assertEquals(id, a.navController.currentDestination?.id)
        }
    }

    /** A pair link to an unpaired app lands on Settings with base and token stored and used. */
    @Test
    fun pairLinkIntentLandsOnSettingsPaired() {
        // Unpaired, with a stored base pointing at a server already shut down, so the old base
        // can't answer and any request with the link's token must reach the link's server.
        settings().token = null
        settings().baseUrl = MockWebServer().run { start(); url("/workout").toString().also { shutdown() } }
        // The pair link is the launch intent, so the fresh-start branch of onCreate handles it.
        val a = Robolectric.buildActivity(MainActivity::class.java, pairIntent("T")).setup().get()
        idle()
        assertTrue(current(a) is SettingsFragment)
        assertEquals(linkBase(), settings().baseUrl)
        assertEquals("T", settings().token)
        assertEquals(a.getString(R.string.settings_paired_from_link), text(a, R.id.pair_state))
        assertEquals(settings().baseUrl, text(a, R.id.input_base_url))
        // The token is stored but the token field stays empty.
        assertEquals("", text(a, R.id.input_token))
        // The refresh after pairing reaches the link's server with the link's token.
        idleUntil { synchronized(requests) { requests.any { it.getHeader("Authorization") == "Bearer T" } } }
        assertTrue(seen().toString(), requests.any { it.getHeader("Authorization") == "Bearer T" })
    }

    /** A link arriving while already paired asks first and changes nothing until confirmed. */
    @Test
    fun pairLinkWhenPairedAsksFirst() {
        // Already paired with "tok" from AppTest; the link arrives by newIntent, so the
        // onNewIntent path runs.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        c.newIntent(pairIntent("T2"))
        idle()
        val a = c.get()
        assertTrue(current(a) is SettingsFragment)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The confirmation names the link's host.
        assertTrue(message, message.contains("with 127.0.0.1 instead"))
        // Nothing is stored until the positive button is pressed.
        assertEquals("tok", settings().token)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("T2", settings().token)
        assertEquals(a.getString(R.string.settings_paired_from_link), text(a, R.id.pair_state))

        // A link that names only another server, once confirmed, drops the token instead of sending it there.
        a.navController.navigate(R.id.settingsFragment, SettingsFragment.argsFor(PairLink(null, "http://127.0.0.1:1/other")))
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("http://127.0.0.1:1/other", settings().baseUrl)
        assertNull(settings().token)
    }
}
