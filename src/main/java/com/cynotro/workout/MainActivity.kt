/*
 * Hosts the app's screens: onCreate inflates the layout, takes the NavController from the nav_host
 * fragment and binds the bottom navigation to it, so tab taps drive navigation. Pair links come in
 * the launching intent or, while the activity is running, through onNewIntent. Both paths go to
 * openPairLink, which opens Settings with the link as arguments when PairLink.fromUri yields one.
 * navController must be set before openPairLink runs.
 */
package com.cynotro.workout

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.cynotro.workout.data.PairLink
import com.cynotro.workout.data.Workout
import com.cynotro.workout.databinding.ActivityMainBinding
import com.cynotro.workout.settings.SettingsFragment

/** The launcher: hosts the nav graph under the bottom nav and routes pair links to Settings. */
class MainActivity : AppCompatActivity() {
    lateinit var navController: NavController
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        navController = (supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
        binding.bottomNav.setupWithNavController(navController)
        if (Workout.settings(this).keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Skipped after recreation, when the same launch intent would open Settings again.
        if (savedInstanceState == null) openPairLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openPairLink(intent)
    }

    private fun openPairLink(intent: Intent?) {
        val link = PairLink.fromUri(intent?.data) ?: return
        navController.navigate(R.id.settingsFragment, SettingsFragment.argsFor(link))
    }
}
