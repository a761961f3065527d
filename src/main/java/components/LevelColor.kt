package components

import androidx.compose.ui.graphics.Color
import app.compose.levelContainerColor
import app.dictionary.views.Shades
import app.theme.ThemeColors
import org.pridara.duchinese.models.CoreWord

/** The colour of a level's stripe, the same as its badge's container colour in these colours' mode. */
fun levelColor(level: CoreWord.Level, colors: ThemeColors): Color = level.levelContainerColor(Shades(colors.isDark))
