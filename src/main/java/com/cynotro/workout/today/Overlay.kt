package com.cynotro.workout.today

import com.cynotro.workout.data.OutboxEntry
import com.cynotro.workout.data.OutboxKind
import com.cynotro.workout.data.int
import com.cynotro.workout.data.itemIds
import com.cynotro.workout.data.sets
import com.cynotro.workout.data.string
import com.cynotro.workout.net.Item
import com.cynotro.workout.net.Plan
import com.cynotro.workout.net.Progress
import com.cynotro.workout.net.Session
import com.cynotro.workout.net.SkipInfo
import com.cynotro.workout.net.TodayResponse

/**
 * Projects queued (un-synced) offline mutations onto the server snapshot so the lifter sees their
 * edits immediately, while the outbox holds them. This is a best-effort *display* mirror.
 * Only item-level entries with a target and day-level entries are overlaid.
 */
object Overlay {

    fun apply(base: TodayResponse, entries: List<OutboxEntry>): TodayResponse {
        val plan = base.plan ?: return base
        // `&&` binds tighter than `||`: item-kind entries count only with a targetId, while
        // day-kind entries count whatever their targetId.
        val live = entries.filter { it.isQueued && (it.kind.isItemKind && it.targetId != null || it.kind.isDayKind) }
        if (live.isEmpty()) return base

        val newSessions = plan.sessions.map { session ->
            val newItems = session.items.map { item ->
                live.filter { it.touches(base.date, session, item) }
                    .fold(item) { acc, e -> applyOne(acc, e) }
            }
            session.copy(items = newItems)
        }
        val newPlan = plan.copy(sessions = newSessions)
        // Progress is recomputed from the overlaid plan so the counts agree with the states shown,
        // not with the server's.
        return base.copy(plan = newPlan, progress = progressOf(newPlan))
    }

    /** Counts derived from the (possibly overlaid) item states. */
    fun progressOf(plan: Plan): Progress {
        val all = plan.items
        val done = all.count { it.isDone }
        val skipped = all.count { it.isSkipped }
        return Progress(done = done, skipped = skipped, total = all.size)
    }

    /** IDs of items touched by a queued outbox entry. */
    fun queuedItemIds(entries: List<OutboxEntry>, plan: Plan? = null, date: String = ""): Set<Int> {
        val out = mutableSetOf<Int>()
        entries.filter { it.isQueued && it.kind.isItemKind }
            .mapNotNull { it.targetId }.let { out.addAll(it) }
        if (plan != null) {
            entries.filter { it.isQueued && it.kind.isDayKind }.forEach { e ->
                plan.sessions.forEach { s -> s.items.forEach { i ->
                    val eligible = if (e.kind == OutboxKind.DAY_SKIP) i.state == Item.STATE_PENDING else i.state == Item.STATE_SKIPPED
                    if (eligible && e.touches(date, s, i)) out.add(i.id)
                } }
            }
        }
        return out
    }

    /**
     * Does this queued entry target `item`?
     *  - item-kind → by targetId.
     *  - day-level → by date, then by session scope; for DAY_UNSKIP, further narrowed to the unskip
     *    payload's item_ids when present (absent → reverses the whole session).
     */
    private fun OutboxEntry.touches(date: String, session: Session, item: Item): Boolean = when {
        kind.isItemKind -> targetId == item.id
        kind.isDayKind -> {
            if (string(payload, "date") != date || !scopeMatches(this, session)) false
            else if (kind == OutboxKind.DAY_UNSKIP) {
                val ids = itemIds(payload)
                // A missing item_ids list unskips the whole matched session.
                ids == null || item.id in ids
            } else true
        }
        else -> false   // other kinds don't overlay
    }

    private fun scopeMatches(entry: OutboxEntry, session: Session): Boolean {
        val wantKind = string(entry.payload, "session_kind")
        val wantId = int(entry.payload, "session_id")
        // With neither scope key present, the entry covers every session on that date.
        if (wantKind == null && wantId == null) return true          // whole day
        return wantKind == session.kind
    }

    private fun applyOne(item: Item, entry: OutboxEntry): Item {
        fun skipInfo() = SkipInfo(
            reason = string(entry.payload, "reason") ?: "other",
            note = string(entry.payload, "note"),
            skippedAt = entry.at,
        )
        return when (entry.kind) {
            // A null entry time keeps the existing completedAt.
            OutboxKind.ITEM_COMPLETE -> item.copy(state = Item.STATE_DONE, completedAt = entry.at ?: item.completedAt, skip = null)
            OutboxKind.ITEM_UNCOMPLETE -> item.copy(state = Item.STATE_PENDING, completedAt = null, skip = null)
            OutboxKind.ITEM_SETS -> {
                val logged = sets(entry.payload)
                val hasData = logged.any { !it.isEmpty }
                var out = item.copy(loggedSets = logged)
                // Any non-empty set marks the item done. All-empty sets never revert a done item
                // to pending.
                if (hasData && !out.isDone) out = out.copy(state = Item.STATE_DONE, completedAt = entry.at ?: out.completedAt, skip = null)
                out
            }
            OutboxKind.ITEM_SKIP -> item.copy(state = Item.STATE_SKIPPED, completedAt = null, skip = skipInfo())
            // Done items are left as they are; only pending ones become skipped.
            OutboxKind.DAY_SKIP -> if (item.state == Item.STATE_PENDING) item.copy(state = Item.STATE_SKIPPED, skip = skipInfo()) else item
            OutboxKind.DAY_UNSKIP -> if (item.state == Item.STATE_SKIPPED) item.copy(state = Item.STATE_PENDING, skip = null) else item
            else -> item
        }
    }
}
