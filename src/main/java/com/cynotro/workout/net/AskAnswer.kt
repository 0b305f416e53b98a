package com.cynotro.workout.net

import kotlinx.serialization.Serializable

/** Answer body of an ask request: `{answer}`. */
@Serializable data class AskAnswer(val answer: String)
