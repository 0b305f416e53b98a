/*
 * One day's record: decoding fails without "date"; weekday, plan and progress fall back to
 * defaults.
 */
package com.cynotro.workout.net

import kotlinx.serialization.Serializable

@Serializable
data class DayEntry(
    val date: String,
    val weekday: String = "",
    val plan: Plan? = null,
    val progress: Progress? = null,
)
