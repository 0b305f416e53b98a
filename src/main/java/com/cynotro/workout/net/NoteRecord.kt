package com.cynotro.workout.net

import kotlinx.serialization.Serializable

/** A note */
@Serializable
data class NoteRecord(
    val id: Int = 0,
    val text: String = "",
    val replan: Boolean = true,
)
