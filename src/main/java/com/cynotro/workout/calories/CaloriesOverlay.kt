package com.cynotro.workout.calories

import com.cynotro.workout.data.OutboxEntry
import com.cynotro.workout.data.OutboxKind
import com.cynotro.workout.data.int
import com.cynotro.workout.data.string
import com.cynotro.workout.net.CalorieEntry
import com.cynotro.workout.net.CaloriesResponse

/**
 * Projects queued calorie writes onto the confirmed day, so the log shows them while the
 * outbox holds them. Queued adds appear under [CaloriesStore.localId] (negative) ids.
 */
object CaloriesOverlay {

    fun apply(date: String, base: CaloriesResponse?, queued: List<OutboxEntry>): CaloriesResponse? {
        val live = queued.filter {
            it.isQueued && when (it.kind) {
                OutboxKind.CALORIE_ADD -> string(it.payload, "date") == date
                OutboxKind.CALORIE_UPDATE, OutboxKind.CALORIE_DELETE, OutboxKind.CALORIE_TARGET -> true
                else -> false
            }
        }
        if (live.isEmpty()) return base
        // With nothing confirmed yet, only queued adds make a day worth showing.
        if (base == null && live.none { it.kind == OutboxKind.CALORIE_ADD }) return null

        var entries = base?.entries.orEmpty()
        var target = base?.targetKcal
        // Queue order, so a later write wins over an earlier one.
        live.forEach { e ->
            val p = e.payload
            when (e.kind) {
                OutboxKind.CALORIE_ADD -> entries = entries + CalorieEntry(
                    id = CaloriesStore.localId(e),
                    date = date,
                    at = e.at,
                    text = string(p, "text") ?: "",
                    kcal = int(p, "kcal") ?: 0,
                    proteinG = int(p, "protein_g"),
                    source = string(p, "source") ?: "manual",
                )
                OutboxKind.CALORIE_UPDATE -> entries = entries.map {
                    if (it.id != e.targetId) it
                    else it.copy(
                        text = string(p, "text") ?: it.text,
                        kcal = int(p, "kcal") ?: it.kcal,
                        proteinG = int(p, "protein_g"),
                        source = string(p, "source") ?: it.source,
                    )
                }
                OutboxKind.CALORIE_DELETE -> entries = entries.filterNot { it.id == e.targetId }
                // A null kcal clears the target.
                OutboxKind.CALORIE_TARGET -> target = int(p, "kcal")
                else -> Unit
            }
        }
        val total = entries.sumOf { it.kcal }
        return (base ?: CaloriesResponse(date = date)).copy(
            entries = entries,
            totalKcal = total,
            totalProteinG = entries.sumOf { it.proteinG ?: 0 },
            targetKcal = target,
            remainingKcal = target?.let { it - total },
        )
    }
}
