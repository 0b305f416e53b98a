package com.cynotro.workout.today

import com.cynotro.workout.net.Item

/**
 * One display row of the Today list. Each [key] is prefixed by the row's kind.
 */
sealed class Row(val key: String) {

    /** An exercise tile. */
    data class Tile(
        val item: Item,
        val queued: Boolean,
        val enabled: Boolean,
        /** Whether the reason this exercise was picked is shown. */
        val whyShown: Boolean = false,
    ) : Row("tile-${item.id}")

    /** A session's section header. */
    data class Header(
        val kind: String,
        val title: String,
        val meta: String,
        val optional: Boolean,
        /** The workout session this header opens. */
        val sessionId: Int = 0,
        /** Every exercise of this session was skipped. */
        val allSkipped: Boolean = false,
        /** Whether the session offers a Skip action. */
        val canSkip: Boolean = true,
    ) : Row("session-$kind")

    /** The coach card. */
    data class Coach(
        val dateLabel: String,
        val summary: String,
        val done: Int,
        val skipped: Int,
        val total: Int,
        val shabbos: String?,
        val rationale: String,
        /** Whether the rationale line shows. */
        val rationaleShown: Boolean,
        /** No active exercise is left. */
        val allSkipped: Boolean = false,
        /** Whether the card offers a Skip action. */
        val canSkip: Boolean = true,
    ) : Row("coach")

    /** A full-width status banner. */
    data class Banner(
        val id: String,
        val kind: BannerKind,
        val title: String,
        val body: String? = null,
        val progress: Boolean = false,
        val action: String? = null,
    ) : Row("banner-$id")

    /** The conditions card, made of chips. */
    data class Conditions(val chips: List<ConditionChip>) : Row("conditions")

    /** A cue shown before the day's sessions start. */
    data class PreStart(
        val dateLabel: String,
        val summary: String,
    ) : Row("pre-start")

    /** The empty state. */
    object Empty : Row("empty")
}
