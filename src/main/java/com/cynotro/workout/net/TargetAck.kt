/*
 * Serializable reply holding an optional integer read from target_kcal, null when that key is
 * absent.
 */
package com.cynotro.workout.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TargetAck(@SerialName("target_kcal") val targetKcal: Int? = null)
