/*
 * Models one workout session decoded by kotlinx.serialization; every field except kind has a
 * default, so JSON lacking those keys still decodes.
 */
package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Session(
    val id: Int = 0,
    val kind: String,                   // morning_micro | gym | evening_micro | saturday_bonus
    val title: String = "",
    @SerialName("time_hint") val timeHint: String = "",
    val minutes: Int = 0,
    val items: List<Item> = emptyList(),
) {
    /**
     * These constants match the kind values; kind is a plain String, so other values still decode.
     */
    companion object {
        const val MORNING = "morning_micro"
        const val GYM = "gym"
        const val EVENING = "evening_micro"
        const val BONUS = "saturday_bonus"
    }
}
