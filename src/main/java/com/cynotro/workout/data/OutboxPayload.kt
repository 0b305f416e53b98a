/*
 * Readers over an outbox entry's JSON payload. string gives null for a missing key, JSON null or a
 * non-string, and int gives null for anything not readable as an Int. sets decodes the whole array
 * with the app's Json, so a malformed element throws.
 */
package com.cynotro.workout.data

import com.cynotro.workout.net.LoggedSet
import com.cynotro.workout.net.workoutJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** Readers for the JSON payloads the [Outbox] entry builders write. */
fun string(p: JsonObject, key: String): String? =
    (p[key] as? JsonPrimitive)?.takeIf { it !is JsonNull && it.isString }?.content

fun int(p: JsonObject, key: String): Int? = (p[key] as? JsonPrimitive)?.intOrNull

fun sets(p: JsonObject): List<LoggedSet> =
    p["sets"]?.let { workoutJson.decodeFromJsonElement(ListSerializer(LoggedSet.serializer()), it) } ?: emptyList()

/**
 * Non-integer elements are dropped; null only when the key is missing or not an array.
 */
fun itemIds(p: JsonObject): List<Int>? =
    (p["item_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }
