/*
 * Draws a level badge: a rounded, bordered box with a stripe in the level's colour at the start
 * and the level's short name after it. It also maps each level to a content or container colour
 * from the theme shades. UNKNOWN draws nothing, and both UNKNOWN and NONE map to the neutral
 * shade.
 */
package app.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dictionary.views.AppTheme
import app.dictionary.views.Shades
import org.pridara.duchinese.models.CoreWord

@Composable
fun LevelBadge(level: CoreWord.Level) {
    // NONE still draws a badge, in the neutral colour; only UNKNOWN returns before anything is
    // composed.
    if (level == CoreWord.Level.UNKNOWN) {
        return
    }

    val shades = AppTheme.shades

    // The same rounded shape is used for the border, background and clip, so the stripe's square
    // corners are cut to follow the border. The IntrinsicSize.Min height is what lets the stripe's
    // fillMaxHeight take the text's height instead of growing without bound.
    Row(
        modifier = Modifier
            .border(
                width = 1.dp,
                color = level.levelContainerColor(shades),
                shape = RoundedCornerShape(AppTheme.dimens.cornerRadius)
            )
            .background(shades.surface, RoundedCornerShape(AppTheme.dimens.cornerRadius))
            .padding(end = 1.dp)
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(AppTheme.dimens.cornerRadius)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Coloured stripe in the level's colour
        Box(
            modifier = Modifier
                .background(level.levelContainerColor(shades))
                .width(10.dp)
                .fillMaxHeight()
        ) {}
        // The text's vertical padding of 4dp plus its line height sets the badge's height, and the
        // stripe follows it.
        Text(
            text = level.shortName,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            color = shades.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Light
        )
    }
}

/**
 * The when is an expression over the enum, so it must cover every Level. Adding a value therefore
 * needs a new branch here before the code compiles.
 */
fun CoreWord.Level.levelContentColor(shades: Shades): Color {
    return when (this) {
        CoreWord.Level.UNKNOWN -> shades.neutral
        CoreWord.Level.LEVEL_1 -> shades.level1Content
        CoreWord.Level.LEVEL_2 -> shades.level2Content
        CoreWord.Level.LEVEL_3 -> shades.level3Content
        CoreWord.Level.LEVEL_4 -> shades.level4Content
        CoreWord.Level.LEVEL_5 -> shades.level5Content
        CoreWord.Level.LEVEL_6 -> shades.level6Content
        CoreWord.Level.LEVEL_7 -> shades.level7Content
        CoreWord.Level.NONE -> shades.neutral
    }
}

/**
 * This is the container counterpart of levelContentColor. LevelBadge uses it for both the border
 * colour and the stripe.
 */
fun CoreWord.Level.levelContainerColor(shades: Shades): Color {
    return when (this) {
        CoreWord.Level.UNKNOWN -> shades.neutral
        CoreWord.Level.LEVEL_1 -> shades.level1Container
        CoreWord.Level.LEVEL_2 -> shades.level2Container
        CoreWord.Level.LEVEL_3 -> shades.level3Container
        CoreWord.Level.LEVEL_4 -> shades.level4Container
        CoreWord.Level.LEVEL_5 -> shades.level5Container
        CoreWord.Level.LEVEL_6 -> shades.level6Container
        CoreWord.Level.LEVEL_7 -> shades.level7Container
        CoreWord.Level.NONE -> shades.neutral
    }
}
