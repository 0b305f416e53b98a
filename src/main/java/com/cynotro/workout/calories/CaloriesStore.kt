package com.cynotro.workout.calories

import com.cynotro.workout.data.DiskCache
import com.cynotro.workout.data.DrainReport
import com.cynotro.workout.data.Outbox
import com.cynotro.workout.data.OutboxApplied
import com.cynotro.workout.data.OutboxEntry
import com.cynotro.workout.data.OutboxKind
import com.cynotro.workout.data.Stamped
import com.cynotro.workout.data.string
import com.cynotro.workout.net.ApiResult
import com.cynotro.workout.net.CalorieEntry
import com.cynotro.workout.net.CaloriesResponse
import com.cynotro.workout.net.Estimate
import com.cynotro.workout.net.WorkoutApi
import com.cynotro.workout.today.TodayStore

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The calorie log for the viewed day: a confirmed [CaloriesResponse] (cached
 * or fetched) plus queued [com.cynotro.workout.data.OutboxEntry]s, combined
 * into the [state] the screen draws. Writes go through the [Outbox] and are
 * drained in the background.
 */
class CaloriesStore(
    private val api: WorkoutApi,
    private val cache: DiskCache,
    private val outbox: Outbox,
    private val scope: CoroutineScope,
    private val paired: () -> Boolean,
    private val drain: suspend () -> DrainReport,
    private val clock: () -> Long = System::currentTimeMillis,
    /** The zone that decides which day is today. */
    private val zone: ZoneId = TodayStore.CHICAGO,
) {
    private var date: String = today()
    private var base: CaloriesResponse? = null
    private var fetchedAt: Long? = null
    private var loading = false
    private var offline = false
    private var unauthorized = false
    private var refreshQueued = false

    private val _state = MutableStateFlow(
        CaloriesState(date = date),
    )
    val state: StateFlow<CaloriesState> = _state.asStateFlow()

    /** Local id of a sent add → the id the server gave it. */
    private val sentIds = ConcurrentHashMap<Int, Int>()
    /** Local ids deleted while their add was being sent. */
    private val deleteWhenSent = ConcurrentHashMap.newKeySet<Int>()
    /** Local ids edited while their add was being sent, with the latest edit. */
    private val updateWhenSent = ConcurrentHashMap<Int, CalorieEntry>()

    init {
        // Every queue change redraws, so queued rows and the count track the outbox as it drains.
        scope.launch { outbox.entries.collect { recompute() } }

        // An applied calorie write means the fetched day is behind it. Refresh
        // once, coalescing events that land together.
        scope.launch {
            outbox.applied.collect { event ->
                // A local add reached the server: remember its server id and
                // replay any delete or edit made in the meantime.
                if (event is OutboxApplied.Calorie) {
                    val serverId = event.serverId
                    if (serverId != null) {
                        val localId = localId(event.entry)
                        sentIds[localId] = serverId
                        // A delete made while the add was in flight wins over any pending edit.
                        // The edit is dropped because the row is going away.
                        if (deleteWhenSent.remove(localId)) {
                            updateWhenSent.remove(localId)
                            outbox.enqueue(Outbox.calorieDelete(WorkoutApi.newKey(), serverId, event.entry.label))
                            drainInBackground()
                        } else {
                            updateWhenSent.remove(localId)?.let { latest ->
                                outbox.enqueue(Outbox.calorieUpdate(
                                    WorkoutApi.newKey(),
                                    serverId,
                                    latest.text,
                                    latest.kcal,
                                    latest.proteinG,
                                    latest.source,
                                ))
                                drainInBackground()
                            }
                        }
                    }
                }

                // The flag is cleared inside the launched coroutine before refresh runs. Calorie
                // events that arrive before it starts share one refresh, and events during that
                // refresh queue another, so the last write is never missed.
                if (event !is OutboxApplied.Calorie || refreshQueued) return@collect
                refreshQueued = true
                scope.launch {
                    refreshQueued = false
                    refresh()
                }
            }
        }
    }

    /** Today in [zone] — the default this store opens on and returns to. */
    private fun today(): String = LocalDate.now(Clock.fixed(Instant.ofEpochMilli(clock()), zone)).toString()

    // --- navigation -------------------------------------------------------

    /** Makes [newDate] the viewed day — cached read first, then quietly fresh. */
    suspend fun show(newDate: String) {
        // Clears the previous day's confirmed data before the first recompute, so the new date
        // never shows the old day's entries.
        date = newDate
        base = null
        fetchedAt = null
        offline = false
        recompute()
        load()
    }

    /** Steps the viewed day by [days] (negative = back). */
    suspend fun shift(days: Long) = show(LocalDate.parse(date).plusDays(days).toString())

    /** Returns to today. */
    suspend fun goToday() = show(today())

    // --- reads ------------------------------------------------------------

    suspend fun open() {
        // Loads the queue first so the cached day is drawn with pending writes already applied.
        outbox.load()
        // With nothing shown yet, the cached read comes first. Otherwise only a fetch is needed.
        if (base == null) load() else refresh()
    }

    private suspend fun load() {
        val cachedDay =
            cache.read(DiskCache.calories(date), Stamped.serializer(CaloriesResponse.serializer()))
        // The cache only fills an empty view, so a fetched or seeded response that landed first is
        // not replaced by older disk data.
        if (cachedDay != null && base == null) {
            base = cachedDay.value
            fetchedAt = cachedDay.fetchedAt
            recompute()
        }
        refresh()
    }

    /** Fetches the viewed day; only recomputes when not paired. */
    suspend fun refresh() {
        if (!paired()) {
            recompute()
            return
        }
        // The day is captured before the suspend call because show() may change [date] meanwhile.
        // The result is still cached under the asked day but only shown if that day is still
        // viewed.
        val asked = date
        loading = true
        recompute()

        when (val result = api.calories(asked)) {
            is ApiResult.Ok -> {
                cache.write(
                    DiskCache.calories(asked),
                    Stamped.serializer(CaloriesResponse.serializer()),
                    Stamped(clock(), result.value),
                )
                if (asked == date) {
                    base = result.value
                    fetchedAt = clock()
                    offline = false
                    unauthorized = false
                }
            }
            // A failure of an older day's fetch leaves the viewed day's flags alone.
            is ApiResult.Offline -> if (asked == date) offline = true
            is ApiResult.Failure -> if (asked == date) { if (result.isUnauthorized) unauthorized = true else offline = true }
        }
        // Loading ends on every result for the viewed day, including failures.
        if (asked == date) loading = false
        recompute()
    }

    /** Shows [response] as the confirmed day without fetching. */
    fun seed(response: CaloriesResponse) {
        // Seeding also moves the view to the response's day.
        date = response.date
        base = response
        fetchedAt = clock()
        recompute()
    }

    // --- writes -----------------------------------------------------------

    /** Queues a new entry for the viewed day, online or not, and drains in the background. */
    suspend fun add(text: String, kcal: Int, proteinG: Int?, source: String = "manual") {
        outbox.enqueue(
            Outbox.calorieAdd(
                key = WorkoutApi.newKey(),
                text = text.trim(),
                kcal = kcal,
                proteinG = proteinG,
                date = date,
                source = source,
                nowMs = clock(),
            ),
        )
        drainInBackground()
    }

    /** Re-adds a day's entry under a fresh id at its original time. */
    suspend fun restore(entry: CalorieEntry) {
        outbox.enqueue(
            Outbox.calorieAdd(
                key = WorkoutApi.newKey(),
                text = entry.text,
                kcal = entry.kcal,
                proteinG = entry.proteinG,
                date = entry.date.ifEmpty { date },
                source = entry.source,
                nowMs = entry.at?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: clock(),
            ),
        )
        drainInBackground()
    }

    /**
     * Edits an entry. A server id queues one update; a local id replaces the
     * queued add when that row is still waiting, and otherwise goes through
     * [sentIds].
     */
    suspend fun update(entry: CalorieEntry, text: String, kcal: Int, proteinG: Int?, source: String) {
        val next = entry.copy(text = text.trim(), kcal = kcal, proteinG = proteinG, source = source)
        if (entry.id < 0) {
            // A negative id means the row is a queued add shown through [localId], not a server
            // row.
            val add = outbox.entries.value.firstOrNull { it.kind == OutboxKind.CALORIE_ADD && localId(it) == entry.id }
            // discardIfQueued fails once the add has left the queue and is being sent. The edit
            // then goes through [sentIds] or waits for the server id.
            if (add != null && outbox.discardIfQueued(add.id)) {
                outbox.enqueue(
                    Outbox.calorieAdd(
                        key = WorkoutApi.newKey(),
                        text = next.text,
                        kcal = kcal,
                        proteinG = proteinG,
                        date = string(add.payload, "date") ?: date,
                        source = source,
                        nowMs = add.at?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: clock(),
                    ),
                )
                drainInBackground()
                return
            }

            val serverId = sentIds[entry.id]
            // With neither a queued add nor a known server id, nothing is recorded.
            if (serverId == null) {
                // The add is already being sent: replay the edit once its server id arrives.
                if (add != null) updateWhenSent[entry.id] = next
                return
            }
            outbox.enqueue(Outbox.calorieUpdate(WorkoutApi.newKey(), serverId, next.text, kcal, proteinG, source))
            drainInBackground()
            return
        }

        outbox.enqueue(Outbox.calorieUpdate(WorkoutApi.newKey(), entry.id, next.text, kcal, proteinG, source))
        drainInBackground()
    }

    /** Deletes an entry. A local id retires its queued add when possible. */
    suspend fun delete(entry: CalorieEntry) {
        if (entry.id < 0) {
            val add = outbox.entries.value.firstOrNull { it.kind == OutboxKind.CALORIE_ADD && localId(it) == entry.id }
            // Removing the still-queued add is the whole delete, so nothing about this row reaches
            // the server.
            if (add != null && outbox.discardIfQueued(add.id)) return

            val serverId = sentIds[entry.id]
            if (serverId == null) {
                if (add != null) deleteWhenSent += entry.id
                return
            }
            // Only the first 40 characters of the text go with the delete as its label.
            outbox.enqueue(Outbox.calorieDelete(WorkoutApi.newKey(), serverId, entry.text.take(40)))
            drainInBackground()
            return
        }

        outbox.enqueue(Outbox.calorieDelete(WorkoutApi.newKey(), entry.id, entry.text.take(40)))
        drainInBackground()
    }

    /** Sets, changes, or clears the server-owned daily target, offline-first. */
    suspend fun setTarget(kcal: Int?) {
        outbox.enqueue(Outbox.calorieTarget(WorkoutApi.newKey(), kcal))
        drainInBackground()
    }

    /** Asks the server to estimate [text] (with optional photos); never logs anything. */
    suspend fun estimate(text: String, photosBase64: List<String> = emptyList()): ApiResult<Estimate> =
        when (val result = api.estimate(text.trim(), photosBase64)) {
            is ApiResult.Ok -> ApiResult.Ok(result.value.estimate)
            is ApiResult.Failure -> result
            is ApiResult.Offline -> result
        }

    /** Drains the outbox in the background. */
    private fun drainInBackground() { scope.launch { drainNow() } }

    private suspend fun drainNow() {
        // While not paired, writes stay queued, and no unauthorized state is set from here.
        if (!paired()) return
        val report = drain()
        if (report.unauthorized) {
            unauthorized = true
            recompute()
        }
    }

    // --- derive -----------------------------------------------------------

    private fun recompute() {
        val queued = outbox.entries.value
        _state.value = CaloriesState(
            date = date,
            data = CaloriesOverlay.apply(date, base, queued),
            isToday = date == today(),
            loading = loading,
            offline = offline,
            unauthorized = unauthorized,
            paired = paired(),
            queuedCount = queued.count { it.isQueued && it.kind.isCalorieKind() },
            fetchedAt = fetchedAt,
        )
    }

    companion object {
        /** Stable negative id for a queued add before the server assigns one. */
        fun localId(entry: OutboxEntry): Int = -((entry.id.hashCode() and Int.MAX_VALUE) % 1_000_000 + 1)

        private fun OutboxKind.isCalorieKind(): Boolean =
            this == OutboxKind.CALORIE_ADD ||
                this == OutboxKind.CALORIE_UPDATE ||
                this == OutboxKind.CALORIE_DELETE ||
                this == OutboxKind.CALORIE_TARGET
    }
}
