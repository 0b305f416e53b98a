/*
 * Two kinds of history list row, each carrying a string key built from its data.
 */
package com.cynotro.workout.history

import com.cynotro.workout.net.DayEntry
import com.cynotro.workout.net.Item

sealed class HistoryRow(val key: String) {
    data class Day(val day: DayEntry, val expanded: Boolean) : HistoryRow("day-${day.date}")
    /**
     * The key joins date and item id, so the same item on two days gets two keys.
     */
    data class ItemRow(val date: String, val item: Item, val sessionLabel: String?) :
        HistoryRow("item-$date-${item.id}")
}
