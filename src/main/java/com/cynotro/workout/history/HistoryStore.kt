package com.cynotro.workout.history

import com.cynotro.workout.data.DiskCache
import com.cynotro.workout.data.Stamped
import com.cynotro.workout.net.ApiResult
import com.cynotro.workout.net.DaysResponse
import com.cynotro.workout.net.WorkoutApi
import com.cynotro.workout.today.TodayStore
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The History engine: the last [WINDOW_DAYS] days in [zone] of summaries, newest-first.
 * [api]/[cache]/[paired]/[clock]/[zone] are injected so tests can replace them.
 *
 * This store holds its own private [MutableStateFlow]. History is read-only.
 */
class HistoryStore(
    private val api: WorkoutApi,
    private val cache: DiskCache,
    private val paired: () -> Boolean = { true },
    private val clock: () -> Long = System::currentTimeMillis,
    private val zone: ZoneId = TodayStore.CHICAGO,
) {
    private val _state = MutableStateFlow(HistoryState())
    val state: StateFlow<HistoryState> = _state.asStateFlow()

    suspend fun refresh() {
        if (!paired()) {
            _state.value = _state.value.copy(loaded = true)
            return
        }
        // The cache is read only while nothing is loaded yet; an unpaired call also sets loaded,
        // so a later paired refresh skips the cache.
        if (!_state.value.loaded) {
            // first refresh -> show the cache immediately (with its timestamp), then go to the net
            cache.read(DiskCache.DAYS, Stamped.serializer(DaysResponse.serializer()))?.let { e ->
                _state.value = _state.value.copy(
                    days = e.value.days.sortedByDescending { it.date },
                    loaded = true,
                    fetchedAt = e.fetchedAt,
                )
            }
        }
        // Set after the cached items are shown, so they stay visible during the fetch.
        _state.value = _state.value.copy(loading = true)
        // Today is taken in zone from the injected clock; with WINDOW_DAYS 14, from is today minus
        // 13 days, both ends included.
        val today = LocalDate.now(Clock.fixed(Instant.ofEpochMilli(clock()), zone))
        val from = today.minusDays((WINDOW_DAYS - 1).toLong())
        when (val r = api.days(from.toString(), today.toString())) {
            is ApiResult.Ok -> {
                cache.write(DiskCache.DAYS, Stamped.serializer(DaysResponse.serializer()), Stamped(clock(), r.value))
                // Replaces the whole state instead of copying it, so no flag from an earlier
                // failed or unauthorized attempt survives a success.
                _state.value = HistoryState(
                    days = r.value.days.sortedByDescending { it.date },
                    loaded = true, fetchedAt = clock(),
                )
            }
            // offline/failed with a cache already shown -> keep the data, but still leave
            // the loading state now that this attempt is over (loaded)
            is ApiResult.Offline -> _state.value = _state.value.copy(loading = false, offline = true, loaded = true)
            is ApiResult.Failure -> _state.value = _state.value.copy(
                loading = false, offline = !r.isUnauthorized, unauthorized = r.isUnauthorized, loaded = true,
            )
        }
    }

    /** Replaces the state with [response]'s days, newest-first. */
    fun seed(response: DaysResponse) {
        // Does not write to the cache, so the next first refresh still reads the older file.
        _state.value = HistoryState(
            days = response.days.sortedByDescending { it.date },
            loaded = true, fetchedAt = clock(),
        )
    }

    companion object {
        const val WINDOW_DAYS = 14 // "today" back 13
    }
}
