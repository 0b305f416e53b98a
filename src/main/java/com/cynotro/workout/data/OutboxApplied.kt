/*
 * Models each possible outcome of applying one outbox entry as a sealed variant that keeps the
 * entry, so a when expression over it can cover every case.
 */
package com.cynotro.workout.data

import com.cynotro.workout.net.GenerationBlock
import com.cynotro.workout.net.MutationResult

/** What applying an OutboxEntry produced. */
sealed class OutboxApplied {
    abstract val entry: OutboxEntry

    data class DayOk(override val entry: OutboxEntry, val changedItemIds: List<Int>) : OutboxApplied()
    data class ItemOk(override val entry: OutboxEntry, val result: MutationResult) : OutboxApplied()
    /**
     * serverId defaults to null, so a Calorie outcome can be built without one.
     */
    data class Calorie(override val entry: OutboxEntry, val serverId: Int? = null) : OutboxApplied()
    data class Replan(override val entry: OutboxEntry, val plan: GenerationBlock?) : OutboxApplied()
    data class Dropped(override val entry: OutboxEntry) : OutboxApplied()
    data class Rejected(override val entry: OutboxEntry, val reason: String) : OutboxApplied()
}
