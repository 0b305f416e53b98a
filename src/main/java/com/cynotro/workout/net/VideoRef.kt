/*
 * Pairs a status with an optional URL; a missing status decodes as "none".
 */
package com.cynotro.workout.net

import kotlinx.serialization.Serializable

@Serializable
data class VideoRef(
    val status: String = "none",
    val url: String? = null,
)
