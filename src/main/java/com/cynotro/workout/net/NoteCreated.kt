package com.cynotro.workout.net

import kotlinx.serialization.Serializable

/** Response from adding a note */
@Serializable
data class NoteCreated(
    val note: NoteRecord? = null,
    val plan: GenerationBlock? = null,
)
