package app.ui.goals

/**
 * When a reading reminder fires: every day, or on the chosen weekdays only.
 */
enum class ReminderType {
    EVERYDAY,
    CHOSEN_DAYS
}
