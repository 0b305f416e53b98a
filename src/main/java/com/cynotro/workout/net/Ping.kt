package com.cynotro.workout.net

import kotlinx.serialization.Serializable

/**
 * Serializable ping payload; both fields fall back to their defaults when absent.
 */
@Serializable
data class Ping(
    val ok: Boolean = true,
    val timezone: String? = null,
)
