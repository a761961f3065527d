/*
 * Two composables lay out dictionary data using AppTheme colours and typography. WordHeader sets a
 * word's primary script large, with the secondary script smaller beside it. DictionaryList stacks
 * one block per entry, each made of a hanzi-and-pinyin row above its meanings. Both show the
 * second script only when it differs from the first, so a word written the same way in both
 * scripts appears once.
 */
package design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import app.study.DictionaryEntryViewModel
import app.study.WordViewModel

/** The hanzi of the word in the chosen script, with the other script beside it when it differs. */
@Composable
fun WordHeader(word: WordViewModel.DictWord) {
    // Bottom alignment keeps the huge primary text and the smaller title-sized secondary text on a
    // common bottom edge.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        Text(
            text = word.primaryText,
            color = AppTheme.colors.textPrimary,
            style = AppTheme.typography.huge,
        )
        // Both checks apply: a blank secondary is skipped, and so is one equal to the primary.
        if (word.secondaryText.isNotBlank() && word.secondaryText != word.primaryText) {
            Text(
                text = word.secondaryText,
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.title,
            )
        }
    }
}

/**
 * Dictionary entries, one block each: hanzi, pinyin and meanings. With textOnly the meanings run
 * on one line; otherwise each meaning has its own numbered line, followed by the classifiers.
 */
@Composable
fun DictionaryList(entries: List<DictionaryEntryViewModel>, textOnly: Boolean) {
    // Entries are 16dp apart while lines within one entry are 4dp apart, so each block reads as
    // its own group.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        entries.forEach { entry ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    // For primary 学 and secondary 學 the line reads "学 (學)"; when the two strings
                    // are equal, only the primary is shown.
                    val hanzi = if (entry.secondaryHanzi != entry.primaryHanzi) {
                        "${entry.primaryHanzi} (${entry.secondaryHanzi})"
                    } else {
                        entry.primaryHanzi
                    }
                    Text(text = hanzi, color = AppTheme.colors.textPrimary, style = AppTheme.typography.headline)
                    // The pinyin sits on the same row as the hanzi, in the accent colour.
                    Text(text = entry.pinyin, color = AppTheme.colors.accent, style = AppTheme.typography.pinyin)
                }
                if (textOnly) {
                    // For meanings ["study", "learn"] this reads "study; learn"; an empty list
                    // gives an empty line.
                    Text(
                        text = entry.meanings.joinToString("; "),
                        color = AppTheme.colors.textPrimary,
                        style = AppTheme.typography.body,
                    )
                } else {
                    // Numbering starts at 1, so the same list gives "1. study" and "2. learn",
                    // each inset by 4dp.
                    entry.meanings.forEachIndexed { index, meaning ->
                        Text(
                            text = "${index + 1}. $meaning",
                            modifier = Modifier.padding(start = 4.dp),
                            color = AppTheme.colors.textPrimary,
                            style = AppTheme.typography.body,
                        )
                    }
                    // Classifiers appear only in the full layout, and only when they are not
                    // blank.
                    if (entry.classifiers.isNotBlank()) {
                        Text(
                            text = entry.classifiers,
                            color = AppTheme.colors.textSecondary,
                            style = AppTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
