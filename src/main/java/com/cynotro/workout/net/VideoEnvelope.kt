/*
 * Wraps the single `video` object that the exercise video endpoints return, so responses decode
 * through this envelope.
 */
package com.cynotro.workout.net

import kotlinx.serialization.Serializable

@Serializable
data class VideoEnvelope(val video: Video)
