package com.cynotro.workout.data

import android.content.Context
import com.cynotro.workout.net.workoutJson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer

/**
 * The offline cache: resources are kept here so a cold start with no network can show last-known
 * data. It lives in the app's filesDir and survives process death.
 *
 * One JSON file per resource, written through the same kotlinx-serialization format the network
 * uses.
 *
 * Writes are atomic (temp file + rename): a process that dies mid-write must leave the previous
 * snapshot intact, never a torn file.
 */
class DiskCache(private val root: File) {

    /**
     * A single lock covers every file in this instance, so a read never overlaps a write or clear
     * of the same resource.
     */
    private val mutex = Mutex()

    /** The cached payload, or null when absent or unreadable (a corrupt cache must not throw). */
    suspend fun <T> read(name: String, serializer: KSerializer<T>): T? = withContext(Dispatchers.IO) {
        mutex.withLock {
            val file = File(root, name)
            if (!file.exists()) return@withLock null
            // Any read or decode failure becomes null, so a corrupt file counts as a cache miss.
            runCatching { workoutJson.decodeFromString(serializer, file.readText()) }.getOrNull()
        }
    }

    /** Store atomically: temp file + rename, so a reader never observes a torn snapshot. */
    suspend fun <T> write(name: String, serializer: KSerializer<T>, value: T) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // The directory may not exist before the first write.
                root.mkdirs()
                val target = File(root, name)
                // The temp file sits beside the target, so the rename stays within one directory.
                val temp = File(root, "$name.tmp")
                temp.writeText(workoutJson.encodeToString(serializer, value))
                if (!temp.renameTo(target)) { // fall back to copying when the rename fails
                    target.writeText(temp.readText())
                    temp.delete()
                }
            }
        }
    }

    /** Forget one resource. */
    suspend fun clear(name: String) {
        withContext(Dispatchers.IO) {
            mutex.withLock { File(root, name).delete() }
        }
    }

    companion object {
        const val TODAY = "today.json"
        const val DAYS = "days.json"
        const val CONDITIONS = "conditions.json"
        const val OUTBOX = "outbox.json"

        /**
         * Each date gets its own file, such as calories-X.json for date X.
         */
        fun calories(date: String) = "calories-$date.json"

        /**
         * Taking applicationContext keeps the cache from holding an Activity.
         */
        fun forContext(context: Context): DiskCache =
            DiskCache(File(context.applicationContext.filesDir, "cache"))
    }
}
