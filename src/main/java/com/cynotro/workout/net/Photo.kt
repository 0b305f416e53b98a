/*
 * Serializable photo record: url is required, while a missing source field decodes to its default.
 */
package com.cynotro.workout.net

import kotlinx.serialization.Serializable

@Serializable
data class Photo(val url: String, val source: String = "")
