package com.cynotro.workout.net

import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody

val workoutJson = Json {
    ignoreUnknownKeys = true   // skip fields the models don't declare
    explicitNulls = false      // omit null fields when encoding
    // Fields still at their defaults, like status "none", are left out when encoding.
    encodeDefaults = false
    isLenient = true
}

/**
 * HTTP client for the workout server. Mutations may carry a caller-held
 * `Idempotency-Key`; [send] threads the key into that header. The base URL and the
 * Bearer token are injected, never stored here.
 */
class WorkoutApi(
    private val baseUrl: () -> String,
    private val token: () -> String?,
    private val client: OkHttpClient = defaultClient(),
) {

    // ---- discovery --------------------------------------------------------

    /** Bare liveness at the host ROOT — `GET /healthz`. No auth. */
    suspend fun health(): ApiResult<Health> = get("/healthz", authenticated = false) { decode(it) }

    /** `GET /v1/ping`, sent with the Bearer token when one is set. */
    suspend fun ping(): ApiResult<Ping> = get("/v1/ping") { decode(it) }

    /**
     * Step one of first-pair — `POST /v1/pair/claim {code}`. Sent WITHOUT Bearer
     * auth, since no token is configured yet.
     */
    suspend fun claimPairCode(code: String): ApiResult<PairClaim> {
        val body = buildJsonObject { put("code", code) }
        return execute(
            build = { request("/v1/pair/claim", authenticated = false) { it.post(workoutJson.encodeToString(JsonObject.serializer(), body).toRequestBody(JSON_MEDIA)) } },
            parse = { decode(it) },
        )
    }

    // ---- reads ------------------------------------------------------------

    /** One-call snapshot of today's plan — `GET /v1/today`. */
    suspend fun today(): ApiResult<TodayResponse> = get("/v1/today") { decode(it) }

    /**
     * Manual plan regeneration —
     * `POST /v1/plan/regenerate {trigger:"manual"[, reason]}`. A blank [reason] is
     * left out of the body. No Idempotency-Key is sent.
     */
    suspend fun regenerate(reason: String? = null): ApiResult<PlanAck> {
        val body = buildJsonObject {
            put("trigger", "manual")
            if (!reason.isNullOrBlank()) put("reason", reason)
        }
        return send("POST", "/v1/plan/regenerate", body, key = null) { decode(it) }
    }

    /** The multi-day schedule over a date window (History tab) — `GET /v1/days`. */
    suspend fun days(from: String, to: String): ApiResult<DaysResponse> =
        get("/v1/days?from=$from&to=$to") { decode(it) }

    // ---- actions ----------------------------------------------------------

    suspend fun complete(id: Int, key: String, at: String?): ApiResult<MutationResult> =
        send("POST", "/v1/items/$id/complete", atBody(at), key) { decode(it) }

    suspend fun uncomplete(id: Int, key: String): ApiResult<MutationResult> =
        send("POST", "/v1/items/$id/uncomplete", JsonObject(emptyMap()), key) { decode(it) }

    suspend fun putSets(
        id: Int,
        sets: List<LoggedSet>,
        key: String,
        at: String?,
    ): ApiResult<MutationResult> = send(
        method = "PUT",
        path = "/v1/items/$id/sets",
        body = buildJsonObject {
            put("sets", workoutJson.encodeToJsonElement(ListSerializer(LoggedSet.serializer()), sets))
            at?.let { put("at", JsonPrimitive(it)) }
        },
        key = key,
    ) { decode(it) }

    /** Skip one work item for the given [reason]; a blank [note] is left out. */
    suspend fun skip(
        id: Int,
        reason: String,
        note: String?,
        key: String,
        at: String?,
    ): ApiResult<MutationResult> = send(
        method = "POST",
        path = "/v1/items/$id/skip",
        body = buildJsonObject {
            put("reason", reason)
            if (!note.isNullOrBlank()) put("note", note)
            at?.let { put("at", JsonPrimitive(it)) }
        },
        key = key,
    ) { decode(it) }

    /**
     * Skip a WHOLE day's remaining plan — `POST /v1/days/{date}/skip`. Optional
     * [sessionId] scopes it to one session; a blank [note] is left out.
     */
    suspend fun skipDay(
        date: String,
        reason: String,
        note: String?,
        sessionId: Int?,
        key: String,
        at: String?,
    ): ApiResult<DayChange> = send(
        method = "POST",
        path = "/v1/days/$date/skip",
        body = buildJsonObject {
            put("reason", reason)
            if (!note.isNullOrBlank()) put("note", note)
            sessionId?.let { put("session_id", JsonPrimitive(it)) }
            at?.let { put("at", JsonPrimitive(it)) }
        },
        key = key,
    ) { decode(it) }

    /**
     * Undo a day-skip — `POST /v1/days/{date}/unskip`. [itemIds] restores a subset;
     * [sessionId] scopes it to one session; both omitted → the whole day.
     */
    suspend fun unskipDay(
        date: String,
        sessionId: Int?,
        itemIds: List<Int>?,
        key: String,
    ): ApiResult<DayChange> = send(
        method = "POST",
        path = "/v1/days/$date/unskip",
        body = buildJsonObject {
            sessionId?.let { put("session_id", JsonPrimitive(it)) }
            itemIds?.let { put("item_ids", JsonArray(it.map { id -> JsonPrimitive(id) })) }
        },
        key = key,
    ) { decode(it) }

    // ---- conditions -------------------------------------------------------

    /** The active conditions list (the Today screen's chips) — `GET /v1/conditions`. */
    suspend fun conditions(): ApiResult<ConditionsResponse> =
        get("/v1/conditions") { decode(it) }

    /** Append a standing condition (`POST /v1/conditions`), with `replan` set to true. */
    suspend fun addCondition(text: String, key: String): ApiResult<ConditionCreated> = send(
        method = "POST",
        path = "/v1/conditions",
        body = buildJsonObject {
            put("text", text)
            put("replan", true)
        },
        key = key,
    ) { decode(it) }

    /**
     * Resolve a standing condition — `DELETE /v1/conditions/{id}`, with no body and
     * no Idempotency-Key.
     */
    suspend fun resolveCondition(id: Int): ApiResult<ConditionCreated> =
        send("DELETE", "/v1/conditions/$id", body = null, key = null) { decode(it) }

    /** Log a free-text note — `POST /v1/notes {text, replan:true}`. */
    suspend fun addNote(text: String, key: String): ApiResult<NoteCreated> = send(
        method = "POST",
        path = "/v1/notes",
        body = buildJsonObject {
            put("text", text)
            put("replan", true)
        },
        key = key,
    ) { decode(it) }

    // ---- rich content -----------------------------------------------------

    /** Exercise content — `GET /v1/exercises/{id}`. */
    suspend fun exercise(id: String): ApiResult<ExerciseEnvelope> =
        get("/v1/exercises/$id") { decode(it) }

    /** Request demo-video generation — `POST /v1/exercises/{id}/video {force}`. */
    suspend fun requestVideo(id: String, force: Boolean = false): ApiResult<VideoEnvelope> =
        send("POST", "/v1/exercises/$id/video", buildJsonObject { put("force", force) }, null) {
            decode(it)
        }

    /** Look up the demo video — `GET /v1/exercises/{id}/video`. */
    suspend fun video(id: String): ApiResult<VideoEnvelope> =
        get("/v1/exercises/$id/video") { decode(it) }

    // ---- calorie tracking -------------------------------------------------

    /** The day's calorie entries — `GET /v1/calories?date=`. */
    suspend fun calories(date: String): ApiResult<CaloriesResponse> =
        get("/v1/calories?date=$date") { decode(it) }

    /** Add a calorie entry — `POST /v1/calories`. A null [proteinG] is left out. */
    suspend fun addCalorie(
        text: String,
        kcal: Int,
        proteinG: Int?,
        date: String,
        source: String,
        key: String,
        at: String?,
    ): ApiResult<CalorieAdded> = send(
        method = "POST",
        path = "/v1/calories",
        body = buildJsonObject {
            put("text", text)
            put("kcal", kcal)
            proteinG?.let { put("protein_g", it) }
            put("date", date)
            put("source", source)
            at?.let { put("at", JsonPrimitive(it)) }
        },
        key = key,
    ) { decode(it) }

    /**
     * Edit a calorie entry — `PUT /v1/calories/{id}`. A null [proteinG] is sent as
     * an explicit JSON null.
     */
    suspend fun updateCalorie(
        id: Int,
        text: String,
        kcal: Int,
        proteinG: Int?,
        source: String,
        key: String,
    ): ApiResult<CalorieAdded> = send(
        method = "PUT",
        path = "/v1/calories/$id",
        body = buildJsonObject {
            put("text", text)
            put("kcal", kcal)
            put("protein_g", proteinG?.let { JsonPrimitive(it) } ?: JsonNull)
            put("source", source)
        },
        key = key,
    ) { decode(it) }

    /** Delete a calorie entry — `DELETE /v1/calories/{id}`. */
    suspend fun deleteCalorie(id: Int, key: String): ApiResult<CalorieDeleted> =
        send("DELETE", "/v1/calories/$id", body = null, key = key) { decode(it) }

    /**
     * Set or clear the daily calorie target — `PUT /v1/calories/target {kcal}`. A null
     * [kcal] is sent as JSON null.
     */
    suspend fun setCalorieTarget(kcal: Int?, key: String): ApiResult<TargetAck> = send(
        method = "PUT",
        path = "/v1/calories/target",
        body = buildJsonObject { put("kcal", kcal?.let { JsonPrimitive(it) } ?: JsonNull) },
        key = key,
    ) { decode(it) }

    /**
     * Meal estimate — `POST /v1/calories/estimate {text, images[{media_type,data}]}`.
     * A blank [text] and an empty photo list are left out. Uses a client with long
     * timeouts, since the server answers slowly.
     */
    suspend fun estimate(
        text: String,
        photosBase64: List<String> = emptyList(),
    ): ApiResult<EstimateEnvelope> {
        val body = buildJsonObject {
            if (text.isNotBlank()) put("text", text)
            if (photosBase64.isNotEmpty()) {
                put("images", buildJsonArray {
                    photosBase64.forEach { data ->
                        add(buildJsonObject {
                            put("media_type", "image/jpeg")
                            put("data", data)
                        })
                    }
                })
            }
        }
        val slow = client.newBuilder()
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(130, TimeUnit.SECONDS)
            .callTimeout(150, TimeUnit.SECONDS)
            .build()
        return execute(
            client = slow,
            build = { request("/v1/calories/estimate", authenticated = true) { it.post(workoutJson.encodeToString(JsonObject.serializer(), body).toRequestBody(JSON_MEDIA)) } },
            parse = { decode(it) },
        )
    }

    /**
     * The exercise Q&A — `POST {question, item_id?, history?}`. Slow to answer, so this
     * call gets its own client with longer read and call timeouts.
     */
    suspend fun ask(
        exerciseId: String,
        question: String,
        itemId: Int?,
        history: List<AskTurn>,
    ): ApiResult<AskAnswer> {
        val body = buildJsonObject {
            put("question", question)
            itemId?.let { put("item_id", JsonPrimitive(it)) }
            if (history.isNotEmpty()) put("history", workoutJson.encodeToJsonElement(ListSerializer(AskTurn.serializer()), history))
        }
        val slow = client.newBuilder()
            .readTimeout(100, TimeUnit.SECONDS)
            .callTimeout(110, TimeUnit.SECONDS)
            .build()
        return execute(
            client = slow,
            build = { request("/v1/exercises/$exerciseId/ask", authenticated = true) { it.post(workoutJson.encodeToString(JsonObject.serializer(), body).toRequestBody(JSON_MEDIA)) } },
            parse = { decode(it) },
        )
    }

    // ---- plumbing ---------------------------------------------------------

    private fun atBody(at: String?): JsonObject =
        if (at == null) JsonObject(emptyMap()) else buildJsonObject { put("at", JsonPrimitive(at)) }

    private suspend fun <T> get(
        path: String,
        authenticated: Boolean = true,
        parse: (String) -> T,
    ): ApiResult<T> = execute(build = { request(path, authenticated) { it.get() } }, parse = parse)

    /**
     * All mutations go through here. `Idempotency-Key` is set only when the caller
     * holds one; a null [body] sends no request body.
     */
    private suspend fun <T> send(
        method: String,
        path: String,
        body: JsonObject?,
        key: String?,
        parse: (String) -> T,
    ): ApiResult<T> = execute(
        build = {
            request(path, authenticated = true) { req ->
                key?.let { req.header("Idempotency-Key", it) }
                req.method(method, body?.let { workoutJson.encodeToString(JsonObject.serializer(), it).toRequestBody(JSON_MEDIA) })
            }
        },
        parse = parse,
    )

    private fun request(
        path: String,
        authenticated: Boolean,
        configure: (Request.Builder) -> Unit,
    ): Request {
        val builder = Request.Builder()
            .url(normalizeBase(baseUrl()) + path)
            .header("Accept", "application/json")
        if (authenticated) {
            val t = token()
            if (!t.isNullOrBlank()) builder.header("Authorization", "Bearer $t")
        }
        configure(builder)
        return builder.build()
    }

    private suspend fun <T> execute(build: () -> Request, parse: (String) -> T): ApiResult<T> =
        execute(client, build, parse)

    private suspend fun <T> execute(
        client: OkHttpClient,
        build: () -> Request,
        parse: (String) -> T,
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        try {
            client.newCall(build()).execute().use { interpret(it, parse) }
        } catch (e: IOException) {
            // Network failure: no status code or body to report.
            ApiResult.Offline(e.message ?: e.javaClass.simpleName)
        } catch (e: IllegalArgumentException) {
            // Typically an unparseable base URL; also reported as Offline.
            ApiResult.Offline(e.message ?: "")
        }
    }

    /**
     * Classify a response. Every non-2xx maps to [ApiResult.Failure], using the
     * server's error body when it parses and otherwise the first 200 characters of
     * the raw text. A 2xx whose body fails to parse also becomes a Failure.
     */
    internal fun <T> interpret(response: Response, parse: (String) -> T): ApiResult<T> {
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            val err = runCatching { decode<ErrorBody>(text) }.getOrNull()?.error
            return ApiResult.Failure(
                code = response.code,
                error = err?.code,
                message = err?.message ?: text.take(200),
            )
        }
        return try {
            ApiResult.Ok(parse(text), response.code)
        } catch (e: Exception) {
            ApiResult.Failure(response.code, error = "", message = e.message)
        }
    }

    private inline fun <reified T> decode(text: String): T = workoutJson.decodeFromString<T>(text)

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /** Default client; callTimeout bounds every call. Connection failures are retried. */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        /** Trims surrounding whitespace and trailing slashes from the base URL. */
        fun normalizeBase(raw: String): String = raw.trim().trimEnd('/')

        /**
         * Resolve a (possibly relative) asset URL against the base. URLs starting with
         * `http` pass through untouched.
         */
        fun mediaUrl(base: String, relative: String): String =
            if (relative.startsWith("http")) {
                relative
            } else {
                normalizeBase(base) + "/" + relative.trimStart('/')
            }

        /** A fresh random UUID string, used as an idempotency key. */
        fun newKey(): String = UUID.randomUUID().toString()
    }
}
