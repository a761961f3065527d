/*
 * Restores the reading reminder after the device boots by loading the saved reminder settings and
 * scheduling them. Nothing is scheduled when no settings are saved, and other broadcasts are
 * ignored.
 */
package org.pridara.duchinese.services.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.cache.ReminderPreferences
import app.notifications.ReminderScheduler

class BootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
    ReminderPreferences(context).load()?.let { ReminderScheduler.schedule(context, it) }
  }
}
