/*
 * Describes a workout plan decoded from JSON with kotlinx.serialization; items rebuilds a flat
 * list on each access, keeping session order and each session's item order.
 */
package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing JSON key decodes to that default instead of failing.
 */
@Serializable
data class Plan(
    val version: Int = 0,
    val source: String = "planner",
    val trigger: String? = null,
    @SerialName("generated_at") val generatedAt: String? = null,
    @SerialName("coach_summary") val coachSummary: String = "",
    val rationale: String = "",
    val warning: String? = null,
    val sessions: List<Session> = emptyList(),
    @SerialName("pre_start") val preStart: Boolean = false,
) {
    /** Convenience: all items across every session in plan order. */
    val items: List<Item> get() = sessions.flatMap { it.items }
}
