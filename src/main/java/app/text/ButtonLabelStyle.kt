package app.text

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import app.ui.theme.staticTextStyle

/** The body style of button labels, fixed against the user's font scale and semi-bold. */
@Composable
fun buttonLabelStyle(style: TextStyle): TextStyle = style.staticTextStyle().copy(fontWeight = FontWeight.SemiBold)
