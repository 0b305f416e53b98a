package com.cynotro.workout.today

import com.cynotro.workout.net.Item
import com.cynotro.workout.net.LoggedSet

/** Pure text formatting for a tile's logged-sets summary and an item's skip note. */
object TileText {

    /** "125 lb x 6, 125 lb x 5" for weighted sets; "10, 10 reps" for bodyweight reps;
     *  "45 s" for timed holds. When every shown set is reps-only, " reps" is appended,
     *  so rep counts stay unambiguous. null if there are no real sets. */
    fun logged(sets: List<LoggedSet>): String? {
        // Empty sets are dropped first, so they neither print nor affect the reps-only check.
        val shown = sets.filterNot { it.isEmpty }
        if (shown.isEmpty()) return null
        // One set with weight or seconds drops the " reps" suffix for the whole line, e.g. "10,
        // 125 lb x 6".
        val repsOnly = shown.all { it.reps != null && it.weight == null && it.seconds == null }
        val parts = shown.map { s ->
            when {
                s.weight != null && s.reps != null -> "${num(s.weight)} lb x ${s.reps}"
                s.weight != null && s.seconds != null -> "${num(s.weight)} lb, ${s.seconds} s"
                s.weight != null -> "${num(s.weight)} lb"
                s.reps != null && s.seconds != null -> "${s.reps} x ${s.seconds} s"
                s.reps != null -> "${s.reps}"
                else -> "${s.seconds} s"
            }
        }
        val joined = parts.joinToString(", ")
        return if (repsOnly) "$joined reps" else joined
    }

    /**
     * Whole values drop the ".0", so 125.0 gives "125" while 62.5 stays "62.5".
     */
    fun num(d: Double): String =
        if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString()

    fun reasonLabel(reason: String): String = when (reason) {
        SkipForm.NO_TIME -> "No time"
        SkipForm.TOO_SORE -> "Too sore"
        else -> "Other"
    }

    /** Human label for a skipped item: the reason label ("Too sore", "No time", "Other"),
     *  followed by ": note" when a note is given; for "other" only the note. null if not skipped. */
    fun skipSummary(item: Item): String? {
        val s = item.skip ?: return null
        // A blank note counts as none, so "other" with a blank note falls back to "Other".
        val note = s.note?.takeIf { it.isNotBlank() }
            ?: return reasonLabel(s.reason)
        return if (s.reason == SkipForm.OTHER) note else "${reasonLabel(s.reason)}: $note"
    }
}
