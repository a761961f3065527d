package org.pridara.duchinese.ui.fragments.home

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import app.cache.ReadingSessionSync
import app.cache.UserPreferenceStore
import app.cache.WeeklyGoalSync
import app.goals.WeeklyGoalViewModel
import app.goals.WeeklyGoalViewModelFactory
import app.weekly.formatWeekRange
import app.weekly.mondayOf
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.services.notifications.ReminderReceiver
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeeklyGoalReminderTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** 9:00 on the day [days] after today. */
    private fun nineOClock(days: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, days)
        set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    /** The box of a weekday in the reminder dialog (letters M T W T F S S, Monday first). */
    private fun tapWeekday(calendar: Calendar) {
        val day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val letter = "MTWTFSS"[day].toString()
        compose.onAllNodesWithText(letter)["MTWTFSS".take(day).count { it.toString() == letter }].performClick()
    }

    @Test
    fun aReminderOnChosenDaysArmsTheNextOneAndTheReceiverPostsIt() {
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.runOnUiThread {
            val view = ComposeView(compose.activity)
            compose.activity.setContentView(view)
            // As HomeFragment builds the weekly goal section.
            val viewModel = ViewModelProvider(compose.activity, WeeklyGoalViewModelFactory(app,
                ReadingSessionSync.getInstance(), UserPreferenceStore.getInstance(app), WeeklyGoalSync.getInstance()))
                .get(WeeklyGoalViewModel::class.java)
            HomeComposeHelper.setWeeklyGoalContent(view, viewModel, false, null)
        }

        compose.onNodeWithText(formatWeekRange(mondayOf(Date()))).performClick()
        val first = nineOClock(2)
        tapWeekday(first)
        tapWeekday(nineOClock(4))
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()

        val alarmManager = app.getSystemService(AlarmManager::class.java)
        val alarm = shadowOf(alarmManager).peekNextScheduledAlarm()!!
        assertEquals(first.timeInMillis, alarm.triggerAtTime)
        assertEquals(ReminderReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // The alarm goes off: the receiver posts the reminder and arms the next one.
        alarmManager.cancel(alarm.operation)
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("Time to read", posted.single().extras.getString("android.title"))
        assertEquals(first.timeInMillis, shadowOf(alarmManager).peekNextScheduledAlarm()!!.triggerAtTime)
    }
}
