/*
 * Serializable target whose fields all default to null, so absent JSON keys decode as null; loadLb
 * maps to load_lb.
 */
package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Target(
    val reps: Int? = null,
    val seconds: Int? = null,
    @SerialName("load_lb") val loadLb: Double? = null,
    val effort: String? = null,
)
