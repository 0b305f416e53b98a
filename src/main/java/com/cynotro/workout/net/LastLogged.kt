/*
 * Pairs a date string with its sets, read from JSON under "logged_sets".
 */
package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so missing keys still decode.
 */
@Serializable
data class LastLogged(
    val date: String = "",
    @SerialName("logged_sets") val loggedSets: List<LoggedSet> = emptyList(),
)
