package com.cynotro.workout.today

import com.cynotro.workout.data.DiskCache
import com.cynotro.workout.data.DrainReport
import com.cynotro.workout.data.Outbox
import com.cynotro.workout.data.OutboxApplied
import com.cynotro.workout.data.OutboxKind
import com.cynotro.workout.data.Stamped
import com.cynotro.workout.net.ApiResult
import com.cynotro.workout.net.Condition
import com.cynotro.workout.net.Item
import com.cynotro.workout.net.LoggedSet
import com.cynotro.workout.net.TodayResponse
import com.cynotro.workout.net.WorkoutApi

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive

/**
 * Owns today's slate on the phone. It fetches /today, overlays the outbox,
 * polls while the server is generating, and re-fetches on a debounced
 * reconcile signal.
 */
class TodayStore(
    private val api: WorkoutApi,
    private val cache: DiskCache,
    private val outbox: Outbox,
    private val scope: CoroutineScope,
    /** Whether the device is paired; when false nothing talks to the server. */
    private val paired: () -> Boolean,
    /** Drains the outbox against the server. */
    private val drain: suspend () -> DrainReport,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val zone: ZoneId = CHICAGO,
    private val pollIntervalMs: Long = 3_000,
    /** Give up polling a generating plan after this long. */
    private val giveUpMs: Long = 300_000,
) {
    private val _state = MutableStateFlow(TodayState())
    val state: StateFlow<TodayState> = _state.asStateFlow()

    /** The last server response, before the outbox overlay. */
    private var base: TodayResponse? = null
    private var fetchedAt: Long? = null
    private var conditions: List<Condition> = emptyList()
    private var offline = false
    private var unauthorized = false
    private var error: String? = null
    private var loading = false
    private var hydrated = false
    private var gaveUp = false

    // True while a replan this device asked for is expected; shown through
    // [TodayState.replanning].
    private var localReplan = false

    // One-shot events for whole-day skips, so the UI can offer an undo.
    // See [daySkips].
    private val _daySkips = MutableSharedFlow<DaySkipped>(extraBufferCapacity = 8)
    val daySkips: SharedFlow<DaySkipped> = _daySkips.asSharedFlow()

    // A burst of outbox events is one reconcile; debounce to a single fetch.
    private var refreshQueued = false
    private var pollJob: Job? = null

    init {
        // Recompute the overlay whenever the outbox changes, and reconcile after
        // a drain actually settled or changed something.
        scope.launch { outbox.entries.collect { recompute() } }
        scope.launch {
            // Only events that changed server state trigger a refresh. Other outcomes leave the
            // slate as it is.
            outbox.applied.collect { event ->
                when (event) {
                    is OutboxApplied.ItemOk,
                    is OutboxApplied.Dropped,
                    is OutboxApplied.Replan,
                    is OutboxApplied.DayOk -> scheduleRefresh()
                    else -> Unit
                }
            }
        }
    }

    /** Show the cached slate now; no network. Safe to call repeatedly. */
    suspend fun hydrate() {
        // Set before the first suspension, so a call that arrives while the outbox is still
        // loading returns at once instead of loading twice.
        if (hydrated) return
        hydrated = true
        // Load the queued work first so its overlay shows from the first frame.
        outbox.load()
        cache.read(TODAY_FILE, TODAY_SERIALIZER)?.let { stamped ->
            base = stamped.value
            fetchedAt = stamped.fetchedAt
        }
        cache.read(CONDITIONS_FILE, CONDITIONS_SERIALIZER)?.let { conditions = it.value }
        recompute()
    }

    /** Put a known response in place as if it had been fetched; marks the store hydrated. */
    fun seed(response: TodayResponse, conditions: List<Condition> = emptyList(), fetchedAt: Long = clock()) {
        hydrated = true
        base = response
        this.fetchedAt = fetchedAt
        this.conditions = conditions
        recompute()
    }

    /** Called on cold start and on resume. */
    suspend fun onForeground() {
        hydrate()
        // Drain before fetching, so the slate that comes back already reflects what the server
        // just applied.
        drainNow()
        refresh()
    }

    /**
     * Fetch /today + conditions and start polling if the server is generating
     * or photos are still being resolved.
     */
    suspend fun refresh() {
        hydrate()
        if (!paired()) {
            recompute() // show the unpaired state deterministically
            return
        }
        // Set again only by startPolling's timeout.
        gaveUp = false // a refresh is an explicit retry — re-arm polling
        loading = true
        recompute()
        val generating = fetchToday()
        refreshConditions()
        loading = false
        recompute()
        // Poll while the server is generating *or* while photos are still
        // being filled in.
        if (generating || photosPending()) startPolling()
    }

    /**
     * True while the server is still resolving one or more exercise photos
     * (search/choose/download).
     */
    private fun photosPending(): Boolean {
        // An unreachable server cannot fill photos, so polling for them would only spin.
        if (offline || unauthorized) return false
        return base?.plan?.sessions.orEmpty().flatMap { it.items }.any { item ->
            val ex = item.exercise ?: return@any false
            // common exercises are not waited on.
            !ex.common && ex.photoUrls.isEmpty() && ex.videoStatus in ACTIVE_JOB
        }
    }

    /**
     * Pull-to-refresh: re-read, and when the visible plan is the fallback and
     * nothing is generating, ask the server to plan again.
     */
    suspend fun refreshByHand() {
        refresh()
        if (_state.value.offline) return
        // Asks only when the visible plan is the fallback and is not already being generated.
        val onFallback = base?.plan?.source == "fallback" && base?.isGenerating != true
        if (!onFallback) return
        if (api.regenerate("pull to refresh") is ApiResult.Ok) {
            // Set before the second refresh, so the state shows replanning immediately. The next
            // successful fetch clears it again.
            localReplan = true
            refresh()
        }
    }

    /**
     * One GET /today.
     *
     * The cache timestamp only advances when the server itself served us
     * something. Returns whether polling should continue.
     */
    private suspend fun fetchToday(): Boolean {
        when (val r = api.today()) {
            is ApiResult.Ok -> {
                base = r.value
                // Only a successful response moves the timestamp. Offline or failed fetches keep
                // the old one, so the age shown stays honest.
                fetchedAt = clock()
                offline = false
                unauthorized = false
                error = null
                localReplan = false
                // A finished plan re-arms the give-up.
                if (!r.value.isGenerating) gaveUp = false
                cache.write(TODAY_FILE, TODAY_SERIALIZER, Stamped(fetchedAt!!, r.value))
            }
            is ApiResult.Offline -> offline = true
            is ApiResult.Failure -> {
                // A non-auth failure sets error. An auth failure leaves any earlier error in place
                // until the next successful fetch.
                if (r.isUnauthorized) unauthorized = true else error = r.message ?: "Server error (${r.code})"
            }
        }
        // Keep polling only while the server says it is generating and we can
        // reach it.
        return base?.isGenerating == true && !offline && !unauthorized
    }

    private suspend fun refreshConditions() {
        val r = api.conditions()
        // Conditions are cached separately, so a failure here never clears the chips.
        if (r !is ApiResult.Ok) return // keep whatever we last had
        conditions = r.value.conditions
        cache.write(CONDITIONS_FILE, CONDITIONS_SERIALIZER, Stamped(clock(), conditions))
    }

    /** Debounce a burst of reconcile events into one /today fetch. */
    private fun scheduleRefresh() {
        if (refreshQueued) return
        refreshQueued = true
        scope.launch {
            // Events within the same 50 ms window collapse into this single refresh.
            delay(50)
            // Cleared before refresh runs, so events that arrive during the fetch queue one more
            // refresh rather than being lost.
            refreshQueued = false
            refresh()
        }
    }

    /**
     * Poll /today every [pollIntervalMs] while the server is generating. Once a
     * real plan lands, freshen the conditions, and keep going on a slower beat
     * only while photos are pending. Polling stops after [giveUpMs] and runs in
     * the store's scope.
     */
    private fun startPolling() {
        // Only one poller runs at a time. After a give-up no new poller starts until refresh, or a
        // finished plan from fetchToday, clears gaveUp.
        if (pollJob?.isActive == true || gaveUp) return
        // The give-up clock starts when polling starts and also covers the photo phase. At the
        // defaults that allows about 100 fetches while generating (300000 / 3000).
        val since = clock()
        pollJob = scope.launch {
            while (true) {
                delay(pollIntervalMs)
                // A plan that cannot be written must not spin forever.
                if (clock() - since > giveUpMs) {
                    gaveUp = true
                    localReplan = false
                    recompute()
                    return@launch
                }
                val generating = fetchToday()
                recompute()
                if (!generating) {
                    refreshConditions()
                    recompute()
                    if (!photosPending()) return@launch
                    // Together with the delay at the top of the loop, photo polling fetches every
                    // three intervals: 9 s at the default 3000 ms.
                    delay(pollIntervalMs * 2)
                }
            }
        }
    }

    // --- logging ----------------------------------------------------------
    // Every write enqueues to the outbox, returns, and drains in the
    // background.

    /** Toggles done on a row; returns whether it is now done. */
    suspend fun toggle(item: Item): Boolean {
        // Decided from the row as passed in, which should come from the visible, overlaid slate.
        val nowDone = !item.isDone
        if (nowDone) setDone(item.id, item.title) else setNotDone(item.id, item.title)
        return nowDone
    }

    suspend fun setDone(itemId: Int, label: String = "") {
        outbox.enqueue(Outbox.complete(WorkoutApi.newKey(), itemId, clock(), label))
        drainInBackground()
    }

    suspend fun setNotDone(itemId: Int, label: String = "") {
        outbox.enqueue(Outbox.uncomplete(WorkoutApi.newKey(), itemId, label))
        drainInBackground()
    }

    suspend fun logSets(itemId: Int, sets: List<LoggedSet>, label: String = "") {
        outbox.enqueue(Outbox.sets(WorkoutApi.newKey(), itemId, sets, clock(), label))
        drainInBackground()
    }

    suspend fun skip(itemId: Int, reason: String, note: String, label: String = "") {
        outbox.enqueue(Outbox.skip(WorkoutApi.newKey(), itemId, reason, note, clock(), label))
        drainInBackground()
    }

    /**
     * How many exercises are still pending in [sessionKind] (or anywhere, with
     * null) on the *visible* slate — which includes what is queued.
     */
    fun pendingCount(sessionKind: String? = null): Int =
        pendingItems(sessionKind).size

    /**
     * The pending exercises on the visible slate, limited to [sessionKind]
     * when it is given.
     */
    private fun pendingItems(sessionKind: String?): List<Item> {
        // Reads the overlaid slate, so items already queued as done or skipped are not counted as
        // pending.
        val b = _state.value.today ?: return emptyList()
        return b.plan?.sessions.orEmpty()
            .filter { sessionKind == null || it.kind == sessionKind }
            .flatMap { it.items }
            .filter { it.state == Item.STATE_PENDING }
    }

    /**
     * Skip a whole [sessionKind] (or the whole day, with null) at once.
     *
     * Returns what was skipped so the caller can offer an undo through
     * [unskipDay], or null when there was nothing to skip.
     */
    suspend fun skipDay(
        reason: String,
        note: String,
        sessionKind: String? = null,
        label: String = "",
    ): DaySkipped? {
        val b = _state.value.today ?: return null
        val session = if (sessionKind != null) {
            // A named kind with no matching session enqueues nothing and returns null.
            b.plan?.sessions?.firstOrNull { it.kind == sessionKind } ?: return null
        } else null
        // Captured before enqueueing, so the undo re-arms exactly these items and none skipped
        // earlier.
        val ids = pendingItems(sessionKind).map { it.id }
        if (ids.isEmpty()) return null
        outbox.enqueue(Outbox.daySkip(
            WorkoutApi.newKey(), b.date, reason, note, session?.id,
            session?.kind, clock(), label,
        ))
        drainInBackground()
        // With no collector, or with 8 undelivered events already buffered, the event is dropped.
        // The return value still carries it.
        return DaySkipped(b.date, session?.id, session?.kind, label, ids)
            .also { _daySkips.tryEmit(it) }
    }

    /** Undo a whole-day skip: re-arm exactly the exercises it skipped. */
    suspend fun unskipDay(skipped: DaySkipped) {
        outbox.enqueue(Outbox.dayUnskip(
            WorkoutApi.newKey(), skipped.date, skipped.sessionId,
            skipped.sessionKind, skipped.itemIds, skipped.label,
        ))
        drainInBackground()
    }

    suspend fun submitCondition(text: String) {
        // Trimmed before queueing, so the queued chip and the server see the same text.
        outbox.enqueue(Outbox.condition(WorkoutApi.newKey(), text.trim()))
        replanAfterDrain()
    }

    /** A note also triggers a replan. */
    suspend fun submitNote(text: String) {
        outbox.enqueue(Outbox.note(WorkoutApi.newKey(), text.trim()))
        replanAfterDrain()
    }

    /**
     * Mark a replan as expected (unless the plan is pre-start) and drain; if
     * the drain fails or leaves work queued, the flag is cleared again.
     */
    private fun replanAfterDrain() {
        // A pre-start plan or an unpaired device expects no replan.
        localReplan = paired() && base?.plan?.preStart != true
        gaveUp = false
        recompute()
        // A null report means unpaired, so nothing was sent. Remaining work means the note or
        // condition has not reached the server yet.
        drainInBackground { report ->
            if (report == null || report.remaining > 0) {
                // Left queued: nothing is replanning yet.
                localReplan = false
                recompute()
            }
        }
    }

    /** Resolve a condition on the server and drop it from the chips. */
    suspend fun resolveCondition(id: Int): Boolean {
        // Queued chips are numbered -1, -2, … in queue order by recompute and have no server id.
        if (id < 0) return false // negative ids are still-queued chips
        val r = api.resolveCondition(id)
        if (r is ApiResult.Ok) {
            // Removed locally only after the server confirms it. On failure the chip stays.
            conditions = conditions.filterNot { it.id == id }
            recompute()
        }
        return r is ApiResult.Ok
    }

    private fun drainInBackground(afterwards: (DrainReport?) -> Unit = {}) {
        // The callback runs in the store's scope after the drain finishes, or with null when
        // unpaired.
        scope.launch { afterwards(drainNow()) }
    }

    /** Drain the outbox now, if paired. */
    private suspend fun drainNow(): DrainReport? {
        if (!paired()) return null
        val report = drain()
        // Stays set until a successful /today fetch clears it.
        if (report.unauthorized) {
            unauthorized = true
            recompute()
        }
        return report
    }

    /** Today's date in [zone], by [clock]. */
    fun todayDate(): LocalDate = LocalDate.now(Clock.fixed(Instant.ofEpochMilli(clock()), zone))

    private fun recompute() {
        val entries = outbox.entries.value
        val b = base
        // The overlay is rebuilt from the untouched server response on every change, so settled
        // outbox entries simply drop out of it.
        val overlaid = b?.let { Overlay.apply(it, entries) }
        // A cached slate dated yesterday must not wear today's stamp.
        val stale = overlaid != null && overlaid.date != todayDate().toString()
        // Queued conditions and notes mean a replan is waiting on the drain.
        val queuedReplan = entries.any {
            // Only entries still queued count. Once drained, the server's isGenerating takes over.
            it.isQueued && (it.kind == OutboxKind.CONDITION || it.kind == OutboxKind.NOTE)
        }
        // Queued conditions show as chips with negative ids until the server
        // has them.
        val queuedConditions = entries.filter { it.isQueued && it.kind == OutboxKind.CONDITION }
            .mapIndexed { i, e ->
                ConditionChip(id = -(i + 1), text = (e.payload["text"] as? JsonPrimitive)?.content ?: "", queued = true)
            }
        // Resolved or inactive conditions never show. Queued chips follow the server's chips.
        val chips = conditions.filter { it.active && it.resolvedAt == null }
            .map { ConditionChip(it.id, it.text) } + queuedConditions
        // With no base there is no date, so an empty string is passed.
        val queuedIds = Overlay.queuedItemIds(entries, b?.plan, b?.date.orEmpty())
        // A stale slate never shows as replanning.
        _state.value = TodayState(
            today = overlaid,
            fetchedAt = fetchedAt,
            conditions = chips,
            queuedItemIds = queuedIds,
            loading = loading,
            offline = offline,
            unauthorized = unauthorized,
            paired = paired(),
            replanning = !stale && !gaveUp && (
                (overlaid?.isGenerating == true && !offline) || localReplan
            ),
            replanQueued = queuedReplan,
            replanGaveUp = gaveUp && overlaid?.isGenerating == true,
            stale = stale,
            error = error,
        )
    }

    companion object {
        // Photo-job statuses that still have work to do.
        private val ACTIVE_JOB = setOf("queued", "searching", "choosing", "downloading")

        // Default zone for deciding what day it is.
        val CHICAGO: ZoneId = ZoneId.of("America/Chicago")

        private const val TODAY_FILE = "today.json"
        private const val CONDITIONS_FILE = "conditions.json"
        private val TODAY_SERIALIZER = Stamped.serializer(TodayResponse.serializer())
        private val CONDITIONS_SERIALIZER = Stamped.serializer(ListSerializer(Condition.serializer()))
    }
}
