package app.ui.text

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/** The same style in semi-bold, for the words a line stresses. */
fun TextStyle.emphasized(): TextStyle = copy(fontWeight = FontWeight.SemiBold)
