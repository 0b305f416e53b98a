/*
 * Each video state is one subtype: offline, starting, running with an optional step, ready holding
 * a Video, or failed with a message.
 */
package com.cynotro.workout.exercise

import com.cynotro.workout.net.Video

sealed class VideoUi {
    object Offline : VideoUi()
    object Starting : VideoUi()
    data class Running(val step: String?) : VideoUi()
    data class Ready(val video: Video) : VideoUi()
    data class Failed(val message: String) : VideoUi()
}
