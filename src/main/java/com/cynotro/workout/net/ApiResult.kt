package com.cynotro.workout.net

/** Result of one API call. */
sealed class ApiResult<out T> {
    /** Success. [status] defaults to 200. */
    data class Ok<T>(val value: T, val status: Int = 200) : ApiResult<T>()

    /** Error response with its HTTP [code] and optional {error, message} body. */
    data class Failure(val code: Int, val error: String? = null, val message: String? = null) : ApiResult<Nothing>() {
        /** True for HTTP 401. */
        val isUnauthorized: Boolean get() = code == 401
    }

    /** Network-level failure; [cause] describes it. */
    data class Offline(val cause: String) : ApiResult<Nothing>()

    /** The value, or null for non-Ok. */
    val okOrNull: T? get() = (this as? Ok)?.value
}
