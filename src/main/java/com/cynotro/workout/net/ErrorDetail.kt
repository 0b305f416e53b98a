/*
 * Serializable error detail whose code and message become null when the JSON leaves them out.
 */
package com.cynotro.workout.net

import kotlinx.serialization.Serializable

@Serializable
data class ErrorDetail(val code: String? = null, val message: String? = null)
