package com.cynotro.workout.today

/**
 * A condition chip shown on the today screen; [queued] defaults to false.
 */
data class ConditionChip(val id: Int, val text: String, val queued: Boolean = false)
