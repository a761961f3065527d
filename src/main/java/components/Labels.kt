package components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

/** A small pill with the date in the user's locale (e.g. "Mar 4, 2024"); nothing for a null date. */
@Composable
fun DateLabel(date: Date?, modifier: Modifier = Modifier) {
    if (date == null) return
    val text = remember(date) { DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) }
    Text(
        text = text,
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 12.sp
    )
}

/** Holds its content centred across the full width. */
@Composable
fun ContentContainer(content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        content()
    }
}

/** An sp size that follows the user's font scale, unlike the fixed sizes of staticTextStyle. */
fun scaledSp(value: Int): TextUnit = value.sp

