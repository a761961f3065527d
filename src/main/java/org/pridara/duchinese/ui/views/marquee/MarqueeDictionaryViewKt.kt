/*
 * Renders the dictionary entry of a held word as a Compose layout inside an Android view.
 * MarqueeDictionaryView keeps the current entry in Compose state. bindWord turns a BaseMarqueeWord
 * and its form names into a DictionaryData and writes that state, which recomposes Content.
 * Content then hands the entry to DictionaryContent inside AppTheme. Nothing but the theme is
 * composed until bindWord has run once. The fixed entries at the top cover the layout's cases: an
 * empty reading, null, one or several form names, and a three-line meaning.
 */
package org.pridara.duchinese.ui.views.marquee

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.compose.LevelBadge
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.marquee.BaseMarqueeWord
import app.dictionary.views.AppTheme

/**
 * Empty transliteration and null formNames, so both the reading text and the form tag are left
 * out.
 */
private val suruWord = DictionaryData(
    lemma = "する",
    transliteration = "",
    meaning = "to do\nto carry out\nto perform",
    level = CoreWord.Level.LEVEL_7,
    formNames = null
)

private val suruNegativeWord = DictionaryData(
    lemma = "する",
    transliteration = "",
    meaning = "to do\nto carry out\nto perform",
    level = CoreWord.Level.LEVEL_7,
    formNames = listOf("Negative")
)

private val fueruWord = DictionaryData(
    lemma = "増える",
    transliteration = "ふえる",
    meaning = "to increase\nto multiply",
    level = CoreWord.Level.LEVEL_6,
    formNames = listOf("Progressive", "Polite")
)

private val tsutaeruWord = DictionaryData(
    lemma = "伝える",
    transliteration = "つたえる",
    meaning = "to convey\nto report\nto tell",
    level = CoreWord.Level.LEVEL_5,
    formNames = listOf("Causative", "Passive", "Desire")
)

/**
 * Long form names, which must fit the side column capped at half the row width.
 */
private val suruFormsWord = DictionaryData(
    lemma = "する",
    transliteration = "",
    meaning = "to do\nto carry out\nto perform",
    level = CoreWord.Level.LEVEL_7,
    formNames = listOf("Past Conditional", "Causative Passive", "Negative Imperative")
)

private val aruWord = DictionaryData(
    lemma = "ある",
    transliteration = "",
    meaning = "to be\nto exist\n" +
        "to live (of animals)",
    level = CoreWord.Level.LEVEL_7,
    formNames = listOf("Negative Imperative", "Potential")
)

@Composable
private fun DictionaryContent(x: DictionaryData) {
    // Ignore the system font scale so the layout keeps its fixed text sizes.
    CompositionLocalProvider(
        LocalDensity provides Density(density = LocalDensity.current.density, fontScale = 1f)
    ) {
        // maxWidth here is measured inside the 4.dp padding, so on a 360.dp-wide view the side
        // column is capped at (360 - 8) / 2 = 176.dp.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(4.dp)) {
            val sideColumnMaxWidth = maxWidth / 2
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // With weight, this column is measured after the side column and takes the width
                // that is left, so a long lemma or meaning is ellipsized rather than pushing the
                // badge off screen.
                Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            text = x.lemma,
                            fontSize = 25.sp,
                            color = AppTheme.colors.textPrimary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // bindWord maps a missing reading to an empty string, which hides this
                        // text altogether.
                        if (x.transliteration.isNotEmpty()) {
                            Text(
                                text = x.transliteration,
                                style = AppTheme.typography.body.copy(fontSize = 18.sp),
                                color = AppTheme.colors.textSecondary,
                                modifier = Modifier.padding(start = 4.dp),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                    // Newlines in meaning give one sense per line. A fourth line, or an overlong
                    // line, is cut with an ellipsis, and the weight lets the text fill the column
                    // height under the lemma row.
                    Text(
                        text = x.meaning,
                        fontSize = 15.sp,
                        color = AppTheme.colors.text,
                        lineHeight = 16.sp,
                        modifier = Modifier.weight(1f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3
                    )
                }
                Column(
                    modifier = Modifier.widthIn(max = sideColumnMaxWidth).padding(start = 4.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.End
                ) {
                    LevelBadge(x.level)
                    // The weighted spacer pushes the form tag to the bottom of the column and
                    // leaves the badge at the top.
                    Spacer(Modifier.weight(1f))
                    x.formNames?.let { FormTag(it) }
                }
            }
        }
    }
}

/**
 * The reader's dictionary strip: the held word's entry, shown in place of the translation while a
 * word is held (MarqueePresenter).
 */
class MarqueeDictionaryView(context: Context, attrs: AttributeSet?) : AbstractComposeView(context, attrs) {
    /**
     * Null until bindWord runs, and writing it is what triggers recomposition of Content.
     */
    private val entry = mutableStateOf<DictionaryData?>(null)

    /**
     * Replaces the whole entry on each call. A null reading or meaning becomes an empty string,
     * and formNames is passed through unchanged, so null means no tag.
     */
    fun bindWord(word: BaseMarqueeWord, formNames: List<String>?) {
        entry.value = DictionaryData(
            lemma = word.displayText,
            transliteration = word.lemmaReading ?: "",
            meaning = word.meaning ?: "",
            level = word.level,
            formNames = formNames,
        )
    }

    @Composable
    override fun Content() {
        AppTheme {
            entry.value?.let { DictionaryContent(it) }
        }
    }
}
