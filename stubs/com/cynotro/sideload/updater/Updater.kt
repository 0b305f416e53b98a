/*
 * Stand-in for the maker's sideload updater library, which is not available to this build.
 * It only checks: it reads the update manifest (latest.json: version_name, version_code) from
 * the host named by the system property `workout.updater.url` (e.g. http://127.0.0.1:8080),
 * never from the host the app passes, and says whether a newer version than the installed
 * one exists. It downloads and installs nothing.
 */
package com.cynotro.sideload.updater

import android.app.Activity
import android.net.Uri
import android.widget.Toast
import androidx.core.content.pm.PackageInfoCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Updater {
    /** System property with the base (scheme://host:port) the manifest is fetched from. */
    const val URL_PROPERTY = "workout.updater.url"

    /**
     * Checks the manifest at [url]'s path on the configured host, off the main thread, and
     * shows the outcome in a toast. Without the property it only says the check is unavailable.
     */
    fun checkForUpdates(activity: Activity, url: String) {
        val base = System.getProperty(URL_PROPERTY)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
        if (base == null) {
            show(activity, "Update check unavailable")
            return
        }
        val manifest = base + (Uri.parse(url).encodedPath ?: "")
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        val installedCode = PackageInfoCompat.getLongVersionCode(info)
        val installedName = info.versionName ?: installedCode.toString()
        Thread {
            val message = try {
                val connection = URL(manifest).openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                val json = try {
                    if (connection.responseCode != 200) throw java.io.IOException("HTTP ${connection.responseCode}")
                    JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                } finally {
                    connection.disconnect()
                }
                val latestCode = json.getLong("version_code")
                val latestName = json.optString("version_name", latestCode.toString())
                if (latestCode > installedCode) "Version $latestName is available (installed: $installedName)"
                else "Up to date ($installedName)"
            } catch (e: Exception) {
                "Update check failed: ${e.message ?: e.javaClass.simpleName}"
            }
            activity.runOnUiThread { show(activity, message) }
        }.start()
    }

    private fun show(activity: Activity, message: String) {
        if (!activity.isFinishing) Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
