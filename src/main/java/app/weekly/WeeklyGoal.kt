package app.weekly

/**
 * A weekly reading goal of [goal] days, with the days read this week and the days left to read.
 */
data class WeeklyGoal(
    val goal: Int,
    val progress: Int,
    val daysLeft: Int,
) {
    fun isGoalReached(): Boolean = progress >= goal
}
