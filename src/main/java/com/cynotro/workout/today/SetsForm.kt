package com.cynotro.workout.today

import com.cynotro.workout.net.LoggedSet
import com.cynotro.workout.net.Target

/**
 * The set-log form's rules, from the target's prescription.
 *
 * A [null] target (optional exercise) shows every field; a seconds-only target shows seconds only;
 * the weight field is shown for a prescribed load or a rep target.
 */
object SetsForm {

    /**
     * Which of the three inputs the form shows. A null target gives all three true. A target with
     * seconds but no reps or load gives only seconds. A target with neither reps nor seconds still
     * shows reps, because reps only drops out when seconds is set.
     */
    data class Fields(val reps: Boolean, val seconds: Boolean, val weight: Boolean)

    /** Show/hide the form's fields for this target. */
    fun fieldsFor(target: Target?): Fields = Fields(
        // Reps unless the target is timed without reps.
        reps = target == null || target.reps != null || target.seconds == null,
        seconds = target == null || target.seconds != null,
        // Weight for a prescribed load or a rep target; an optional exercise (no target) asks everything.
        weight = target == null || target.loadLb != null || target.reps != null,
    )

    /**
     * One set row's draft text → a [LoggedSet]. Garbage in a field is just no value there, never
     * a crash; values are clamped to 0..500 reps, 0..1000 lb and 0..3600 seconds. A comma is
     * accepted as the decimal separator in the weight.
     */
    fun parseRow(reps: String?, seconds: String?, weight: String?): LoggedSet = LoggedSet(
        reps = reps?.trim()?.toIntOrNull()?.coerceIn(0, 500),
        weight = weight?.trim()?.replace(',', '.')?.toDoubleOrNull()?.coerceIn(0.0, 1000.0),
        seconds = seconds?.trim()?.toIntOrNull()?.coerceIn(0, 3600),
    )

    /** The sets to send: empty when every row is empty, else the rows as entered. */
    fun toSets(rows: List<LoggedSet>): List<LoggedSet> =
        if (rows.all { it.isEmpty }) emptyList() else rows
}
