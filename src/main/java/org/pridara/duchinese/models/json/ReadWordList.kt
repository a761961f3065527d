package org.pridara.duchinese.models.json

import java.io.Serializable

/**
 * The words of a finished reading, handed to FinishedReadingWordsActivity as one intent extra.
 */
class ReadWordList(val words: ArrayList<FinishedReadingChartResponse.ReadWord>) : Serializable
