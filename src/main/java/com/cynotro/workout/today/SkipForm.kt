package com.cynotro.workout.today

/** Pure validation for the skip form: a reason is selected, and an
 *  "other" reason requires a non-blank note. */
object SkipForm {
    const val TOO_SORE = "too_sore"
    const val NO_TIME = "no_time"
    const val OTHER = "other"

    fun isValid(reason: String?, note: String?): Boolean = when (reason) {
        TOO_SORE, NO_TIME -> true
        // A null or blank note fails only for "other"; a null or unrecognised reason is never
        // valid.
        OTHER -> !note.isNullOrBlank()
        else -> false
    }
}
