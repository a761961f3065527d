/*
 * Mutable IntHolder holding a goal value that starts at 10.
 */
package app.reader.study

class DailyGoal(
    override var value: Int = 10,
) : IntHolder
