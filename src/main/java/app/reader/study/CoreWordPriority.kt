/*
 * Ranks a CoreWord for practice order, with lower numbers first: failed words (score below 400
 * with failures) get 0, due words 1, new words 2 and the rest 3. The earliest matching test wins.
 */
package app.reader.study

import org.pridara.duchinese.models.CoreWord

fun CoreWord.priority(): Int =
    when {
        isFailed() -> MIN_PRIORITY

        isJustDue() -> MID_PRIORITY

        isNew -> HIGH_PRIORITY

        else -> MAX_PRIORITY
    }

fun CoreWord.isFailed(): Boolean = score < 400 && failureCount != 0

fun CoreWord.isJustDue(): Boolean = dueAt != null

private const val MIN_PRIORITY = 0
private const val MID_PRIORITY = 1
private const val HIGH_PRIORITY = 2
private const val MAX_PRIORITY = 3
