package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body reported by the server when a generation is already in progress.
 *
 * `state` defaults to `"generating"`. `queuedBehindRun` flags that the
 * request is waiting behind another run.
 */
@Serializable
data class GenerationBlock(
    val state: String = "generating",
    @SerialName("generating_since")
    val generatingSince: String? = null,
    @SerialName("queued_behind_run")
    val queuedBehindRun: Boolean = false,
)
