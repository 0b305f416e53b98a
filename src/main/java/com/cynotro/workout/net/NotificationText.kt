/*
 * Serializable title and body pair; when either field is missing from the input, it decodes to its
 * default.
 */
package com.cynotro.workout.net

import kotlinx.serialization.Serializable

@Serializable
data class NotificationText(
    val title: String = "",
    val body: String = "",
)
