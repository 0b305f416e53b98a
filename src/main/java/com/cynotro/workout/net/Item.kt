package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One plan item: the scalar item fields plus an optional `skip` block
 * (null unless present), the logged sets and an optional exercise summary.
 */
@Serializable
data class Item(
    val id: Int,
    val position: Int = 0,
    @SerialName("exercise_id") val exerciseId: String,
    val title: String,
    val prescription: String = "",
    val why: String? = null,
    val sets: Int = 1,
    val targets: List<Target> = emptyList(),
    val notes: String? = null,
    val state: String = STATE_PENDING,
    @SerialName("completed_at") val completedAt: String? = null,
    val skip: SkipInfo? = null,
    @SerialName("logged_sets") val loggedSets: List<LoggedSet> = emptyList(),
    /** Slim exercise block, if present. */
    val exercise: ExerciseSummary? = null,
) {
    val isDone: Boolean get() = state == STATE_DONE
    val isSkipped: Boolean get() = state == STATE_SKIPPED

    companion object {
        const val STATE_PENDING = "pending"
        const val STATE_DONE = "done"
        const val STATE_SKIPPED = "skipped"
    }
}
