package com.cynotro.workout.exercise

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.Navigation
import com.cynotro.workout.R

/**
 * Opens an exercise's video page, passing the id and name as bundle keys.
 */
object VideoNav {
    fun open(activity: FragmentActivity, exerciseId: String, name: String) {
        val controller = Navigation.findNavController(activity, R.id.nav_host)
        // These keys must match the ones VideoFragment reads. A missing id arrives there as an
        // empty string.
        controller.navigate(
            R.id.videoFragment,
            bundleOf(
                "exercise_id" to exerciseId,
                "exercise_name" to name,
            ),
        )
    }
}
