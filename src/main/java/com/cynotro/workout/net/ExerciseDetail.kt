/*
 * Describes one exercise as decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties.
 */
package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; other missing keys take their defaults, so common becomes true and
 * lastLogged null.
 */
@Serializable
data class ExerciseDetail(
    val id: String,
    val name: String = "",
    val area: String = "",
    val location: String = "",
    val common: Boolean = true,
    val cues: List<String> = emptyList(),
    @SerialName("default_prescription")
    val defaultPrescription: String = "",
    val photos: List<Photo> = emptyList(),
    val video: VideoRef = VideoRef(),
    @SerialName("last_logged")
    val lastLogged: LastLogged? = null,
    @SerialName("photos_pending")
    val photosPending: Boolean = false,
)
