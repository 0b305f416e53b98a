/*
 * Holds a single lazily built HTTP client, API client, outbox and today, calories and history
 * stores, each behind a volatile field and double-checked locking on this object's monitor. Every
 * accessor converts its context to the application context before building, so no instance keeps a
 * screen's context alive. The today and calories stores receive a drain callback that leads back
 * to drainOutbox, which replays queued writes through the API and hands any leftovers to
 * WorkManager through scheduleOutboxDrain. Tests replace or clear the instances through
 * resetForTest.
 */
package com.cynotro.workout.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import com.cynotro.workout.calories.CaloriesStore
import com.cynotro.workout.history.HistoryStore
import com.cynotro.workout.net.WorkoutApi
import com.cynotro.workout.today.TodayStore
import com.cynotro.workout.work.WorkoutWork
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

/**
 * Process-wide composition root. Shared instances are created lazily behind locks so
 * concurrent first access yields a single instance.
 */
object Workout {
    /**
     * Volatile fields let a thread that reads outside the lock see an instance that another thread
     * has fully built and published.
     */
    @Volatile
    private var httpInstance: OkHttpClient? = null

    @Volatile
    private var apiInstance: WorkoutApi? = null

    @Volatile
    private var outboxInstance: Outbox? = null

    @Volatile
    private var todayInstance: TodayStore? = null

    @Volatile
    private var caloriesInstance: CaloriesStore? = null

    @Volatile
    private var historyInstance: HistoryStore? = null

    /** Scope for the stores and the coach's answers, which outlive any one screen. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * This call is not memoized here; WorkoutSettings keeps its own single instance.
     */
    fun settings(context: Context): WorkoutSettings = WorkoutSettings.get(context)

    fun http(): OkHttpClient {
        return httpInstance ?: synchronized(this) {
            httpInstance ?: WorkoutApi.defaultClient().also { httpInstance = it }
        }
    }

    fun api(context: Context): WorkoutApi {
        val app = context.applicationContext
        return apiInstance ?: synchronized(this) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building a client.
            apiInstance ?: run {
                val settings = settings(app)
                // The base URL and token are passed as lambdas, so later edits in settings apply
                // to the next request without rebuilding the API.
                WorkoutApi(
                    baseUrl = { settings.baseUrl },
                    token = { settings.token },
                    client = http(),
                ).also { apiInstance = it }
            }
        }
    }

    fun cache(context: Context): DiskCache = DiskCache.forContext(context)

    fun outbox(context: Context): Outbox {
        val app = context.applicationContext
        return outboxInstance ?: synchronized(this) {
            outboxInstance ?: Outbox(cache(app)).also { outboxInstance = it }
        }
    }

    fun today(context: Context): TodayStore {
        val app = context.applicationContext
        return todayInstance ?: synchronized(this) {
            // The calls to api, cache and outbox take the same monitor again while it is already
            // held, which JVM monitors allow.
            todayInstance ?: TodayStore(
                api = api(app),
                cache = cache(app),
                outbox = outbox(app),
                scope = appScope,
                paired = { settings(app).isPaired },
                drain = { drainOutbox(app) },
            ).also { todayInstance = it }
        }
    }

    fun calories(context: Context): CaloriesStore {
        val app = context.applicationContext
        return caloriesInstance ?: synchronized(this) {
            caloriesInstance ?: CaloriesStore(
                api = api(app),
                cache = cache(app),
                outbox = outbox(app),
                scope = appScope,
                paired = { settings(app).isPaired },
                drain = { drainOutbox(app) },
            ).also { caloriesInstance = it }
        }
    }

    fun history(context: Context): HistoryStore {
        val app = context.applicationContext
        return historyInstance ?: synchronized(this) {
            historyInstance ?: HistoryStore(
                api = api(app),
                cache = cache(app),
                paired = { settings(app).isPaired },
            ).also { historyInstance = it }
        }
    }

    /**
     * Load the disk queue and, when paired and there is work, replay it. Schedules a
     * background retry when items remain and the server did not report the token as
     * unauthorized.
     */
    suspend fun drainOutbox(context: Context): DrainReport {
        val app = context.applicationContext
        val outbox = outbox(app)
        outbox.load()
        // When the app is unpaired or the queue is empty, it returns the current queued count
        // without touching the network.
        if (!settings(app).isPaired || !outbox.hasWork()) {
            return DrainReport(remaining = outbox.queuedCount)
        }
        val report = outbox.drain(api(app))
        // A retry is only scheduled when something is left and the server did not reject the
        // token.
        if (report.remaining > 0 && !report.unauthorized) scheduleOutboxDrain(app)
        return report
    }

    /**
     * Drain later, without waiting for the process to be foregrounded.
     */
    fun scheduleOutboxDrain(context: Context) {
        // With KEEP, a drain that is already pending stays and the new request is dropped, so
        // repeated calls collapse into one job. That job waits for connectivity and backs off
        // exponentially from WorkoutWork.backoffSeconds().
        WorkoutWork.manager(context.applicationContext).enqueueUniqueWork(
            WorkoutWork.OUTBOX_DRAIN,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(OutboxWorker::class.java)
                .setConstraints(WorkoutWork.connected)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, WorkoutWork.backoffSeconds(), TimeUnit.SECONDS)
                .build(),
        )
    }

    /**
     * Every field is assigned, nulls included, so any argument left out is rebuilt lazily the next
     * time it is accessed.
     */
    internal fun resetForTest(
        api: WorkoutApi? = null,
        outbox: Outbox? = null,
        http: OkHttpClient? = null,
        today: TodayStore? = null,
        calories: CaloriesStore? = null,
        history: HistoryStore? = null,
    ) {
        httpInstance = http
        apiInstance = api
        outboxInstance = outbox
        todayInstance = today
        caloriesInstance = calories
        historyInstance = history
    }
}
