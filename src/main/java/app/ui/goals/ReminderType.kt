package app.ui.goals

/** When the reading reminder fires, as the reminder settings store it. */
enum class ReminderType {
    EVERYDAY,
    CHOSEN_DAYS
}

/** The option picked in the reminder dialog: one of the stored types, or no reminder at all. */
enum class ReminderMode {
    EVERYDAY,
    CHOSEN_DAYS,
    NEVER
}
