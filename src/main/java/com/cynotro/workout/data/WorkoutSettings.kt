/*
 * Exposes one SharedPreferences as typed properties, where each getter supplies a default for a
 * missing key and each setter writes asynchronously through apply(). The companion's get opens the
 * store once per process. It first tries an encrypted file keyed by an AES-256-GCM master key, and
 * if that throws, it uses a separately named plain file. Pairing depends only on whether a
 * non-blank token is stored.
 */
package com.cynotro.workout.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * The proxy endpoint, the bearer token and notification preferences, kept in encrypted
 * storage when it is available.
 */
class WorkoutSettings(
    private val prefs: SharedPreferences,
) {
    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL
        set(value) {
            prefs.edit().putString(KEY_BASE_URL, value.trim().trimEnd('/')).apply()
        }

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
        set(value) {
            // A null or blank value removes the key instead of storing an empty string, so
            // isPaired turns false.
            prefs.edit().apply {
                if (value.isNullOrBlank()) remove(KEY_TOKEN) else putString(KEY_TOKEN, value.trim())
            }.apply()
        }

    val isPaired: Boolean get() = token != null

    var notifyEnabled: Boolean
        get() = prefs.getBoolean(KEY_NOTIFY_ENABLED, true)
        set(value) {
            prefs.edit().putBoolean(KEY_NOTIFY_ENABLED, value).apply()
        }

    /**
     * The hour and minute are stored as given, with no range check here.
     */
    var notifyHour: Int
        get() = prefs.getInt(KEY_NOTIFY_HOUR, DEFAULT_NOTIFY_HOUR)
        set(value) {
            prefs.edit().putInt(KEY_NOTIFY_HOUR, value).apply()
        }

    var notifyMinute: Int
        get() = prefs.getInt(KEY_NOTIFY_MINUTE, DEFAULT_NOTIFY_MINUTE)
        set(value) {
            prefs.edit().putInt(KEY_NOTIFY_MINUTE, value).apply()
        }

    var notificationsAsked: Boolean
        get() = prefs.getBoolean(KEY_NOTIFICATIONS_ASKED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_NOTIFICATIONS_ASKED, value).apply()
        }

    var keepScreenOn: Boolean
        get() = prefs.getBoolean(KEY_KEEP_SCREEN_ON, false)
        set(value) {
            prefs.edit().putBoolean(KEY_KEEP_SCREEN_ON, value).apply()
        }

    /**
     * This goes through the token setter, which removes the key.
     */
    fun unpair() {
        token = null
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://203.0.113.10:7443/workout"
        const val DEFAULT_NOTIFY_HOUR = 6
        const val DEFAULT_NOTIFY_MINUTE = 30

        private const val TAG = "WorkoutSettings"
        private const val FILE = "workout-settings"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_TOKEN = "bearer_token"
        private const val KEY_NOTIFY_ENABLED = "notify_enabled"
        private const val KEY_NOTIFY_HOUR = "notify_hour"
        private const val KEY_NOTIFY_MINUTE = "notify_minute"
        private const val KEY_NOTIFICATIONS_ASKED = "notifications_asked"
        private const val KEY_KEEP_SCREEN_ON = "keep_screen_on"

        @Volatile
        private var instance: WorkoutSettings? = null

        /**
         * The application context is used so the process-wide instance does not hold on to an
         * activity.
         */
        fun get(context: Context): WorkoutSettings = instance ?: synchronized(this) {
            instance ?: WorkoutSettings(openPrefs(context.applicationContext)).also { instance = it }
        }

        private fun openPrefs(context: Context): SharedPreferences {
            return try {
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context,
                    FILE,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: Exception) {
                // Fall back to plain prefs when the keystore-backed store cannot be opened.
                Log.w(TAG, "EncryptedSharedPreferences unavailable (${e.javaClass.simpleName}); using plain prefs")
                // The plain store uses its own file name, so values saved in one store are not
                // visible from the other.
                context.getSharedPreferences("$FILE-plain", Context.MODE_PRIVATE)
            }
        }
    }
}
