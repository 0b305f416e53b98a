/*
 * Flattens day entries into one row list. Each day gives a header row. An expanded day with a plan
 * also gives its sessions' items right after it.
 */
package com.cynotro.workout.history

import com.cynotro.workout.net.DayEntry

object HistoryRows {
    fun build(
        days: List<DayEntry>,
        expanded: Set<String>,
        sessionLabel: (String) -> String,
    ): List<HistoryRow> {
        val rows = mutableListOf<HistoryRow>()
        for (day in days) {
            // Expansion is looked up by the day's date string.
            val open = day.date in expanded
            rows.add(HistoryRow.Day(day, open))
            if (!open) continue
            // An expanded day without a plan shows only its header.
            val sessions = day.plan?.sessions ?: continue
            for (session in sessions) {
                // Only the first item of each session carries the session label.
                session.items.sortedBy { it.position }.forEachIndexed { i, item ->
                    rows.add(HistoryRow.ItemRow(day.date, item, if (i == 0) sessionLabel(session.kind) else null))
                }
            }
        }
        return rows
    }
}
