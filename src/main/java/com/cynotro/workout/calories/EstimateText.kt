package com.cynotro.workout.calories

import com.cynotro.workout.net.EstimateItem

/** Plain-text forms of an estimate for the note under the form. */
object EstimateText {

    /** One line per item, e.g. "• Oats (1 cup) — 300 kcal, 10 g protein". */
    fun breakdown(items: List<EstimateItem>): String = items.joinToString("\n") { item ->
        buildString {
            append("• ").append(item.name)
            if (item.quantity.isNotBlank()) append(" (").append(item.quantity).append(')')
            append(" — ").append(item.kcal).append(" kcal")
            item.proteinG?.let { append(", ").append(it).append(" g protein") }
        }
    }
}
