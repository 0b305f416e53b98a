/*
 * Serializable exercise summary; every property has a default, so decoding succeeds when any field
 * is absent.
 */
package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExerciseSummary(
    val name: String = "",
    val common: Boolean = true,
    @SerialName("photo_urls") val photoUrls: List<String> = emptyList(),
    @SerialName("has_video") val hasVideo: Boolean = false,
    @SerialName("video_status") val videoStatus: String = "none",
)
