/*
 * Renders one MatchingWord for the finished-reading screen from its readWord alone: the primary
 * text large with the transliteration beside it, and the meaning on a line below.
 */
package words

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import org.pridara.duchinese.viewModel.greatJob.MatchingWord

/**
 * A word of a finished reading: its hanzi (in the chosen character set) with pinyin, then its
 * meaning.
 */
@Composable
fun MatchingWordView(word: MatchingWord) {
    Column {
        // Bottom alignment lines up the smaller transliteration with the foot of the larger
        // primary text instead of its top.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(text = word.readWord.getPrimaryText(), color = AppTheme.colors.text, style = AppTheme.typography.title1)
            Text(
                text = word.readWord.transliteration,
                modifier = Modifier.padding(start = 8.dp),
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.body,
            )
        }
        Text(text = word.readWord.meaning, color = AppTheme.colors.text, style = AppTheme.typography.body)
    }
}
