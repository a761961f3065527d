/*
 * When the reminder broadcast arrives, shows a notification with a randomly chosen message and
 * then schedules the next reminder from the saved settings. Tapping the notification opens
 * MainActivity and dismisses the notification.
 */
package org.pridara.duchinese.services.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.cache.ReminderPreferences
import app.notifications.ReminderScheduler
import org.pridara.duchinese.R
import org.pridara.duchinese.ui.views.MainActivity

class ReminderReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    showReminderNotification(context)
    ReminderPreferences(context).load()?.let { ReminderScheduler.schedule(context, it) }
  }

  private fun showReminderNotification(context: Context) {
    val messages = context.resources.getStringArray(R.array.reminder_notifications)
    // random() throws NoSuchElementException if the string array is empty.
    val text = messages.random()

    val launchIntent = Intent(context, MainActivity::class.java).apply {
      // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP removes
      // activities above an existing MainActivity instead of stacking a new one.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across reminders.
    // FLAG_IMMUTABLE stops the system from changing the intent.
    val pendingIntent = PendingIntent.getActivity(
      context, 0, launchIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // The channel id must match a channel registered with the system, or Android 8 and later drops
    // the notification.
    val notification = NotificationCompat.Builder(context, "ReadingReminders")
      .setSmallIcon(R.drawable.ic_stat_notification)
      .setContentTitle(context.getString(R.string.reminder_notification_title))
      .setContentText(text)
      .setAutoCancel(true)
      .setContentIntent(pendingIntent)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .build()

    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // A fixed id replaces the previous reminder instead of adding another one.
    notificationManager.notify(NOTIFICATION_ID, notification)
  }

  companion object {
    private const val NOTIFICATION_ID = 7000
  }
}
