/*
 * Serializable wrapper for a list of Condition values; a missing "conditions" key decodes as
 * empty.
 */
package com.cynotro.workout.net

import kotlinx.serialization.Serializable

@Serializable
data class ConditionsResponse(
    val conditions: List<Condition> = emptyList(),
)
