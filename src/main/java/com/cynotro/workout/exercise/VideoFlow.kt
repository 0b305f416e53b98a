package com.cynotro.workout.exercise

import com.cynotro.workout.net.ApiResult
import com.cynotro.workout.net.WorkoutApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Start a resolve for [exerciseId] and poll until it is ready or failed,
 * emitting the latest [VideoUi] on each tick.
 *
 * Offline mid-flow: a [ApiResult.Offline] before any running state has been
 * seen is reported as terminal [VideoUi.Offline] so the UI can show a retry
 * affordance without spinning forever. After work has started, offline results
 * are absorbed by the next poll until [maxConsecutiveOffline] of them arrive
 * in a row.
 */
fun videoUpdates(
    api: WorkoutApi,
    exerciseId: String,
    force: Boolean = false,
    intervalMs: Long = 3_000L,
    maxConsecutiveOffline: Int = 5,
): Flow<VideoUi> = flow {
    // Emitted before any network call so the UI has a state at once.
    emit(VideoUi.Starting)
    // Only this first request carries force; later ticks call video.
    var result = api.requestVideo(exerciseId, force)
    var everSucceeded = false
    var offlineStreak = 0
    while (true) {
        when (val r = result) {
            is ApiResult.Ok -> {
                // Any Ok resets the streak, so only consecutive offline results count toward the
                // limit.
                offlineStreak = 0
                val v = r.value.video
                when {
                    v.isReady -> { emit(VideoUi.Ready(v)); break }
                    v.status == "failed" -> {
                        emit(VideoUi.Failed(
                            v.error ?: "The coach could not find a usable demo."))
                        return@flow
                    }
                    else -> {
                        everSucceeded = true
                        emit(VideoUi.Running(v.step))
                    }
                }
            }
            is ApiResult.Failure -> {
                val msg = if (r.isUnauthorized)
                    "Not paired. Open Settings and pair again."
                else
                    r.message ?: "Server error (${r.code})"
                emit(VideoUi.Failed(msg))
                return@flow
            }
            is ApiResult.Offline -> {
                // The streak only counts once a running state was seen; before that, one offline
                // result is terminal.
                if (everSucceeded) offlineStreak++
                if (!everSucceeded || offlineStreak >= maxConsecutiveOffline) {
                    // Either the very first request failed to reach the server,
                    // or too many polls in a row went offline mid-resolve. Stop
                    // polling and surface a RETRY rather than spinning.
                    emit(VideoUi.Offline)
                    return@flow
                }
                // fewer than maxConsecutiveOffline blips in a row after work has started -- keep polling
            }
        }
        // Waits before every re-poll, including after an offline blip. With the defaults, five
        // offline polls in a row end the flow about 15 s after the last Ok.
        delay(intervalMs)
        result = api.video(exerciseId)
    }
}
