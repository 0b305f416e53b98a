/*
 * Holds a decoded mutation response: the required item, plus progress and plan version.
 */
package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing item fails decoding; a missing progress or plan_version falls back to Progress() or 0.
 */
@Serializable
data class MutationResult(
    val item: Item,
    val progress: Progress = Progress(),
    @SerialName("plan_version") val planVersion: Int = 0,
)
