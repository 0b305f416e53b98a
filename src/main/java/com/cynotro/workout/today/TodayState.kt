package com.cynotro.workout.today

import com.cynotro.workout.net.TodayResponse

/** Everything the Today screen needs to render. */
data class TodayState(
    val today: TodayResponse? = null,
    /** epoch ms of the last fetch; shown in the offline banner */
    val fetchedAt: Long? = null,
    val conditions: List<ConditionChip> = emptyList(),
    /** item ids shown as queued on their tiles */
    val queuedItemIds: Set<Int> = emptySet(),
    val loading: Boolean = false,
    /** cached plan shown with the offline banner */
    val offline: Boolean = false,
    /** banner pointing to Settings */
    val unauthorized: Boolean = false,
    /** false = this device has not been paired; defaults to true */
    val paired: Boolean = true,
    val replanning: Boolean = false,
    val replanQueued: Boolean = false,
    val replanGaveUp: Boolean = false,
    /** stale plan is shown read-only with the stale banner */
    val stale: Boolean = false,
    val error: String? = null,
)
