/*
 * Pairs a serializable value with the time it was fetched.
 */
package com.cynotro.workout.data

import kotlinx.serialization.Serializable

@Serializable
data class Stamped<T>(
    val fetchedAt: Long,
    val value: T,
)
