/*
 * Exposes the words tab's daily-goal progress as computed properties that read the shared word
 * session state on every access. The goal lives in a Compose state seeded from the user holder.
 * saveDailyGoal writes the holder, copies the value back into that state, posts a goal-changed
 * notification and logs the change. From construction until cleared, a coroutine listens to
 * notification events and flips a Compose flag on sync and user events. targetCount caps the goal
 * by what can still be done today, and the goal status, progress and messages are derived from it.
 */
package app.study

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.content2.Analytics
import app.notifications.Notification2
import app.notifications.NotificationCenter
import app.reader.study.IntHolder
import app.reader.study.WordSessionState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WordsTabViewModel(
    private val wordStore: WordSessionState,
    private val user: IntHolder
) : ViewModel() {

    companion object

    private var saveJob: Job? = null
    private val dailyGoal: MutableState<Int> = mutableStateOf(user.value)

    val isGoalAchievedWithDue: Boolean
        get() = (goalStatus == DailyGoalStatus.ACHIEVED || goalStatus == DailyGoalStatus.ABOVE)
                && hasDueWords()

    private val effectiveGoal: Int
        get() = if (goal == 100) 999 else goal

    val goal: Int
        get() = dailyGoal.value

    val learnedText: String
        get() = wordStore.correctCount.toString()

    val learnedCount: Int
        get() = wordStore.progress

    val newWordsText: String
        get() = wordStore.totalWords.toString()

    val reviewCount: Int
        get() = wordStore.streak

    val failedCount: Int
        get() = wordStore.currentIndex

    val forgottenCountText: String
        get() = failedCount.toString()

    val forgottenDescription: String
        get() = "These are the words you marked as forgotten and are not due for review yet. You can review them ahead of time to strengthen your memory."

    /**
     * The goal is capped by correct plus remaining words: a goal of 20 with 5 correct and 8
     * remaining gives 13.
     */
    val targetCount: Int
        get() = minOf(goal, wordStore.correctCount + wordStore.remainingCount)

    val progressFraction: Float
        get() {
            // This guards the division. Otherwise the ratio is clamped to the range 0.1 to 1, so 0
            // of 13 still shows 0.1 and 15 of 13 shows 1.
            if (targetCount == 0) return 0f
            return maxOf(
                minOf(wordStore.correctCount.toDouble() / targetCount, 1.0),
                0.1
            ).toFloat()
        }

    val emptyStateTitle: String
        get() = if (wordStore.correctCount == 0) "Flashcards to study" else ""

    val goalLabel: String
        get() = if (wordStore.correctCount == 0) "${targetCount}" else ""

    val goalStatus: DailyGoalStatus
        get() = when {
            wordStore.correctCount > targetCount -> DailyGoalStatus.ABOVE
            wordStore.correctCount == targetCount && targetCount > 0 -> DailyGoalStatus.ACHIEVED
            wordStore.correctCount.toDouble() / targetCount >= 0.75 -> DailyGoalStatus.ALMOST
            hasDueWords() -> DailyGoalStatus.IN_PROGRESS
            else -> DailyGoalStatus.NONE
        }

    val targetCountText: String
        get() = targetCount.toString()

    val shouldShowProgress: Boolean
        get() = goalStatus.hasProgress() && wordStore.correctCount > 0

    val hasForgottenWords: Boolean
        get() = failedCount > 0

    val readyMessage: String?
        get() {
            return when (goalStatus) {
                DailyGoalStatus.ACHIEVED,
                DailyGoalStatus.ABOVE -> {
                    if (hasDueWords()) {
                        // Pluralizes only when more than one word is ready.
                        val n = wordStore.remainingCount
                        "Want more? You have $n word${if (n > 1) "s" else ""} ready to study."
                    } else {
                        "You don’t have any more words ready to study. Add new words or come back tomorrow!"
                    }
                }

                else -> null
            }
        }

    fun hasDueWords() = wordStore.remainingCount > 0

    fun hasNoNewWords(): Boolean {
        return wordStore.totalWords == 0
    }

    val isNotificationsSeen: Boolean
        get() = notificationsSeen.value

    /**
     * A goal of 20 with 5 correct and 30 remaining gives min(15, 30) = 15 while the goal is not
     * yet met. Once it is achieved or above, the result is min(goal, remaining) with nothing
     * subtracted.
     */
    val remainingToday: Int
        get() = when (goalStatus) {
            DailyGoalStatus.ABOVE, DailyGoalStatus.ACHIEVED -> {
                minOf(effectiveGoal, wordStore.remainingCount)
            }

            DailyGoalStatus.ALMOST,
            DailyGoalStatus.NONE,
            DailyGoalStatus.IN_PROGRESS -> {
                minOf(effectiveGoal - wordStore.correctCount, wordStore.remainingCount)
            }
        }

    private val notificationsSeen = mutableStateOf(false)

    private val pendingMessage = mutableStateOf<String?>(null)

    private fun syncGoalFromUser() {
        setDailyGoal(user.value)
        return
    }

    private fun observeNotifications() {
        // Cancels any earlier collector so that only one runs.
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            NotificationCenter.events.collect { event ->
                when (event) {
                    is Notification2.NeedSync,
                    is Notification2.UserChanged,
                    is Notification2.UserDataSynced -> {
                        // The flag is toggled rather than set, so each event changes the state
                        // value and notifies Compose readers.
                        setNotificationsSeen(!isNotificationsSeen)
                    }

                    else -> {}
                }
            }
        }
    }

    init {
        observeNotifications()
    }

    override fun onCleared() {
        super.onCleared()
        saveJob?.cancel()
    }

    fun saveDailyGoal(dailyUserGoal: Int) {
        // The holder is written first because syncGoalFromUser reads it back into dailyGoal.
        user.value = dailyUserGoal
        syncGoalFromUser()
        // Posting runs in viewModelScope, so it is dropped if the model is cleared first.
        viewModelScope.launch { NotificationCenter.post(Notification2.StudyGoalChanged) }
        Analytics.logWordGoalChanged(dailyUserGoal)
    }

    fun setDailyGoal(value: Int) {
        dailyGoal.value = value
    }

    fun setNotificationsSeen(value: Boolean) {
        notificationsSeen.value = value
    }

    val totalWords: Int
        get() = wordStore.level

    /**
     * The values come in a fixed order: streak, level and progress from the session state.
     */
    val progressValues: List<Double>
        get() = listOf(
            reviewCount.toDouble(),
            totalWords.toDouble(),
            learnedCount.toDouble()
        )
}
