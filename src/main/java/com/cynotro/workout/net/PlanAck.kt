package com.cynotro.workout.net

import kotlinx.serialization.Serializable

/** Acknowledgement carrying an optional plan. */
@Serializable
data class PlanAck(val plan: GenerationBlock? = null)
