/*
 * Serializable holder for one required token string; decoding fails if the token is absent.
 */
package com.cynotro.workout.net

import kotlinx.serialization.Serializable

@Serializable
data class PairClaim(val token: String)
