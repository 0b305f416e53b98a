/*
 * Carries Shabbos times and bonus eligibility decoded by kotlinx.serialization from snake_case
 * keys.
 */
package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All properties have defaults, so absent keys become null or false.
 */
@Serializable
data class Shabbos(
    @SerialName("candle_lighting_local") val candleLightingLocal: String? = null,
    @SerialName("havdalah_local") val havdalahLocal: String? = null,
    @SerialName("bonus_eligible") val bonusEligible: Boolean = false,
    @SerialName("bonus_cutoff_local") val bonusCutoffLocal: String? = null,
    val source: String? = null,
)
