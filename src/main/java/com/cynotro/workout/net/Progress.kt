package com.cynotro.workout.net

import kotlinx.serialization.Serializable

/** Plan progress. */
@Serializable
data class Progress(val done: Int = 0, val skipped: Int = 0, val total: Int = 0)
