/*
 * Gives small Compose building blocks for the app's theme: a bordered, padded card surface, a row
 * that centres its children horizontally, a canvas-drawn radio circle, and a button that shows a
 * time and edits it in a dialog. The time button keeps the dialog's open state itself but holds no
 * time of its own. It shows the hour and minute it is given and reports a confirmed choice through
 * onTimeChanged, so the caller must feed the new values back for the label to change.
 */
package app.compose

import android.text.format.DateFormat
import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import java.util.Locale

/**
 * Wraps content in a full-width Column padded 24dp vertically and 16dp horizontally, inside a
 * Surface with 10dp rounded corners and a 1dp border. The LaunchedEffect is keyed on Unit, so its
 * log line is written once each time the card enters composition.
 */
@Composable
fun BorderedCard(borderColor: Color, containerColor: Color, content: @Composable () -> Unit) {

    LaunchedEffect(Unit) {
        Log.d("Recomposition", "BorderedCard")
    }

    Surface(
        shape = RoundedCornerShape(10.dp),
        color = containerColor,
        border = BorderStroke(1.dp, borderColor)
    ) {

        Column(
            Modifier
                .padding(vertical = 24.dp, horizontal = 16.dp)
                .fillMaxWidth()
        ) {
            content()
        }
    }
}

/**
 * Places all children in one full-width Row centred as a group, so several children sit side by
 * side in the middle.
 */
@Composable
fun HCenter(content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
    ) {
        content()
    }
}

/**
 * Draws a ring, with a filled dot when selected, in a canvas whose side is outerRadius, so 16dp is
 * the full width rather than a radius.
 */
@Composable
fun RadioIndicator(selected: Boolean = false, color: Color = AppTheme.colors.palette.accent) {

    val strokeWidth = 1.5.dp
    val outerRadius = 16.dp
    val innerRadius = 3.dp

    Canvas(Modifier.size(outerRadius)) {
        val strokeWidthPx = strokeWidth.toPx()
        val canvasSizePx = size.minDimension
        val innerRadiusPx = innerRadius.toPx()

        // Draw the outer radio stroke
        drawCircle(
            color = color,
            radius = canvasSizePx / 2 - (strokeWidthPx / 2),
            style = Stroke(width = strokeWidthPx)
        )

        // Draw the inner circle if selected
        if (selected) {
            // The dot keeps a fixed 3dp radius whatever the canvas size.
            drawCircle(
                color = color,
                radius = innerRadiusPx
            )
        }
    }
}

/**
 * Picks the label format from the system 12- or 24-hour setting. For example, 0:05 shows "12:05
 * AM", 12:30 shows "12:30 PM" and 13:05 shows "1:05 PM" in 12-hour mode, while 24-hour mode shows
 * "9:05" with no leading zero on the hour.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimePickerButton(
    hour: Int,
    minute: Int,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    onTimeChanged: (hour: Int, minute: Int) -> Unit
) {
    // Only this composable opens and closes the dialog; callers cannot show it directly.
    var showDialog by remember { mutableStateOf(false) }
    // Read on every composition and passed to the picker too, so the label and dialog follow the
    // same setting.
    val is24Hour = DateFormat.is24HourFormat(LocalContext.current)

    val formattedTime = if (is24Hour) {
        // Locale.US keeps the digits and separators the same under any device locale.
        String.format(Locale.US, "%d:%02d", hour, minute)
    } else {
        val displayHour = when {
            hour == 0 -> 12
            hour > 12 -> hour - 12
            else -> hour
        }
        val amPm = if (hour < 12) "AM" else "PM"
        String.format(Locale.US, "%d:%02d %s", displayHour, minute, amPm)
    }

    // The border is drawn before the clip and padding, so it traces the rounded outline. A click
    // runs onClick first and then opens the dialog; when enabled is false, neither happens.
    Box(
        modifier = modifier
            .border(1.dp, color = AppTheme.colors.palette.border, shape = RoundedCornerShape(AppTheme.dimens.cornerRadius)) // Put border at the top
            .clip(RoundedCornerShape(AppTheme.dimens.cornerRadius)) // Crop to bounds
            .clickable(enabled = enabled) { onClick?.invoke() ; showDialog = true  }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = formattedTime,
            modifier = Modifier.wrapContentWidth(),
            color = AppTheme.colors.palette.text,
            maxLines = 1,
            minLines = 1,
            style = AppTheme.typography.body
        )
    }

    if (showDialog) {
        // The picker state exists only while the dialog is shown. Each opening therefore starts
        // from the current hour and minute arguments, and any unconfirmed changes are lost on
        // close.
        val timePickerState = rememberTimePickerState(
            initialHour = hour,
            initialMinute = minute,
            is24Hour = is24Hour
        )

        CompositionLocalProvider() {
            // OK passes the picker's hour (0–23) and minute to onTimeChanged and then closes.
            // Cancel or tapping outside closes without calling it.
            AlertDialog(
                containerColor = AppTheme.colors.palette.surface,
                onDismissRequest = { showDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        onTimeChanged(timePickerState.hour, timePickerState.minute)
                        showDialog = false
                    }) {
                        Text("OK", color = AppTheme.colors.palette.text)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showDialog = false }) {
                        Text("Cancel", color = AppTheme.colors.palette.text)
                    }
                },
                text = {
                    TimePicker(
                        state = timePickerState,
                        colors = TimePickerDefaults.colors(
                            clockDialColor = AppTheme.colors.secondarySurface,
                            clockDialSelectedContentColor = AppTheme.colors.contrast,
                            clockDialUnselectedContentColor = AppTheme.colors.palette.text,
                            selectorColor = AppTheme.colors.palette.selector,
                            containerColor = AppTheme.colors.palette.surface,
                            periodSelectorBorderColor = AppTheme.colors.palette.border,
                            periodSelectorSelectedContainerColor = AppTheme.colors.palette.highlight,
                            periodSelectorUnselectedContainerColor = Color.Transparent,
                            periodSelectorSelectedContentColor = AppTheme.colors.palette.text,
                            periodSelectorUnselectedContentColor = AppTheme.colors.palette.accent,
                            timeSelectorSelectedContainerColor = AppTheme.colors.palette.highlight,
                            timeSelectorUnselectedContainerColor = AppTheme.colors.secondarySurface,
                            timeSelectorSelectedContentColor = AppTheme.colors.palette.text,
                            timeSelectorUnselectedContentColor = AppTheme.colors.palette.accent,
                        )
                    )
                }
            )
        }
    }
}
