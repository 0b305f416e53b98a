package com.cynotro.workout.net

import kotlinx.serialization.Serializable

/** Error envelope wrapping an optional [ErrorDetail]. */
@Serializable
data class ErrorBody(val error: ErrorDetail? = null)
