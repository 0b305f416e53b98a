package com.cynotro.workout.data

/** The production wall clock, in epoch milliseconds. */
internal object WallClock : () -> Long {
    /**
     * Wall time, not monotonic; it moves when the device clock changes.
     */
    override operator fun invoke() = System.currentTimeMillis()
}
