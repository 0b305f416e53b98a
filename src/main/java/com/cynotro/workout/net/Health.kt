package com.cynotro.workout.net

import kotlinx.serialization.Serializable

/**
 * Health check response: whether the server is ok, plus its
 * service/version pair.
 */
@Serializable
data class Health(
    val ok: Boolean = false,
    val service: String? = null,
    val version: String? = null,
)
