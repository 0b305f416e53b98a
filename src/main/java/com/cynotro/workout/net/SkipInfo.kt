/*
 * Describes a skip, decoded by kotlinx.serialization.
 */
package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without reason; the other fields default to null.
 */
@Serializable
data class SkipInfo(
    val reason: String,
    val note: String? = null,
    @SerialName("skipped_at") val skippedAt: String? = null,
)
