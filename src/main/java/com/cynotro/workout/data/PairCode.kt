/*
 * Cleans user-typed pairing codes and trades a complete one for a token from the server. normalize
 * feeds both display and isComplete, and claim rejects short codes locally, sends the dashed form
 * through the API, and maps each ApiResult branch to an Outcome.
 */
package com.cynotro.workout.data

import com.cynotro.workout.net.ApiResult
import com.cynotro.workout.net.WorkoutApi
import java.util.Locale

object PairCode {

    const val LENGTH = 8

    /**
     * Uppercasing before filtering keeps lowercase letters, so "ab-cd 12 34ef" becomes ABCD1234EF,
     * then ABCD1234, and null gives an empty string.
     */
    fun normalize(raw: String?): String =
        (raw ?: "").uppercase(Locale.ROOT)
            .filter { it in 'A'..'Z' || it in '0'..'9' }
            .take(LENGTH)

    fun display(raw: String?): String {
        val c = normalize(raw)
        // ABCD1234 becomes ABCD-1234, while four or fewer characters get no dash.
        return if (c.length > 4) "${c.substring(0, 4)}-${c.substring(4)}" else c
    }

    fun isComplete(raw: String?): Boolean = normalize(raw).length == LENGTH

    sealed class Outcome {
        data class Paired(val token: String) : Outcome()
        object InvalidCode : Outcome()
        object TooManyAttempts : Outcome()
        object Unreachable : Outcome()
        data class ServerError(val status: Int) : Outcome()
    }

    suspend fun claim(api: WorkoutApi, raw: String?): Outcome {
        if (!isComplete(raw)) return Outcome.InvalidCode
        return when (val r = api.claimPairCode(display(raw))) {
            is ApiResult.Ok -> {
                val token = r.value.token
                if (token.isBlank()) Outcome.ServerError(r.status) else Outcome.Paired(token)
            }
            is ApiResult.Offline -> Outcome.Unreachable
            is ApiResult.Failure -> when {
                // Status 429 wins over any error string.
                r.code == 429 || r.error == "too_many_attempts" -> Outcome.TooManyAttempts
                r.error == "invalid_code" -> Outcome.InvalidCode
                else -> Outcome.ServerError(r.code)
            }
        }
    }
}
