package com.cynotro.workout.net

import kotlinx.serialization.Serializable

/** A single logged set, e.g. as read back in [LastLogged]. */
@Serializable
data class LoggedSet(
    val reps: Int? = null,
    val weight: Double? = null,
    val seconds: Int? = null,
) {
    /**
     * True only when all three are null; a zero still counts as logged.
     */
    val isEmpty: Boolean get() = reps == null && weight == null && seconds == null
}
