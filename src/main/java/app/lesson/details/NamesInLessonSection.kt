/*
 * Renders a collapsible section of keyword items under a tappable header, and draws each item as a
 * card. The header flips a locally remembered expanded flag and logs an analytics event only when
 * the section opens. While expanded, each item goes to NameItemCard, which receives isSimplified
 * and whether it needs a trailing divider. NameItemCard picks one way to show the reading:
 * furigana segments, pinyin tokens, or plain text, in that order of preference. It then shows the
 * optional meaning and the divider.
 */
package app.lesson.details

import app.content2.Analytics
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.pridara.duchinese.models.json.KeywordItem
import org.pridara.duchinese.models.json.hanzi
import app.dictionary.views.AppTheme
import kana.KanaConverter

@Composable
fun NamesInLessonSection(
    modifier: Modifier = Modifier,
    names: List<KeywordItem>,
    isSimplified: Boolean = false
) {
    // The section starts collapsed, and this flag lives only while the composable stays in
    // composition, because it uses remember rather than rememberSaveable.
    var expanded by remember { mutableStateOf(false) }

    Column(modifier = modifier.fillMaxWidth()) {
        // Section header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The check runs before the toggle, so the event fires on
                    // collapsed-to-expanded taps only and never when the section closes.
                    if (!expanded) {
                        Analytics.logLessonOverviewNamesExpanded()
                    }
                    expanded = !expanded
                }
                .padding(vertical = 16.dp, horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets this icon-and-title group take up the spare width, which pushes the
            // label-and-chevron group to the far end.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Name icon
                Image(
                    painter = painterResource(2131231051),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    colorFilter = ColorFilter.tint(AppTheme.colors.foreground)
                )
                Text(
                    text = stringResource(2131952230),
                    color = AppTheme.colors.foreground,
                    style = AppTheme.typography.title.copy(fontWeight = FontWeight.Medium)
                )
            }
            // Expand / collapse label and chevron
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both the label text and the chevron image swap their resource according to the
                // expanded flag, so the header always reflects the current state.
                Text(
                    text = stringResource(if (expanded) 2131951660 else 2131951677),
                    color = AppTheme.colors.foreground,
                    style = AppTheme.typography.label.copy(fontWeight = FontWeight.Medium)
                )
                Image(
                    painter = painterResource(if (expanded) 2131230917 else 2131230914),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    colorFilter = ColorFilter.tint(AppTheme.colors.foreground)
                )
            }
        }

        // Expanded items
        if (expanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                // Every item except the last gets a divider; with three names, indices 0 and 1 get
                // one and index 2 does not. An empty list leaves only the header.
                for ((index, name) in names.withIndex()) {
                    NameItemCard(
                        item = name,
                        showDivider = index < names.size - 1,
                        isSimplified = isSimplified
                    )
                }
            }
        }
    }
}

@Composable
fun NameItemCard(
    item: KeywordItem,
    showDivider: Boolean = true,
    isSimplified: Boolean = false
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp)
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Vocabulary text
            Column(
                modifier = Modifier.padding(bottom = 4.dp)
            ) {
                // Hanzi with furigana/pinyin
                val hanzi = item.text ?: item.hanzi(isSimplified)
                // The hanzi value comes from item.text, falling back to hanzi(isSimplified) only
                // when text is null. Furigana wins over pinyin. If hanzi is null, this block draws
                // nothing, although the meaning below may still show.
                if (item.furigana != null && hanzi != null) {
                    val tokens = KanaConverter.furiganaSegments(hanzi, item.furigana)
                    renderTokensRow(tokens)
                } else if (item.pinyin != null && hanzi != null) {
                    // Pinyin tokens are drawn in the theme's pinyin colour, while the furigana row
                    // above uses renderTokensRow's default colour.
                    val tokens = buildTokens(hanzi, item.pinyin)
                    renderTokensRow(tokens, AppTheme.colors.pinyin)
                } else if (hanzi != null) {
                    Text(
                        text = hanzi,
                        style = AppTheme.typography.hanzi.copy(fontWeight = FontWeight.Normal),
                        color = AppTheme.colors.foreground
                    )
                }
            }

            // Meaning
            val meaning = item.meaning
            // The meaning is optional, so a card can show just the reading.
            if (meaning != null) {
                Text(
                    text = meaning,
                    style = AppTheme.typography.meaning.copy(fontWeight = FontWeight.Normal),
                    color = AppTheme.colors.foreground
                )
            }
        }

        // Divider (if not last)
        if (showDivider) {
            // The divider uses a fixed grey instead of a theme colour, so it keeps the same colour
            // whatever the theme.
            HorizontalDivider(
                modifier = Modifier.padding(top = 16.dp),
                thickness = 0.5.dp,
                color = Color(0xFFCDCBD1)
            )
        }
    }
}
