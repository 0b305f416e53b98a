/*
 * Immutable history state: the days, flags for loading, offline, unauthorized and loaded, and an
 * optional fetchedAt value.
 */
package com.cynotro.workout.history

import com.cynotro.workout.net.DayEntry

data class HistoryState(
    val days: List<DayEntry> = emptyList(),
    val loading: Boolean = false,
    val offline: Boolean = false,
    val unauthorized: Boolean = false,
    val loaded: Boolean = false,
    val fetchedAt: Long? = null,
)
