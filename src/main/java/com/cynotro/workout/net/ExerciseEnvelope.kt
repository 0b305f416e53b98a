/*
 * Wraps one ExerciseDetail under an "exercise" key for kotlinx serialization.
 */
package com.cynotro.workout.net

import kotlinx.serialization.Serializable

@Serializable
data class ExerciseEnvelope(val exercise: ExerciseDetail)
