/*
 * Lists the four banner kinds: info, warning, offline and error.
 */
package com.cynotro.workout.today

enum class BannerKind { INFO, WARN, OFFLINE, ERROR }
