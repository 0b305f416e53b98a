/*
 * Holds one outbox record as a serializable value, with state checks that decide whether it is
 * ready to send.
 */
package com.cynotro.workout.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Fields missing from the JSON take these defaults, so a record with only id and kind decodes as
 * queued.
 */
@Serializable
data class OutboxEntry(
    val id: String,
    val kind: OutboxKind,
    val payload: JsonObject = JsonObject(emptyMap()),
    @SerialName("target_id") val targetId: Int? = null,
    val label: String = "",
    @SerialName("created_at") val createdAt: Long = 0L,
    val attempts: Int = 0,
    @SerialName("hard_attempts") val hardAttempts: Int = 0,
    val state: OutboxState = OutboxState.QUEUED,
    @SerialName("last_error") val reason: String? = null,
    @SerialName("next_attempt_at") val nextAttemptAt: Long = 0L,
) {
    val isQueued get() = state == OutboxState.QUEUED
    val isFailed get() = state == OutboxState.FAILED
    /**
     * Only queued entries can be due, and the default nextAttemptAt of 0 makes them due for any
     * now of 0 or more.
     */
    fun isDue(now: Long) = isQueued && nextAttemptAt <= now

    /** The "at" value from the payload. */
    val at: String? get() = string(payload, "at")
}
