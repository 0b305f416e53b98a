/*
 * Posts the app's notification. post returns at once unless canPost finds the runtime permission
 * held (always so before Android 13) and notifications enabled for the app. Otherwise it registers
 * the channel, builds a tap action that opens MainActivity, and posts a notification whose
 * expanded form shows the whole body. Every post uses the same id, so a new notification replaces
 * the one still showing instead of stacking.
 */
package com.cynotro.workout.notify

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.cynotro.workout.MainActivity
import com.cynotro.workout.R

/** Posts the app's notifications on its one channel; a tap opens the app. */
object Notifier {
    private const val CHANNEL_ID = "daily-plan"
    private const val NOTIFICATION_ID = 1

    /** The runtime permission; granted by default before Android 13. */
    fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Whether a post would be shown: permission held and notifications not blocked. */
    fun canPost(context: Context): Boolean =
        hasPermission(context) && NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** Shows [title] and [body]; does nothing when notifications can't be posted. */
    fun post(context: Context, title: String, body: String) {
        if (!canPost(context)) return
        val manager = NotificationManagerCompat.from(context)
        // Registering an existing channel id keeps the user's channel settings, so doing it on
        // each post is cheap and the name and description follow the current strings.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.notif_channel_name))
                .setDescription(context.getString(R.string.notif_channel_description))
                .build(),
        )
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts; it is
        // immutable since nothing fills in the intent.
        val tap = PendingIntent.getActivity(
            context, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
