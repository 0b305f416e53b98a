package com.cynotro.workout.data

import android.util.Log
import com.cynotro.workout.net.ApiResult
import com.cynotro.workout.net.LoggedSet
import com.cynotro.workout.net.WorkoutApi
import com.cynotro.workout.net.workoutJson
import java.time.Instant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Persistent, ordered offline queue.
 *
 * Every mutating action is enqueued, then [drain]ed in FIFO order:
 *   - offline, 429 and 5xx results back off and stop the drain; a 401 pauses it.
 *   - a 409 "item_superseded" is dropped without being reported as a failure.
 *   - any other 4xx becomes a FAILED entry with a reason rather than blocking the queue.
 *
 * The clock and logging are injected, the store is a [DiskCache].
 */
class Outbox(
    private val cache: DiskCache,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = { message -> Log.i(TAG, message) },
) {

    private val mutex = Mutex()
    private val drainMutex = Mutex()
    // `loaded` is read without the lock first as a fast path.
    private var loaded = false
    /** Id of the entry currently being sent (between the claim and its outcome); [discardIfQueued] leaves it alone. */
    private var inFlight: String? = null

    private val _entries = MutableStateFlow<List<OutboxEntry>>(emptyList())

    /** Every entry (queued + failed), oldest first. Emits on every change. */
    val entries: StateFlow<List<OutboxEntry>> = _entries.asStateFlow()

    /** One event per applied/rejected/dropped entry, streamed out of [drain]. */
    private val _applied = MutableSharedFlow<OutboxApplied>(extraBufferCapacity = 32)
    val applied: SharedFlow<OutboxApplied> = _applied.asSharedFlow()

    // This counts from the current snapshot and does not emit on change; observe `entries` for
    // updates.
    val queuedCount: Int get() = _entries.value.count { it.isQueued }

    val failedCount: Int get() = _entries.value.count { it.isFailed }

    companion object {
        private const val TAG = "Outbox"

        /** First retry delay; doubles per failure up to [BACKOFF_MAX_MS]. */
        const val BACKOFF_BASE_MS = 5_000L
        /**
         * This is 900 000 ms, i.e. 15 minutes.
         */
        const val BACKOFF_MAX_MS = 15 * 60_000L

        /**
         * Counted retries before an entry is shelved as FAILED, so one entry can't block the
         * ordered queue forever. Offline and unpaired failures never count toward this.
         */
        const val MAX_HARD_ATTEMPTS = 8

        /** Epoch millis -> `Instant.toString()`. */
        fun iso(epochMs: Long): String = Instant.ofEpochMilli(epochMs).toString()

        fun backoffMs(attempts: Int): Long {
            // Zero or negative attempts mean the entry has never failed, so there is no delay.
            if (attempts <= 0) return 0L
            // The shift is capped at 20 so it can never wrap: `5_000L shl 20` is about 5.2e9 and
            // still fits in a Long. Delays run 5 s, 10 s, 20 s, 40 s and so on; from attempt 9 (5
            // 000 × 256 = 1 280 000) they clamp to 900 000.
            val shift = (attempts - 1).coerceAtMost(20)
            val delay = BACKOFF_BASE_MS shl shift
            // Clamp overflowed or oversized delays to the maximum.
            return if (delay <= 0 || delay > BACKOFF_MAX_MS) BACKOFF_MAX_MS else delay
        }

        // ---- entry builders (the JSON payload for each mutation) ----

        fun complete(key: String, itemId: Int, nowMs: Long, label: String = "") = OutboxEntry(
            id = key, kind = OutboxKind.ITEM_COMPLETE, targetId = itemId, label = label,
            payload = atOnly(nowMs))

        /**
         * Uncomplete carries no payload and no timestamp.
         */
        fun uncomplete(key: String, itemId: Int, label: String = "") = OutboxEntry(
            id = key, kind = OutboxKind.ITEM_UNCOMPLETE, targetId = itemId, label = label)

        fun sets(key: String, itemId: Int, sets: List<LoggedSet>, nowMs: Long, label: String = "") =
            OutboxEntry(
                id = key, kind = OutboxKind.ITEM_SETS, targetId = itemId, label = label,
                payload = buildJsonObject {
                    put("at", iso(nowMs))
                    put("sets", workoutJson.encodeToJsonElement(
                        ListSerializer(LoggedSet.serializer()), sets))
                })

        fun skip(
            key: String, itemId: Int, reason: String, note: String?, nowMs: Long, label: String = "",
        ) = OutboxEntry(
            id = key, kind = OutboxKind.ITEM_SKIP, targetId = itemId, label = label,
            payload = buildJsonObject {
                put("at", iso(nowMs))
                put("reason", reason)
                // A null or blank note is left out of the payload entirely.
                note?.takeIf { it.isNotBlank() }?.let { put("note", it) }
            })

        fun daySkip(
            key: String,
            date: String,
            reason: String,
            note: String?,
            sessionId: Int?,
            sessionKind: String?,
            nowMs: Long,
            label: String = "",
        ) = OutboxEntry(
            id = key, kind = OutboxKind.DAY_SKIP, label = label,
            payload = buildJsonObject {
                put("at", iso(nowMs))
                put("date", date)
                put("reason", reason)
                note?.takeIf { it.isNotBlank() }?.let { put("note", it) }
                sessionId?.let { put("session_id", it) }
                sessionKind?.let { put("session_kind", it) }
            })

        fun dayUnskip(
            key: String,
            date: String,
            sessionId: Int?,
            sessionKind: String?,
            itemIds: List<Int>,
            label: String = "",
        ) = OutboxEntry(
            id = key, kind = OutboxKind.DAY_UNSKIP, label = label,
            payload = buildJsonObject {
                put("date", date)
                sessionId?.let { put("session_id", it) }
                sessionKind?.let { put("session_kind", it) }
                // An empty id list is still written as `[]`.
                put("item_ids", JsonArray(itemIds.map { JsonPrimitive(it) }))
            })

        fun condition(key: String, text: String) = OutboxEntry(
            id = key, kind = OutboxKind.CONDITION, label = text.take(40),
            payload = buildJsonObject { put("text", text) })

        fun note(key: String, text: String) = OutboxEntry(
            id = key, kind = OutboxKind.NOTE, label = text.take(40),
            payload = buildJsonObject { put("text", text) })

        fun calorieAdd(
            key: String, text: String, kcal: Int, proteinG: Int?, date: String,
            source: String, nowMs: Long,
        ) = OutboxEntry(
            id = key, kind = OutboxKind.CALORIE_ADD, label = text.take(40),
            payload = buildJsonObject {
                put("at", iso(nowMs))
                put("text", text)
                put("kcal", kcal)
                proteinG?.let { put("protein_g", it) }
                put("date", date)
                put("source", source)
            })

        fun calorieUpdate(
            key: String, entryId: Int, text: String, kcal: Int, proteinG: Int?, source: String,
        ) = OutboxEntry(
            id = key, kind = OutboxKind.CALORIE_UPDATE, targetId = entryId, label = text.take(40),
            payload = buildJsonObject {
                put("text", text)
                put("kcal", kcal)
                proteinG?.let { put("protein_g", it) }
                put("source", source)
            })

        fun calorieDelete(key: String, entryId: Int, label: String = "") = OutboxEntry(
            id = key, kind = OutboxKind.CALORIE_DELETE, targetId = entryId, label = label)

        fun calorieTarget(key: String, kcal: Int?) = OutboxEntry(
            id = key, kind = OutboxKind.CALORIE_TARGET, label = "calorie target",
            payload = buildJsonObject { if (kcal == null) put("kcal", JsonNull) else put("kcal", kcal) })

        private fun atOnly(nowMs: Long) = buildJsonObject { put("at", iso(nowMs)) }
    }

    // ---- lifecycle --------------------------------------------------------------------------

    suspend fun load() {
        if (loaded) return
        mutex.withLock {
            // The check is repeated under the lock because another caller may have finished
            // loading while this one waited.
            if (loaded) return
            val file = cache.read(DiskCache.OUTBOX, OutboxFile.serializer())
            // With no stored file, the list stays empty.
            if (file != null) _entries.value = file.entries
            loaded = true
        }
    }

    private suspend fun persist(list: List<OutboxEntry>) {
        // The state flow is set before the disk write, so observers see the change immediately.
        _entries.value = list
        cache.write(DiskCache.OUTBOX, OutboxFile.serializer(), OutboxFile(entries = list))
    }

    // The read, transform and write happen under one lock, so concurrent updates cannot lose each
    // other's changes.
    private suspend fun update(transform: (List<OutboxEntry>) -> List<OutboxEntry>) = mutex.withLock {
        persist(transform(_entries.value))
    }

    // ---- enqueue / recovery -----------------------------------------------------------------

    /** Queue an action; returns the stored (timestamped) entry. Replaces any prior entry with the same id. */
    suspend fun enqueue(entry: OutboxEntry): OutboxEntry {
        load()
        // A `createdAt` of 0 means unset. An entry that already has a timestamp keeps it when
        // re-enqueued.
        val stored = entry.copy(createdAt = if (entry.createdAt == 0L) clock() else entry.createdAt)
        // Replacing removes the old entry and appends the new one at the tail, so a re-enqueued id
        // is sent after everything queued before this call.
        update { list -> list.filterNot { it.id == stored.id } + stored }
        return stored
    }

    /** Re-queue a FAILED entry for another attempt. */
    suspend fun retry(id: String) = update { list ->
        list.map { if (it.id == id) it.requeued() else it }
    }

    /** Discard an entry (queued or failed). */
    suspend fun discard(id: String) = update { list -> list.filterNot { it.id == id } }

    /**
     * Withdraw an entry before it is sent. True when it was found and removed; false when it is
     * currently being sent or is not in the queue.
     */
    suspend fun discardIfQueued(id: String): Boolean = mutex.withLock {
        // inFlight is read under the same mutex that sets it at claim time, so a withdrawal and a
        // claim cannot interleave.
        if (inFlight == id) return@withLock false
        if (_entries.value.none { it.id == id }) return@withLock false
        // This calls persist directly because the mutex is already held. Going through update
        // would deadlock, since Mutex is not reentrant.
        persist(_entries.value.filterNot { it.id == id })
        true
    }

    /** Re-queue every FAILED entry. */
    suspend fun retryAllFailed() = update { list -> list.map { if (it.isFailed) it.requeued() else it } }

    /** Drop everything. */
    suspend fun clear() = update { emptyList() }

    // `hardAttempts` and `nextAttemptAt` are reset, so the entry is due at once and gets the full
    // attempt cap again. The total `attempts` is kept.
    private fun OutboxEntry.requeued() =
        copy(state = OutboxState.QUEUED, reason = null, hardAttempts = 0, nextAttemptAt = 0L)

    // ---- drain ------------------------------------------------------------------------------

    /** True when any entry is due at [now]. */
    fun hasWork(now: Long = clock()): Boolean = _entries.value.any { it.isDue(now) }

    /**
     * Send queued entries in order until none is left, the head is still backing off, or a retry
     * stops the drain. Concurrent calls are serialized by [drainMutex].
     */
    suspend fun drain(api: WorkoutApi): DrainReport {
        load()
        // drainMutex is separate from mutex, so enqueue, discard and retry can still run while a
        // send is in progress.
        return drainMutex.withLock { drainLocked(api) }
    }

    private suspend fun drainLocked(api: WorkoutApi): DrainReport {
        var accepted = 0
        var failed = 0
        var blockedReason: String? = null
        var authRevoked = false
        val outcomes = mutableListOf<OutboxApplied>()
        // Entries already picked this run, so a head that was no longer queued at claim time is not
        // picked again.
        val picked = LinkedHashSet<String>()

        while (true) {
            // FAILED entries are skipped, so they never block the queue. `picked` makes sure
            // each id is considered at most once per run.
            val head = _entries.value.firstOrNull { it.isQueued && it.id !in picked } ?: break
            picked += head.id
            // A head that is still backing off stops the whole drain. Later entries wait behind it
            // so that order is kept.
            if (head.nextAttemptAt > clock()) {
                blockedReason = "backing off"
                break
            }

            // Claim the attempt so it is not withdrawn while being sent.
            val stillQueued = mutex.withLock {
                // The claim succeeds only if the entry is still queued at this moment; inFlight is
                // set in the same locked step.
                _entries.value.any { it.id == head.id && it.isQueued }.also { if (it) inFlight = head.id }
            }
            // The head was discarded or replaced between the pick and the claim. Because its id is
            // now in `picked`, this moves on to the next entry.
            if (!stillQueued) continue // concurrently discarded / requeued; pick up the next head

            // The finally clears inFlight even if send throws or is cancelled.
            val outcome = try { send(api, head) } finally { mutex.withLock { inFlight = null } }

            when (outcome) {
                is SendOutcome.Sent -> {
                    accepted++
                    outcomes += outcome.applied
                    update { list -> list.filterNot { it == head } }
                    // tryEmit never suspends the drain. An event that finds no collector or a full
                    // buffer is lost, but `outcomes` in the report still holds it.
                    _applied.tryEmit(outcome.applied)
                }
                is SendOutcome.Reject -> {
                    failed++
                    // A rejection that will not succeed: shelve for review instead of retrying.
                    val failedEntry = head.copy(state = OutboxState.FAILED, reason = outcome.reason,
                        attempts = head.attempts + 1, hardAttempts = head.hardAttempts + 1)
                    update { list -> list.map { if (it == head) failedEntry else it } }
                    val rejected = OutboxApplied.Rejected(failedEntry, outcome.reason)
                    outcomes += rejected
                    _applied.tryEmit(rejected)
                }
                SendOutcome.Drop -> {
                    // Superseded on the server: drop it without reporting a failure.
                    update { list -> list.filterNot { it == head } }
                    val dropped = OutboxApplied.Dropped(head)
                    outcomes += dropped
                    _applied.tryEmit(dropped)
                }
                is SendOutcome.Retry -> {
                    // Transient: back off and stop the drain, unless the attempt cap shelves the entry.
                    val attempts = head.attempts + 1
                    // `attempts` counts every failure and drives the backoff. `hard` counts only
                    // retries with `counts` set, which excludes offline and 401.
                    val hard = head.hardAttempts + if (outcome.counts) 1 else 0
                    // Counted retries are capped so one entry can't block the ordered queue forever.
                    if (outcome.counts && hard >= MAX_HARD_ATTEMPTS) {
                        // This branch does not break, so after shelving, the drain goes on with
                        // the next queued entry.
                        failed++
                        val failedEntry = head.copy(
                            state = OutboxState.FAILED,
                            reason = "${outcome.reason}, gave up after $hard attempts",
                            attempts = attempts, hardAttempts = hard,
                        )
                        update { list -> list.map { if (it == head) failedEntry else it } }
                        val rejected = OutboxApplied.Rejected(failedEntry, failedEntry.reason ?: outcome.reason)
                        outcomes += rejected
                        _applied.tryEmit(rejected)
                        log("${head.kind} ${head.id} needs attention: ${failedEntry.reason}")
                    } else {
                        update { list ->
                            list.map {
                                if (it == head) {
                                    it.copy(attempts = attempts, hardAttempts = hard, reason = outcome.reason,
                                        // A paused retry keeps its current schedule; any other backs off.
                                        nextAttemptAt = when {
                                            // A 401 leaves nextAttemptAt as it was. Any other
                                            // retry waits from now, e.g. a third failure gives
                                            // clock() + 20 000.
                                            outcome.pause -> it.nextAttemptAt
                                            else -> clock() + backoffMs(attempts)
                                        })
                                } else it
                            }
                        }
                        blockedReason = outcome.reason
                        // authRevoked is true only when the drain stopped on a 401.
                        authRevoked = outcome.pause
                        break
                    }
                }
            }
        }

        // This includes entries still backing off, not only those due now.
        val queuedLeft = _entries.value.count { it.isQueued }
        return DrainReport(accepted, failed, queuedLeft, blockedReason, authRevoked, outcomes)
    }

    // ---- dispatch ----------------------------------------------------------------------------

    private sealed class SendOutcome {
        class Sent(val applied: OutboxApplied) : SendOutcome()
        /**
         * Transient failure: back off and stop the drain.
         * - [counts] = counts toward [MAX_HARD_ATTEMPTS] (server busy). Offline and unpaired
         *   failures don't, so they retry without ever capping.
         * - [pause] = 401: keeps the entry's schedule and reports the drain as unauthorized.
         */
        class Retry(val reason: String, val counts: Boolean = true, val pause: Boolean = false)
            : SendOutcome()
        class Reject(val reason: String) : SendOutcome()
        /** Drop the entry silently (a superseded duplicate, not a failure). */
        object Drop : SendOutcome()
    }

    private inline fun <T> classify(
        entry: OutboxEntry,
        result: ApiResult<T>,
        applied: (T) -> OutboxApplied,
    ): SendOutcome = when (result) {
        is ApiResult.Ok -> SendOutcome.Sent(applied(result.value))
        is ApiResult.Offline -> SendOutcome.Retry("offline", counts = false)
        is ApiResult.Failure -> when {
            // Not paired: pause until re-paired, without counting the attempt.
            result.code == 401 ->
                SendOutcome.Retry("not paired, open Settings and pair again",
                    counts = false, pause = true)
            // Superseded on the server: drop.
            result.code == 409 && result.error == "item_superseded" ->
                SendOutcome.Drop
            // Rate limited or server error -> back off.
            result.code == 429 || result.code >= 500 ->
                SendOutcome.Retry("server busy (${result.code})")
            // Any other 4xx will not succeed; shelve for user review.
            else -> SendOutcome.Reject(describe(entry, result))
        }
    }

    /** Human reason for a shelved (4xx) entry. */
    private fun describe(entry: OutboxEntry, failure: ApiResult.Failure): String {
        // With a blank label this falls back to the kind, e.g. ITEM_SKIP becomes "item skip".
        val what = entry.label.ifBlank { entry.kind.name.lowercase().replace('_', ' ') }
        // The server error string is preferred; the numeric code is used only when there is none.
        return "$what: rejected (${failure.error ?: failure.code})"
    }

    private suspend fun send(api: WorkoutApi, e: OutboxEntry): SendOutcome {
        val p = e.payload
        val id = e.targetId
        return when (e.kind) {
            OutboxKind.ITEM_COMPLETE -> {
                // A missing target id is rejected without calling the API, so the entry is shelved
                // as FAILED.
                val target = id ?: return SendOutcome.Reject("no item id")
                // The entry id goes with every call and stays the same across retries.
                classify(e, api.complete(target, e.id, e.at)) { OutboxApplied.ItemOk(e, it) }
            }
            OutboxKind.ITEM_UNCOMPLETE -> {
                val target = id ?: return SendOutcome.Reject("no item id")
                classify(e, api.uncomplete(target, e.id)) { OutboxApplied.ItemOk(e, it) }
            }
            OutboxKind.ITEM_SETS -> {
                val target = id ?: return SendOutcome.Reject("no item id")
                classify(e, api.putSets(target, sets(p), e.id, e.at)) { OutboxApplied.ItemOk(e, it) }
            }
            OutboxKind.ITEM_SKIP -> {
                val target = id ?: return SendOutcome.Reject("no item id")
                // A payload without a reason sends "other".
                classify(e, api.skip(target, string(p, "reason") ?: "other", string(p, "note"),
                    e.id, e.at)) { OutboxApplied.ItemOk(e, it) }
            }
            OutboxKind.DAY_SKIP -> {
                val date = string(p, "date") ?: return SendOutcome.Reject("no date")
                classify(e, api.skipDay(date, string(p, "reason") ?: "other", string(p, "note"),
                    int(p, "session_id"), e.id, e.at)) { OutboxApplied.DayOk(e, it.changedItemIds) }
            }
            OutboxKind.DAY_UNSKIP -> {
                val date = string(p, "date") ?: return SendOutcome.Reject("no date")
                classify(e, api.unskipDay(date, int(p, "session_id"), itemIds(p), e.id)) {
                    OutboxApplied.DayOk(e, it.changedItemIds)
                }
            }
            // Missing text is sent as an empty string.
            OutboxKind.CONDITION -> classify(e, api.addCondition(string(p, "text") ?: "", e.id)) {
                OutboxApplied.Replan(e, it.plan)
            }
            OutboxKind.NOTE -> classify(e, api.addNote(string(p, "text") ?: "", e.id)) {
                OutboxApplied.Replan(e, it.plan)
            }
            OutboxKind.CALORIE_ADD -> classify(e, api.addCalorie(
                string(p, "text") ?: "",
                p["kcal"]?.jsonPrimitive?.intOrNull ?: 0,
                p["protein_g"]?.jsonPrimitive?.intOrNull,
                string(p, "date") ?: "",
                string(p, "source") ?: "manual",
                e.id,
                e.at,
            )) { OutboxApplied.Calorie(e, it.entry.id) }
            OutboxKind.CALORIE_UPDATE -> {
                val entryId = id ?: return SendOutcome.Reject("no entry id")
                classify(e, api.updateCalorie(
                    entryId,
                    string(p, "text") ?: "",
                    p["kcal"]?.jsonPrimitive?.intOrNull ?: 0,
                    p["protein_g"]?.jsonPrimitive?.intOrNull,
                    string(p, "source") ?: "manual",
                    e.id,
                )) { OutboxApplied.Calorie(e) }
            }
            OutboxKind.CALORIE_DELETE -> {
                val entryId = id ?: return SendOutcome.Reject("no entry id")
                classify(e, api.deleteCalorie(entryId, e.id)) { OutboxApplied.Calorie(e) }
            }
            // The explicit JsonNull stored by calorieTarget reads back as null here, so it is sent
            // as no target.
            OutboxKind.CALORIE_TARGET -> classify(e, api.setCalorieTarget(p["kcal"]?.jsonPrimitive?.intOrNull, e.id)) {
                OutboxApplied.Calorie(e)
            }
        }
    }
}
