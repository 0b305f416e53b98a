package com.cynotro.workout.data

import kotlinx.serialization.Serializable

/** The mutation an [OutboxEntry] replays; one per entry builder in [Outbox]. */
@Serializable
enum class OutboxKind {
    ITEM_COMPLETE,
    ITEM_UNCOMPLETE,
    ITEM_SETS,
    ITEM_SKIP,
    DAY_SKIP,
    DAY_UNSKIP,
    CONDITION,
    NOTE,
    CALORIE_ADD,
    CALORIE_UPDATE,
    CALORIE_DELETE,
    CALORIE_TARGET;

    val isItemKind get() = this == ITEM_COMPLETE || this == ITEM_UNCOMPLETE || this == ITEM_SETS || this == ITEM_SKIP
    val isDayKind get() = this == DAY_SKIP || this == DAY_UNSKIP
}

/** QUEUED entries are sent by the drain; FAILED ones wait for a retry or discard. */
@Serializable
enum class OutboxState { QUEUED, FAILED }

/** The queue as stored on disk. */
@Serializable
data class OutboxFile(val entries: List<OutboxEntry> = emptyList())
