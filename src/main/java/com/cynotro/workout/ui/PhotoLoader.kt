package com.cynotro.workout.ui

import android.graphics.BitmapFactory
import android.widget.ImageView
import com.cynotro.workout.R
import com.cynotro.workout.data.Workout
import com.cynotro.workout.net.WorkoutApi
import java.util.concurrent.Executors
import okhttp3.Request

/**
 * Loads exercise photos into image views off the main thread. The view's
 * [R.id.photo_url_tag] tag holds the url it should show, so a recycled view
 * never gets a late image meant for an earlier url.
 */
object PhotoLoader {
    private val pool = Executors.newFixedThreadPool(2) { r -> Thread(r, "photo-loader").apply { isDaemon = true } }

    /** Shows the photo at [url] (relative to the server's base), or the placeholder for null. */
    fun load(view: ImageView, url: String?) {
        // A rebind to the url the view already shows (or is fetching) changes nothing.
        if (url != null && view.getTag(R.id.photo_url_tag) == url) return
        view.setTag(R.id.photo_url_tag, url)
        if (url == null) {
            view.setImageResource(R.drawable.bg_photo_placeholder)
            return
        }
        val settings = Workout.settings(view.context)
        val full = WorkoutApi.mediaUrl(settings.baseUrl, url)
        view.setImageResource(R.drawable.bg_photo_placeholder)
        // The token only goes to the app's own server, never to an absolute url.
        val token = settings.token?.takeUnless { url.startsWith("http") }
        pool.execute {
            val bitmap = runCatching {
                val request = Request.Builder().url(full)
                    .apply { token?.let { header("Authorization", "Bearer $it") } }
                    .build()
                Workout.http().newCall(request).execute().use { response ->
                    if (response.isSuccessful) response.body?.byteStream()?.let(BitmapFactory::decodeStream) else null
                }
            }.getOrNull() ?: return@execute
            view.post { if (view.getTag(R.id.photo_url_tag) == url) view.setImageBitmap(bitmap) }
        }
    }
}
