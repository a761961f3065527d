/*
 * Draws a list of transliterated word tokens as wrapped lines of text. TokenView renders one token
 * as its transliteration beside its word, with highlighting. TransliteratedText subcomposes and
 * measures every token, can re-measure them all at a smaller font scale so they fit on one line,
 * then lays them out in two passes: the first finds the total height and the second places each
 * token. transliteratedText maps display settings such as collapsed, big word and line height onto
 * TransliteratedText.
 */
package app.ui.image

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.compose.HintLevel
import app.dictionary.views.AppTheme
import app.resources.ReleaseFlags
import app.text.isWordNoPunctuation
import app.ui.theme.primaryFontFamily

@Composable
fun TokenView(
	id: String,
	token: TranslitWordToken,
	highlighted: Boolean,
	transliterationAbove: Boolean,
	padding: Dp,
	textColor: Color,
	fontSize: Int,
	transliterationSize: Int,
	fontScale: Float,
	hideTransliteration: Boolean = false,
) = key(id) {
	// The Row takes its tallest child's height, so the two texts share one height and centre
	// against each other vertically.
	Row(
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.CenterVertically,
		modifier = Modifier
			.padding(end = padding)
			.height(IntrinsicSize.Max)
	) {
		if (!hideTransliteration) {
			// When transliterationAbove is false, size(0.dp) keeps this Text composed but gives it
			// no space; otherwise it is shifted down by an eighth of fontSize in dp, e.g. fontSize
			// 24 gives 3.dp.
			Text(
				text = token.transliteration,
				modifier = if (transliterationAbove) Modifier.offset(y = (fontSize / 8).dp) else Modifier.size(0.dp),
				color = textColor,
				fontSize = transliterationSize.sp * fontScale,
			)
		}

		// Highlighted tokens are bold and fully opaque; the rest are drawn at 80% alpha.
		Text(
			text = token.text,
			modifier = Modifier.alpha(if (highlighted) 1f else 0.8f),
			color = AppTheme.colors.text,
			fontSize = fontSize.sp * fontScale,
			fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal,
			fontFamily = primaryFontFamily
		)
	}
}

@Composable
fun TransliteratedText(
	modifier: Modifier = Modifier,
	tokens: List<TranslitWordToken>,
	transliterationAbove: Boolean,
	textColor: Color = AppTheme.colors.secondaryText,
	centered: Boolean = false,
	fitToWidth: Boolean = false,
	fontSize: Int,
	transliterationSize: Int,
	hidePunctuation: Boolean = false,
	highlightType: HintLevel
) {
	// Spacing between words
	val spacing = if (ReleaseFlags.isStable()) 1.dp else 0.dp
	// Full highlights every token; any other level except None highlights only tokens with
	// isHighlighted set.
	val hintOn = highlightType != HintLevel.None
	val showAll = highlightType == HintLevel.Full

	SubcomposeLayout(modifier) { constraints ->
		val showTranslit = (!hidePunctuation || !tokens.all { isWordNoPunctuation(it.transliteration) })
		val spacingPx = spacing.roundToPx()

		// Each token is measured against the parent constraints, and single() requires TokenView
		// to emit exactly one root layout.
		fun measureAt(slotId: Any, index: Int, token: TranslitWordToken, fontScale: Float) =
			subcompose(slotId) {
				TokenView(
					"$index${token.text}",
					token,
					(hintOn && token.isHighlighted) || showAll,
					transliterationAbove,
					spacing,
					textColor,
					fontSize,
					transliterationSize,
					fontScale,
					hideTransliteration = !showTranslit,
				)
			}.single().measure(constraints)

		var placeables = tokens.mapIndexed { i, t -> measureAt(i, i, t, 1f) }
		// Spacing is left out of the total, e.g. a maxWidth of 300 and a total width of 400 give a
		// scale of 0.75, while a total of 200 is capped at 1.
		val scale = if (fitToWidth) {
			val totalWidth = placeables.sumOf { it.width }
			(constraints.maxWidth.toFloat() / totalWidth).coerceAtMost(1f)
		} else {
			1f
		}

		// Re-measure under separate slots with the shrunk font scale
		if (scale != 1f) {
			// SubcomposeLayout allows a slot id only once per measure pass, so the integer ids
			// from the first pass cannot be reused.
			placeables = tokens.mapIndexed { i, t -> measureAt("a$i", i, t, scale) }
		}

		val maxWidth = constraints.maxWidth

		// This first pass only sums line heights to size the layout; a token wraps when it plus
		// the spacing would pass maxWidth, and fitToWidth keeps everything on one line.
		var y = 0
		var x = 0
		var lineHeight = 0

		placeables.forEach { p ->
			if (!fitToWidth && x + p.width + spacingPx > maxWidth) {
				x = 0
				y += lineHeight + spacingPx
				lineHeight = 0
			}

			x += p.width + spacingPx

			lineHeight = maxOf(lineHeight, p.height)
		}

		// Adds the last line's height plus one trailing spacing.
		y += lineHeight + spacingPx

		layout(width = maxWidth, height = y) {
			val totalWidth = placeables.sumOf { it.width }
			// The centring offset comes from the combined width of all tokens, not from each
			// line's width.
			val xOffset = if (centered) (maxWidth - totalWidth) / 2 else 0

			y = 0
			x = 0
			lineHeight = 0

			placeables.forEachIndexed { i, p ->
				if (!fitToWidth && x + p.width + spacingPx > maxWidth) {
					val t = tokens[i]
					// Only this placement pass checks for the listed closing punctuation, which
					// then stays on the current line even past maxWidth.
					if (!t.text.isFullWidthPunctuation()) {
						x = 0
						y += lineHeight + spacingPx
						lineHeight = 0
					}
				}

				p.place(x + xOffset, y)

				x += p.width + spacingPx

				lineHeight = maxOf(lineHeight, p.height)
			}
		}
	}
}

/**
 * The tokens on backgroundColor, transliteration shown above them while collapsed. Word types are
 * centred, a big word is shrunk to fit the width, and collapseTranslit drops the transliteration
 * row when every token is punctuation. Characters are sized to fit singleLineHeight (dp per line),
 * transliteration at dimFont.
 */
@Composable
fun transliteratedText(
	modifier: Modifier,
	tokens: List<TranslitWordToken>,
	collapsed: Boolean,
	backgroundColor: Color,
	isBigWord: Boolean,
	isWordType: Boolean,
	singleLineHeight: Int,
	dimFont: Int,
	collapseTranslit: Boolean,
	displayMode: HintLevel
) {
	// For example, a singleLineHeight of 32 gives a fontSize of 24.
	TransliteratedText(
		modifier = modifier.background(backgroundColor),
		tokens = tokens,
		transliterationAbove = collapsed,
		centered = isWordType,
		fitToWidth = isBigWord,
		// A line of text is about 4/3 of its font size
		fontSize = singleLineHeight * 3 / 4,
		transliterationSize = dimFont,
		hidePunctuation = collapseTranslit,
		highlightType = displayMode
	)
}

// Check if character is ASCII punctuation
fun Char.isPunctuation() = this in "!@#$%^&*()_+={}[]|\\:;\"'<>,.?/~`%"

// Check if string contains a comma, stop or closing mark that should not begin a new line
private fun String.isFullWidthPunctuation() = any { it.toString() in "\",，、.。…：；」）】』》" }
