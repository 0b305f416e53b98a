package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A standing condition the coach plans around; resolved ones carry [resolvedAt]. */
@Serializable
data class Condition(
    val id: Int,
    val text: String = "",
    val active: Boolean = true,
    @SerialName("resolved_at") val resolvedAt: String? = null,
)

/** Response from adding or resolving a condition. */
@Serializable
data class ConditionCreated(
    val condition: Condition? = null,
    val plan: GenerationBlock? = null,
)
