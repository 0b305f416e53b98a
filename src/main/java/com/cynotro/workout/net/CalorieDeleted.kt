package com.cynotro.workout.net

import kotlinx.serialization.Serializable

/** {"deleted": true, "entry": {...}}. */
@Serializable
data class CalorieDeleted(
    val deleted: Boolean = false,
    val entry: CalorieEntry? = null,
)
