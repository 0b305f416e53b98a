package com.cynotro.workout

import android.app.Application
import androidx.work.Configuration

/** Initialises WorkManager on demand, so the app's own scheduling works without androidx.startup. */
class WorkoutApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
