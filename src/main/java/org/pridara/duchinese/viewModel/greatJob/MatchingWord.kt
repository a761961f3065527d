package org.pridara.duchinese.viewModel.greatJob

import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.json.FinishedReadingChartResponse
import org.pridara.duchinese.models.marquee.BaseMarqueeWord

/**
 * A word read in a lesson, matched to its place in the document (index into marqueeWords) and,
 * once saved, to its saved word (crWord).
 */
data class MatchingWord(
    val index: Int,
    val marqueeWord: BaseMarqueeWord,
    val crWord: CoreWord?,
    val readWord: FinishedReadingChartResponse.ReadWord,
)
