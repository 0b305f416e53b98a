/*
 * Holds one decoded estimate; kcal is the only field without a default, and protein arrives as
 * protein_g.
 */
package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Estimate(
    val title: String = "",
    val kcal: Int,
    @SerialName("protein_g") val proteinG: Int? = null,
    val confidence: String = "",
    val note: String = "",
    val items: List<EstimateItem> = emptyList(),
)
