package com.cynotro.workout.today

/**
 * A skipped entry for a day: its date, optional session id and kind,
 * a display label and the ids of the skipped items.
 */
data class DaySkipped(
    val date: String,
    val sessionId: Int?,
    val sessionKind: String?,
    /** Human-readable summary. */
    val label: String,
    val itemIds: List<Int>,
)
