/*
 * Maps the JSON key "changed_item_ids" to an integer list, which is empty when the key is absent.
 */
package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DayChange(
    @SerialName("changed_item_ids") val changedItemIds: List<Int> = emptyList(),
)
