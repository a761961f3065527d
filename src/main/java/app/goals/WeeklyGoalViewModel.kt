/*
 * Holds the weekly reading screen's state in Compose state values and rebuilds it from the
 * session, achievement and preference stores whenever the selected week changes or a matching app
 * event arrives. selectWeek sets the week start and label, then calls refreshGoal. refreshGoal
 * reads the sessions for seven days from that Monday, the first active session, achievements from
 * before one week ago, and the stored goal. Goal progress is built for the week fixed at
 * construction in currentWeekStart, while the calendar marks follow the selected week. Reminder
 * choices are saved in ReminderPreferences, mirrored into state, and handed to ReminderScheduler.
 */
package app.goals

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.cache.ReadingSessionSync
import app.cache.ReminderPreferences
import app.cache.ReminderSettings
import app.cache.UserPreferenceStore
import app.cache.WeeklyGoalSync
import app.content2.Analytics
import app.notifications.Notification2
import app.notifications.NotificationCenter
import app.notifications.ReminderScheduler
import app.ui.goals.ReminderType
import app.weekly.WeeklyCalendar
import app.weekly.WeeklyGoal
import app.weekly.Weekday
import app.weekly.currentWeekday
import app.weekly.daysRemainingInWeek
import app.weekly.formatDateOnly
import app.weekly.formatWeekRange
import app.weekly.mondayOf
import app.weekly.parseDateOnly
import kotlinx.coroutines.launch
import org.pridara.duchinese.models.UserReadingSession
import org.pridara.duchinese.models.WeeklyReadingAchievement
import java.util.Calendar
import java.util.Date

class WeeklyGoalViewModel(
    application: Application,
    private val readingSessionStore: ReadingSessionSync,
    private val userPreferencesStore: UserPreferenceStore,
    private val weeklyReadingAchievementStore: WeeklyGoalSync,
) : AndroidViewModel(application) {
    /**
     * Starts by marking today with no read days; the refreshGoal call in init replaces this at
     * once.
     */
    private val goalState = mutableStateOf(
        WeeklyCalendar(markedWeekday = currentWeekday(), markedDays = emptySet())
    )
    private val goalProgress = mutableStateOf<WeeklyGoal?>(null)
    private val pastAchievements = mutableStateOf<List<WeeklyReadingAchievement>>(emptyList())
    private val reminderPreferences = ReminderPreferences(application)
    private val reminderSettings = mutableStateOf(reminderPreferences.load())
    /**
     * The selected week, moved by the arrow methods; selectWeek keeps weekLabel in step with it.
     */
    private val weekStart = mutableStateOf<Date>(mondayOf(Date()))
    private val weekLabel = mutableStateOf<String>(formatWeekRange(mondayOf(Date())))
    private val lastReadDate = mutableStateOf<Date?>(null)
    /**
     * Fixed when the view model is created; selectCurrentWeek, the goal date key and
     * buildGoalProgress all use this value, not a fresh Monday.
     */
    private val currentWeekStart = mondayOf(Date())

    /**
     * refreshGoal runs first, so state is filled before any events are collected.
     */
    init {
        refreshGoal()
        observeDataChanges()
    }

    private fun observeDataChanges() {
        viewModelScope.launch {
            // The collection runs for the life of viewModelScope and ends when the view model is
            // cleared.
            NotificationCenter.events.collect { event ->
                when (event) {
                    is Notification2.UserChanged -> {
                        // A user change drops the saved reminder, the in-memory settings and the
                        // scheduled reminder before the current week is reloaded.
                        reminderPreferences.clear()
                        setReminderSettings(null)
                        ReminderScheduler.cancel(getApplication<Application>())
                        selectCurrentWeek()
                    }

                    is Notification2.ReadingSessionsChanged,
                    is Notification2.WeeklyReadingAchievementsChanged,
                    is Notification2.ApplicationDidBecomeActive,
                        -> {
                        selectCurrentWeek()
                    }

                    else -> {}
                }
            }
        }
    }

    private fun setPastAchievements(value: List<WeeklyReadingAchievement>) {
        pastAchievements.value = value
    }

    private fun setReminderSettings(value: ReminderSettings?) {
        reminderSettings.value = value
    }

    private fun setGoalState(value: WeeklyCalendar) {
        goalState.value = value
    }

    private fun setWeekLabel(value: String) {
        weekLabel.value = value
    }

    private fun setLastReadDate(value: Date?) {
        lastReadDate.value = value
    }

    private fun setGoalProgress(value: WeeklyGoal?) {
        goalProgress.value = value
    }

    private fun setWeekStart(value: Date) {
        weekStart.value = value
    }

    private fun selectWeek(weekStart: Date) {
        this.setWeekStart(weekStart)
        this.setWeekLabel(formatWeekRange(weekStart))
        refreshGoal()
    }

    /**
     * Turns session readAt date keys into the set of weekdays read. Unparseable dates are dropped,
     * and several sessions on one day count once, so the set holds at most seven entries.
     */
    private fun collectWeekdays(sessions: List<UserReadingSession>): Set<Weekday> {
        val calendar = Calendar.getInstance()
        val days = sessions.mapNotNull { session ->
            val date = parseDateOnly(session.readAt) ?: return@mapNotNull null
            calendar.time = date
            // Weekday.fromNumber receives Calendar's numbering, where Sunday is 1 and Saturday is
            // 7.
            Weekday.fromNumber(calendar.get(Calendar.DAY_OF_WEEK))
        }
        return days.toSet()
    }

    /**
     * A Monday-first calendar so that the week arithmetic in the arrow methods and date ranges
     * works on Monday-based weeks.
     */
    private fun newWeekCalendar(): Calendar {
        val calendar = Calendar.getInstance()
        calendar.firstDayOfWeek = Calendar.MONDAY
        return calendar
    }

    /**
     * Two dates count as the same week when mondayOf maps them to the same date key, so the time
     * of day plays no part.
     */
    private fun isSameWeek(date1: Date, date2: Date): Boolean {
        return formatDateOnly(mondayOf(date1)) == formatDateOnly(mondayOf(date2))
    }

    /**
     * Counts the distinct weekdays read in the week of currentWeekStart, whichever week is
     * selected. The Monday key plus six days gives the Sunday key that closes the range.
     */
    private fun buildGoalProgress(goalValue: Int): WeeklyGoal {
        val startDateKey = formatDateOnly(currentWeekStart)
        val calendar = newWeekCalendar()
        calendar.time = currentWeekStart
        calendar.add(Calendar.DAY_OF_YEAR, 6)
        val endDateKey = formatDateOnly(calendar.time)
        val completedDays = collectWeekdays(
            readingSessionStore.queryBetween(
                getApplication<Application>().applicationContext,
                startDateKey,
                endDateKey
            )
        )
        // Whether today already has a session is passed on, so daysRemainingInWeek can decide
        // whether today still counts as remaining.
        val includeToday = completedDays.contains(currentWeekday())
        val remaining = daysRemainingInWeek(
            includeActiveWeekday = includeToday
        )
        // completedDays.size is a count of distinct weekdays, from 0 to 7, not of sessions.
        return WeeklyGoal(goalValue, completedDays.size, remaining)
    }

    private fun refreshGoal() {
        val startDateKey = formatDateOnly(this.getWeekStart())
        val calendar = newWeekCalendar()
        calendar.time = this.getWeekStart()
        calendar.add(Calendar.DAY_OF_YEAR, 6)
        val endDateKey = formatDateOnly(calendar.time)
        // Only the current week marks a weekday; past or future weeks pass null, so no day is
        // highlighted.
        val isThisWeek = isSameWeek(this.getWeekStart(), Date())

        val sessions =
            readingSessionStore.queryBetween(getApplication<Application>().applicationContext, startDateKey, endDateKey)
        setGoalState(
            WeeklyCalendar(
                if (isThisWeek) currentWeekday() else null,
                collectWeekdays(sessions)
            )
        )

        // The first active session's date is stored as its week's Monday, so isWeekAfterLastRead
        // compares week starts with week starts.
        val firstSession =
            readingSessionStore.getFirstActive(getApplication<Application>().applicationContext)
        val firstDateKey = firstSession?.readAt
        val date = firstDateKey?.let { parseDateOnly(it) }
        setLastReadDate(date?.let { mondayOf(it) })

        // Steps back one week from now. Only achievements before that moment are loaded, so the
        // current week's result never shows among past achievements.
        val now = Calendar.getInstance()
        now.time = Date()
        now.firstDayOfWeek = Calendar.MONDAY
        now.add(Calendar.WEEK_OF_YEAR, -1)
        val oneWeekAgo = now.time

        val achievements = weeklyReadingAchievementStore.queryWeeksBefore(
            getApplication<Application>().applicationContext,
            oneWeekAgo
        )
        this.setPastAchievements(achievements)

        // The value has the form goal|yyyy-MM-dd, written by setWeeklyGoal and clearWeeklyGoal.
        val storedValue = userPreferencesStore.getValue("weekly_reading_goal")
        if (storedValue == null) {
            this.setGoalProgress(null)
            return
        }

        val storedGoal = WeeklyGoalStorage.parseStoredGoal(storedValue, "yyyy-MM-dd")
        // A goal of 0 is what clearWeeklyGoal writes, so it is treated like a missing or malformed
        // value: no progress is shown.
        if (storedGoal == null || storedGoal.first == 0) {
            this.setGoalProgress(null)
            return
        }

        this.setGoalProgress(
            buildGoalProgress(storedGoal.first)
        )
    }

    /**
     * Moves the selection back one week; the false argument marks the back arrow in analytics.
     */
    fun selectPreviousWeek() {
        val calendar = newWeekCalendar()
        calendar.time = this.getWeekStart()
        calendar.add(Calendar.WEEK_OF_YEAR, -1)
        Analytics.logWeeklyReadingCalendarArrowPressed(false)
        selectWeek(calendar.time)
    }

    fun selectCurrentWeek() {
        selectWeek(currentWeekStart)
    }

    /**
     * Saves the reminder, publishes it to state, logs the day count and schedules it. For example,
     * EVERYDAY logs 7, while a custom set of three days logs 3.
     */
    fun setReminder(type: ReminderType, hour: Int, minute: Int, days: Set<Int>) {
        val settings = ReminderSettings(type, hour, minute, days)
        reminderPreferences.save(type, hour, minute, days)
        setReminderSettings(settings)
        Analytics.logWeeklyReadingReminderSet(if (type == ReminderType.EVERYDAY) 7 else days.size)
        ReminderScheduler.schedule(getApplication<Application>(), settings)
    }

    fun setWeeklyGoal(goal: Int) {
        // For example, a goal of 4 is stored as 4 followed by a bar and the current week's Monday
        // key.
        val value = "$goal|${formatDateOnly(currentWeekStart)}"
        userPreferencesStore.putLocalPreference("weekly_reading_goal", value)
        Analytics.logWeeklyReadingGoalSet(goal)
        refreshGoal()
    }

    /**
     * Writes a goal of 0 rather than removing the key, and refreshGoal reads that as no goal.
     */
    fun clearWeeklyGoal() {
        val value = "0|${formatDateOnly(currentWeekStart)}"
        userPreferencesStore.updatePreference("weekly_reading_goal", value)
        Analytics.logWeeklyReadingGoalRemoved()
        refreshGoal()
    }

    fun cancelReminder() {
        reminderPreferences.clear()
        setReminderSettings(null)
        Analytics.logWeeklyReadingReminderRemoved()
        ReminderScheduler.cancel(getApplication<Application>())
    }

    fun getPastAchievements(): List<WeeklyReadingAchievement> {
        return pastAchievements.value
    }

    /**
     * Adds one to the past achievement count when this week's goal is reached. For example, 2 past
     * achievements plus a reached goal gives 3. A total of 0 returns null.
     */
    fun getActivityCount(): Int? {
        val count = this.getPastAchievements().size + if (this.getGoalProgress()?.isGoalReached() == true) 1 else 0
        return if (count > 0) count else null
    }

    /**
     * False when no reading session exists. Otherwise it compares the selected Monday with the
     * Monday of the first active session.
     */
    fun isWeekAfterLastRead(): Boolean {
        val lastReadDate = this.getLastReadDate() ?: return false
        return this.getWeekStart().after(lastReadDate)
    }

    /**
     * True only for weeks starting before the week fixed at construction.
     */
    fun isWeekBeforeToday(): Boolean {
        return this.getWeekStart().before(currentWeekStart)
    }

    fun getReminderSettings(): ReminderSettings? {
        return reminderSettings.value
    }

    fun getGoalState(): WeeklyCalendar {
        return goalState.value
    }

    fun getWeekLabel(): String {
        return weekLabel.value
    }

    fun getLastReadDate(): Date? {
        return lastReadDate.value
    }

    fun getGoalProgress(): WeeklyGoal? {
        return goalProgress.value
    }

    fun getWeekStart(): Date {
        return weekStart.value
    }

    /**
     * True only for a selected week other than the current one whose Monday matches an
     * achievement's weekStartDate. Achievements whose dates fail to parse are skipped.
     */
    fun hasSessionsInPreviousWeek(): Boolean {
        val selectedWeekStart = this.getWeekStart()
        if (isSameWeek(selectedWeekStart, currentWeekStart)) {
            return false
        }
        val data = this.getPastAchievements()
        if (data.isEmpty()) {
            return false
        }

        for (session in data) {
            val weekStart = parseDateOnly(session.weekStartDate) ?: continue
            if (isSameWeek(weekStart, selectedWeekStart)) {
                return true
            }
        }
        return false
    }

    /**
     * Moves the selection forward one week with no upper limit here; the true argument marks the
     * forward arrow in analytics.
     */
    fun selectNextWeek() {
        val calendar = newWeekCalendar()
        calendar.time = this.getWeekStart()
        calendar.add(Calendar.WEEK_OF_YEAR, 1)
        Analytics.logWeeklyReadingCalendarArrowPressed(true)
        selectWeek(calendar.time)
    }
}
