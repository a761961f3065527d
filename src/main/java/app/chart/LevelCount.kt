/*
 * Pairs a CoreWord level with its count, as shown in one LevelAdapter row.
 */
package app.chart

import org.pridara.duchinese.models.CoreWord

class LevelCount(val level: CoreWord.Level, val count: Int)
