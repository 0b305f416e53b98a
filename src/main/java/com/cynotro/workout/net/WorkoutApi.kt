package com.cynotro.workout.net

import kotlinx.serialization.json.Json

val WorkoutJson = Json {
    ignoreUnknownKeys = true   // skip fields the models don't declare
    explicitNulls = false      // omit null fields when encoding
    // Fields still at their defaults, like status "none", are left out when encoding.
    encodeDefaults = false
    isLenient = true
}
