package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** {"entry": {...}, "date": ..., "total_kcal": n}. */
@Serializable
data class CalorieAdded(
    val entry: CalorieEntry,
    val date: String = "",
    @SerialName("total_kcal") val totalKcal: Int = 0,
)
