/*
 * One estimated food item, serialized to and from JSON.
 */
package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name is required in the JSON; absent fields decode to their defaults.
 */
@Serializable
data class EstimateItem(
    val name: String,
    val quantity: String = "",
    val kcal: Int = 0,
    @SerialName("protein_g") val proteinG: Int? = null,
)
