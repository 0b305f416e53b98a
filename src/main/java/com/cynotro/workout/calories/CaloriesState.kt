package com.cynotro.workout.calories

import com.cynotro.workout.net.CaloriesResponse

/** Everything the Calories screen needs to render. */
data class CaloriesState(
    /** The viewed day, yyyy-MM-dd. */
    val date: String,
    /** The confirmed day with queued writes applied; null until something is known. */
    val data: CaloriesResponse? = null,
    val isToday: Boolean = true,
    val loading: Boolean = false,
    val offline: Boolean = false,
    val unauthorized: Boolean = false,
    /** false = this device has not been paired; defaults to true */
    val paired: Boolean = true,
    /** Calorie writes still waiting in the outbox. */
    val queuedCount: Int = 0,
    /** epoch ms of the last fetch of the viewed day */
    val fetchedAt: Long? = null,
)
