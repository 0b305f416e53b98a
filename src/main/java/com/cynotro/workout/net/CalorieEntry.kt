/*
 * Serializable calorie log record, with proteinG read from and written to the JSON key protein_g.
 */
package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires id, text and kcal; other missing fields take their defaults.
 */
@Serializable
data class CalorieEntry(
    val id: Int,
    val date: String = "",
    val at: String? = null,
    val text: String,
    val kcal: Int,
    @SerialName("protein_g") val proteinG: Int? = null,
    val source: String = "manual",
)
