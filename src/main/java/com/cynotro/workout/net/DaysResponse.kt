/*
 * Serializable day-range reply; its defaults let missing JSON keys decode as empty strings and an
 * empty list.
 */
package com.cynotro.workout.net

import kotlinx.serialization.Serializable

@Serializable
data class DaysResponse(
    val from: String = "",
    val to: String = "",
    val days: List<DayEntry> = emptyList(),
)
