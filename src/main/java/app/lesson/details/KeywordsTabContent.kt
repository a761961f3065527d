/*
 * Renders a lesson's keyword tab by switching on LessonKeywordsState to show a loading animation,
 * an empty state with a vote prompt, an error message, or a list of keyword rows.
 * KeywordsTabContent picks the branch. In the success branch it hands each KeywordItem to
 * VocabularyItemRow along with a divider flag, the script choice and a per-item click closure.
 * VocabularyItemRow lays out the word with its reading, any level badges and the meaning. All
 * input flows down as parameters, with no state held here.
 */
package app.lesson.details

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.compose.LevelBadge
import app.dictionary.views.AppTheme
import kana.KanaConverter
import components.BookLoading
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.json.KeywordItem
import org.pridara.duchinese.models.json.hanzi

@Composable
fun KeywordsLoadingState() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The animation is 150dp wide, and aspectRatio(1f) makes it square.
        BookLoading(modifier = Modifier.width(150.dp).aspectRatio(1f))
    }
}

@Composable
fun KeywordsTabContent(
    state: LessonKeywordsState,
    onKeywordClick: ((KeywordItem) -> Unit)?,
    onVoteForKeywordsClick: () -> Unit,
    isVoted: Boolean = false,
    traditional: Boolean = false,
) {
    // In the Empty branch, the vote prompt is hidden once isVoted is true.
    when (state) {
        is LessonKeywordsState.Loading -> KeywordsLoadingState()
        is LessonKeywordsState.Empty -> KeywordsEmptyState(
            onVoteClick = onVoteForKeywordsClick,
            visible = !isVoted,
        )
        is LessonKeywordsState.Error -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Could not load keywords",
                color = AppTheme.colors.text,
                style = AppTheme.typography.body,
            )
        }
        is LessonKeywordsState.Success -> {
            Column(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // With three items, indexes 0 and 1 show a divider and index 2 does not; an empty
                // list yields an empty Column.
                state.data.forEachIndexed { index, item ->
                    // Every row except the last one gets a divider
                    val showDivider = index < state.data.size - 1
                    VocabularyItemRow(
                        item = item,
                        showDivider = showDivider,
                        traditional = traditional,
                        onClick = onKeywordClick?.let { { it(item) } },
                    )
                }
            }
        }
    }
}

@Composable
fun VocabularyItemRow(
    item: KeywordItem,
    showDivider: Boolean = true,
    traditional: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .let { if (onClick != null) it.clickable { onClick() } else it }
            .padding(vertical = 8.dp),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives the text column whatever width the badges leave, and the end
                // padding keeps them apart.
                Column(modifier = Modifier.weight(1f).padding(end = 16.dp)) {
                    // An explicit text wins over the hanzi lookup. If both are null, none of the
                    // three branches runs and this column stays empty.
                    val targetText = item.text ?: item.hanzi(traditional)
                    // Furigana takes precedence over pinyin. The tokens are built from targetText.
                    if (item.furigana != null && targetText != null) {
                        renderTokensRow(
                            KanaConverter.furiganaSegments(
                                targetText,
                                item.furigana,
                            ),
                        )
                    } else if (item.pinyin != null && targetText != null) {
                        // Pinyin tokens are drawn with the accent color, while the furigana branch
                        // uses the default.
                        renderTokensRow(buildTokens(targetText, item.pinyin), AppTheme.colors.accent)
                    } else if (targetText != null) {
                        Text(
                            text = targetText,
                            color = AppTheme.colors.text,
                            style = AppTheme.typography.headline.copy(fontWeight = FontWeight.Medium),
                        )
                    }
                }

                // If an item has both an hsk and a jlpt value, two badges appear side by side.
                // Each value is converted with toInt before fromNumber.
                item.hsk?.let { LevelBadge(CoreWord.Level.fromNumber(it.toInt())) }
                item.jlpt?.let { LevelBadge(CoreWord.Level.fromNumber(it.toInt())) }
            }

            item.meaning?.let {
                Text(
                    text = it,
                    color = AppTheme.colors.text,
                    style = AppTheme.typography.body.copy(fontWeight = FontWeight.Medium),
                )
            }
        }
        // The divider sits 16dp below the meaning, at 0.5dp thick, and spans the full row width
        // outside the horizontal padding.
        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(top = 16.dp),
                thickness = 0.5.dp,
                color = Color(0xFFCDCBD1)
            )
        }
    }
}
