package com.cynotro.workout.net

import kotlinx.serialization.Serializable

/** One turn of an Ask exchange: who spoke (role) and what was said (text). */
@Serializable
data class AskTurn(val role: String, val text: String)
