package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One exercise-video job: its status, optional sub-step, and the clip details once ready.
 */
@Serializable
data class Video(
    @SerialName("exercise_id") val exerciseId: String = "",
    /** Job status; `none` by default, `ready` once a clip exists, the running ones are in [RUNNING]. */
    val status: String = "none",
    /** Optional sub-state for the UI. */
    val step: String? = null,
    /** The clip URL. */
    val url: String? = null,
    @SerialName("poster_url") val posterUrl: String? = null,
    @SerialName("duration_s") val durationS: Int? = null,
    /** Where the clip came from. */
    val source: VideoSource? = null,
    val demonstrator: String? = null,
    val judgement: String? = null,
    val error: String? = null,
) {
    /** True while a job is still working. */
    val isRunning: Boolean get() = status in RUNNING

    /** True when there's a clip we can actually present. */
    val isReady: Boolean get() = status == "ready" && !url.isNullOrBlank()

    /**
     * Only these four statuses make isRunning true; "none", "ready" and any status not listed here
     * count as not running, so a status outside this set other than "ready" is neither running nor
     * ready.
     */
    companion object { val RUNNING = setOf("queued", "searching", "choosing", "downloading") }
}
