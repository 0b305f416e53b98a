package com.cynotro.workout

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: the README's start command. Runs MainActivity under Robolectric (the app's host here),
 * pairs it by code in Settings against the server at -Dworkout.base, then prints the Today screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun click(id: Int) = activity.findViewById<View>(id).performClick().also { settle() }
        click(R.id.settingsFragment)
        activity.findViewById<TextView>(R.id.input_base_url).text = System.getProperty("workout.base")
        activity.findViewById<TextView>(R.id.input_pair_code).text = System.getProperty("workout.code")
        click(R.id.btn_pair_code)
        println("Settings: " + activity.findViewById<TextView>(R.id.pair_code_result).text)
        click(R.id.todayFragment)
        println("Today:\n" + texts(activity.findViewById(R.id.nav_host)).joinToString("\n") { "  $it" })
    }

    /** Lets the app's background calls finish and the main looper run what they posted. */
    private fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
