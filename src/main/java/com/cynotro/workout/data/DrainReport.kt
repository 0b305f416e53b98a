package com.cynotro.workout.data

/** What one drain pass found out. */
data class DrainReport(
    val sent: Int = 0,
    val rejected: Int = 0,
    val remaining: Int = 0,
    val blocked: String? = null,
    val unauthorized: Boolean = false,
    val applied: List<OutboxApplied> = emptyList(),
) {
    /** Did this pass touch anything observable — a send, a rejection or an apply? */
    val didWork get() = sent > 0 || rejected > 0 || applied.isNotEmpty()
}
