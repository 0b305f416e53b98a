/*
 * Decodes the server's JSON description of one day, with defaults so that omitted keys still
 * decode, and a state string that tells whether that day's plan is still being generated.
 */
package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TodayResponse(
    val date: String,
    val weekday: String = "",
    val timezone: String = "America/Chicago",
    @SerialName("server_time") val serverTime: String? = null,
    val state: String = STATE_READY,
    @SerialName("generating_since") val generatingSince: String? = null,
    val plan: Plan? = null,
    val progress: Progress? = null,
    val shabbos: Shabbos? = null,
    val notification: NotificationText? = null,
) {
    /**
     * Compares the exact string, so any state other than "generating", including unknown ones,
     * reads as false.
     */
    val isGenerating: Boolean get() = state == STATE_GENERATING

    companion object {
        const val STATE_READY = "ready"
        const val STATE_GENERATING = "generating"
    }
}
