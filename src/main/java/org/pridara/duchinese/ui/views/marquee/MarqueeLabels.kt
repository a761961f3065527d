/*
 * Per-word marquee hooks. wordLabel always yields an empty string, wordExamples yields null, and
 * shouldShowWord passes only words that have a grammar id.
 */
package org.pridara.duchinese.ui.views.marquee

import android.content.Context
import org.pridara.duchinese.models.marquee.BaseMarqueeWord

fun wordLabel(word: BaseMarqueeWord, wordIndex: Int, words: List<BaseMarqueeWord>): String = ""

fun wordExamples(context: Context, word: BaseMarqueeWord, wordIndex: Int, words: List<BaseMarqueeWord>): List<String>? = null

fun shouldShowWord(context: Context, word: BaseMarqueeWord, wordIndex: Int, words: List<BaseMarqueeWord>): Boolean = word.hasGrammarId()
