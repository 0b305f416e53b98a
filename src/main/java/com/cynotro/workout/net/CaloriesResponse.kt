/*
 * Holds one date's calorie entries and totals, decoded from snake_case JSON keys with
 * kotlinx.serialization.
 */
package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only date is required; missing totals decode as 0, missing entries as empty, and missing target
 * fields stay null.
 */
@Serializable
data class CaloriesResponse(
    val date: String,
    val entries: List<CalorieEntry> = emptyList(),
    @SerialName("total_kcal") val totalKcal: Int = 0,
    @SerialName("total_protein_g") val totalProteinG: Int = 0,
    @SerialName("target_kcal") val targetKcal: Int? = null,
    @SerialName("remaining_kcal") val remainingKcal: Int? = null,
)
