/*
 * Turns a line of text and its space-separated pinyin into per-character tokens and draws them as
 * a wrapping row of characters with their readings. buildTokens produces the LexicalPart list that
 * renderTokensRow consumes, so the two must agree that each token holds exactly one character and
 * that non-Chinese tokens carry an empty reading.
 */
package app.lesson.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import app.content2.containsChinese
import app.dictionary.views.AppTheme
import textlayout.LexicalPart

/**
 * Each token becomes a small column with the reading above the character, and FlowRow wraps
 * columns onto new lines when the row runs out of width.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun renderTokensRow(tokens: List<LexicalPart>, color: Color = AppTheme.colors.text) {
    FlowRow {
        tokens.forEach { token ->
            Column(
                modifier = Modifier.padding(end = 4.dp).alignByBaseline(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Only the reading takes the color argument; the character line below always uses
                // the theme text color, and a null reading shows as blank.
                Text(
                    text = token.reading ?: "",
                    color = color,
                    style = AppTheme.typography.caption
                )
                Text(
                    text = token.text,
                    color = AppTheme.colors.text,
                    style = AppTheme.typography.body.copy(fontWeight = FontWeight.Normal)
                )
            }
        }
    }
}

// Pairs each Chinese character with the next pinyin syllable; other characters get an empty pinyin.
fun buildTokens(text: String, pinyin: String): List<LexicalPart> {
    val tokens = mutableListOf<LexicalPart>()
    // Empty pieces are dropped so repeated or trailing spaces do not use up a syllable slot.
    val components = pinyin.split(" ").filter { it.isNotEmpty() }
    var componentIndex = 0

    for (i in text.indices) {
        val character = text[i].toString()
        val pinyinPart: String
        // Syllables are consumed strictly in order, so for "我们好!" with "wo3 men hao3" the tokens
        // are 我/wo3, 们/men, 好/hao3 and !/empty. Chinese characters beyond the syllable count get
        // empty readings, and surplus syllables are ignored.
        if (character.containsChinese() && componentIndex < components.size) {
            pinyinPart = components[componentIndex]
            componentIndex++
        } else {
            pinyinPart = ""
        }
        tokens.add(LexicalPart().also { it.text = character; it.reading = pinyinPart })
    }

    return tokens
}
