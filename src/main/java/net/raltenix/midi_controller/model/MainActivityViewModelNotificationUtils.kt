/*
 * Builds and posts a persistent notification with a custom layout whose play and stop buttons each
 * send a broadcast carrying an action id, and whose body reopens MainActivity. The constants are
 * the broadcast action and extra key a receiver must match, plus the two id values it can receive.
 * The notification is posted under tag TAG with id 1, so calling this again replaces it, and the
 * built object is also returned to the caller.
 */
package net.raltenix.midi_controller.model

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import net.raltenix.midi_controller.MainActivity
import net.raltenix.midi_controller.R

/**
 * MainActivityViewModel notification utils functions
 *
 */
object MainActivityViewModelNotificationUtils {

    const val NOTIFICATION_BROADCAST_INTENT_ACTION = "notification_action"
    const val NOTIFICATION_BROADCAST_ACTION_ID     = "notification_broadcast_action_id"
    const val NOTIFICATION_BROADCAST_ACTION_STOP   = 0
    const val NOTIFICATION_BROADCAST_ACTION_PLAY   = 1

    fun initNotification(context: Context, notificationManager: NotificationManagerCompat): Notification {

        val notificationView = RemoteViews(context.packageName, R.layout.notification)

        val playButtonParamsIntent = Intent(NOTIFICATION_BROADCAST_INTENT_ACTION)
        playButtonParamsIntent.putExtra(NOTIFICATION_BROADCAST_ACTION_ID, NOTIFICATION_BROADCAST_ACTION_PLAY)
        // Request codes 0 and 1 keep the two pending intents apart, because intents that differ
        // only in extras count as equal and would otherwise share one pending intent.
        notificationView.setOnClickPendingIntent(R.id.notificationStartImageButton, PendingIntent.getBroadcast(context, 0, playButtonParamsIntent, 0));

        val stopButtonParamsIntent = Intent(NOTIFICATION_BROADCAST_INTENT_ACTION)
        stopButtonParamsIntent.putExtra(NOTIFICATION_BROADCAST_ACTION_ID, NOTIFICATION_BROADCAST_ACTION_STOP)
        notificationView.setOnClickPendingIntent(R.id.notificationStopImageButton, PendingIntent.getBroadcast(context, 1, stopButtonParamsIntent, 0));

        val notificationManagerChannelId: String
        val notificationBuilder: NotificationCompat.Builder

        // Notification channels exist only from API 26; on older versions the empty id is never
        // used, because the builder below takes no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("ID", "Name", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
            notificationManagerChannelId = channel.id
        } else {
            notificationManagerChannelId = ""
        }

        notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(context, notificationManagerChannelId)
        } else {
            NotificationCompat.Builder(context)
        }

        // We need to specify the activity that open when user click on the notification
        val intent = Intent(context.applicationContext, MainActivity::class.java)
        // If MainActivity is already in the task, activities above it are cleared and that
        // instance receives the intent instead of a new one being created.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        // Auto-cancel is off, so tapping the body opens the activity without removing the
        // notification.
        val notification = notificationBuilder
                .setSmallIcon(R.drawable.icon_app_ffffff)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(notificationView)
                .setShowWhen(false)
                .setAutoCancel(false)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build()

        notificationManager.notify("TAG", 1, notification)

        return notification
    }

}
