/*
 * Platform, id, title, channel and URL strings; any field missing from the JSON decodes as an
 * empty string.
 */
package com.cynotro.workout.net

import kotlinx.serialization.Serializable

@Serializable
data class VideoSource(
    val platform: String = "",
    val id: String = "",
    val title: String = "",
    val channel: String = "",
    val url: String = "",
)
