/*
 * Wraps one Estimate under a required top-level estimate key.
 */
package com.cynotro.workout.net

import kotlinx.serialization.Serializable

@Serializable
data class EstimateEnvelope(val estimate: Estimate)
