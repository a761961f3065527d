/*
 * Draws a weekly goal card: an optional label above a rounded, bordered panel that holds an
 * optional navigation header and one button per weekday. WeeklyActivityIndicator picks colors and
 * passes the header inputs through unchanged. DaySelectionView measures caption text against the
 * available width to choose how many letters of each day abbreviation to show. That count flows
 * through DaySelectionViewContent to every DayButton, which also uses it to size its check mark
 * and padding. Selected days and today come from WeeklyCalendar, and the only state kept here is
 * remembered values.
 */
package app.ui.goals

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.R

import app.weekly.Weekday
import app.weekly.WeeklyCalendar

import app.dictionary.views.AppTheme

/**
 * The emphasized flag switches both the border and fill colors together. The header appears only
 * when title is non-null. Each callback may be null, and then a tap on that control does nothing.
 */
@Composable
fun WeeklyActivityIndicator(
    week: WeeklyCalendar,
    modifier: Modifier = Modifier,
    showsLabel: Boolean = true,
    title: String? = null,
    previousEnabled: Boolean = false,
    nextEnabled: Boolean = false,
    emphasized: Boolean = false,
    onPreviousClick: (() -> Unit)? = null,
    onNextClick: (() -> Unit)? = null,
    onTitleClick: (() -> Unit)? = null,
) {
    val spacing = AppTheme.spacing
    val strokeColor = when {
        emphasized -> AppTheme.colors.goals.borderEmphasized
        else -> AppTheme.colors.goals.borderDivider
    }
    val fillColor = when {
        emphasized -> AppTheme.colors.goals.toggleBackgroundEmphasized
        else -> AppTheme.colors.goals.toggleBackground
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing.s),
    ) {
        if (showsLabel) {
            Text(
                text = stringResource(R.string.achievement_weekly_goal_label),
                modifier = Modifier.fillMaxWidth(),
                style = AppTheme.typography.label,
                color = AppTheme.colors.goals.actionNeutral,
            )
        }

        // Background and border use the same rounded shape. The clip comes after them, so the
        // panel's content is cut to the corners, and the padding comes last so it sits inside the
        // border.
        Column(
            modifier = Modifier
                .background(fillColor, RoundedCornerShape(spacing.m))
                .border(1.dp, strokeColor, RoundedCornerShape(spacing.m))
                .clip(RoundedCornerShape(spacing.m))
                .padding(spacing.s),
            verticalArrangement = Arrangement.spacedBy(spacing.s),
        ) {
            // If title is null the whole header is left out, even when the navigation callbacks
            // and enabled flags are set.
            title?.let {
                NavigationHeader(
                    title = it,
                    previousEnabled = previousEnabled,
                    nextEnabled = nextEnabled,
                    onPreviousClick = onPreviousClick,
                    onNextClick = onNextClick,
                    onTitleClick = onTitleClick,
                )
            }

            DaySelectionView(
                week = week,
            )
        }
    }
}

/**
 * The weighted spacers at both ends share the leftover width equally, so the two chevrons and the
 * title stay centered as one group.
 */
@Composable
private fun NavigationHeader(
    title: String,
    previousEnabled: Boolean,
    nextEnabled: Boolean,
    onPreviousClick: (() -> Unit)?,
    onNextClick: (() -> Unit)?,
    onTitleClick: (() -> Unit)?,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.weight(1f))

        // When previousEnabled is false the button ignores taps, and its icon is tinted with
        // primaryInk at 30% alpha instead of actionNeutral.
        IconButton(
            onClick = { onPreviousClick?.invoke() },
            modifier = Modifier.size(40.dp),
            enabled = previousEnabled,
        ) {
            Icon(
                painter = painterResource(R.drawable.shared_chevron_left),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = when {
                    previousEnabled -> AppTheme.colors.goals.actionNeutral
                    else -> AppTheme.colors.goals.primaryInk.copy(alpha = 0.3f)
                },
            )
        }

        // The 130dp minimum width keeps the chevrons from moving inward for short titles. The
        // title stays clickable even when onTitleClick is null, and then the tap does nothing.
        Text(
            text = title,
            modifier = Modifier
                .widthIn(min = 130.dp)
                .clickable(onClick = { onTitleClick?.invoke() }),
            style = AppTheme.typography.subtitle,
            color = AppTheme.colors.goals.actionNeutral,
            textAlign = TextAlign.Center,
        )

        IconButton(
            onClick = { onNextClick?.invoke() },
            modifier = Modifier.size(40.dp),
            enabled = nextEnabled,
        ) {
            Icon(
                painter = painterResource(R.drawable.shared_chevron_right),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = when {
                    nextEnabled -> AppTheme.colors.goals.actionNeutral
                    else -> AppTheme.colors.goals.primaryInk.copy(alpha = 0.3f)
                },
            )
        }

        Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun DaySelectionView(
    week: WeeklyCalendar,
    modifier: Modifier = Modifier,
) {
    // BoxWithConstraints supplies the maxWidth that the abbreviation choice below depends on.
    BoxWithConstraints(modifier = modifier) {
        val textMeasurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // Only 90% of the width is counted as available, which leaves a margin before a row counts
        // as fitting.
        val availableWidth = with(density) { maxWidth.toPx() } * 0.9f
        val dayCount = Weekday.all.size.toFloat()
        // Wednesday's abbreviation is measured as the widest label, and the length chosen from it
        // applies to every day.
        val widestLabel = Weekday.WEDNESDAY.abbreviation
        val fullTextWidth = textMeasurer.measure(
            text = widestLabel,
            style = AppTheme.typography.caption,
        ).size.width
        val twoLetterWidth = textMeasurer.measure(
            text = widestLabel.take(2),
            style = AppTheme.typography.caption,
        ).size.width
        val oneLetterWidth = textMeasurer.measure(
            text = widestLabel.take(1),
            style = AppTheme.typography.caption,
        ).size.width
        // Each day needs at least a 24dp button plus 4dp of spacing on each side, 32dp in all.
        val buttonSize = with(density) { 24.dp.toPx() }
        val buttonSpacing = with(density) { 4.dp.toPx() * 2f }
        val minimumButtonSpan = buttonSize + buttonSpacing

        // Row width needed when every day takes the wider of its button and its label
        val fullRowWidth = maxOf(minimumButtonSpan, fullTextWidth + buttonSpacing) * dayCount
        val twoLetterRowWidth = maxOf(minimumButtonSpan, twoLetterWidth + buttonSpacing) * dayCount
        val oneLetterRowWidth = dayCount * maxOf(minimumButtonSpan, oneLetterWidth + buttonSpacing)

        // The result is recomputed only when the width or a measured label width changes. For
        // example, at density 1 with a 280px maxWidth, 252px is available. A 30px full label gives
        // 7 × 38 = 266px, which does not fit. A 20px two-letter label gives 7 × max(32, 28) =
        // 224px, which fits, so the length is 2.
        val abbreviationLength = remember(
            availableWidth,
            fullRowWidth,
            twoLetterRowWidth,
            oneLetterRowWidth,
        ) {
            when {
                fullRowWidth <= availableWidth -> 3
                twoLetterRowWidth <= availableWidth -> 2
                else -> 1
            }
        }

        DaySelectionViewContent(
            week = week,
            abbreviationLength = abbreviationLength,
        )
    }
}

/**
 * SpaceEvenly spreads the seven buttons across the full width with equal gaps.
 */
@Composable
private fun DaySelectionViewContent(
    week: WeeklyCalendar,
    modifier: Modifier = Modifier,
    abbreviationLength: Int,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        Weekday.all.forEach { weekday ->
            DayButton(
                weekday = weekday,
                week = week,
                abbreviationLength = abbreviationLength,
            )
        }
    }
}

@Composable
private fun DayButton(
    weekday: Weekday,
    week: WeeklyCalendar,
    modifier: Modifier = Modifier,
    abbreviationLength: Int,
) {
    val selected = weekday in week.selectedDays
    val isToday = week.todaysDay == weekday
    // The count is clamped between 1 and the day's own abbreviation length, so take never asks for
    // more letters than exist. A length of 3 with a two-letter abbreviation gives both letters.
    val label = remember(weekday, abbreviationLength) {
        val count = maxOf(
            1,
            minOf(abbreviationLength, weekday.abbreviation.length),
        )
        weekday.abbreviation.take(count)
    }
    // In one-letter mode the buttons get wider padding (6dp) and a smaller check (18dp instead of
    // 25dp).
    val horizontalPadding = if (abbreviationLength == 1) 6.dp else 4.dp
    val checkSize = if (abbreviationLength == 1) 18.dp else 25.dp

    // The border is added before the padding, so for today it wraps the whole padded column and
    // not just the check and label.
    Column(
        modifier = modifier
            .then(
                if (isToday) {
                    Modifier.border(
                        1.dp,
                        AppTheme.colors.goals.borderPrimary,
                        RoundedCornerShape(AppTheme.spacing.xs),
                    )
                } else {
                    Modifier
                },
            )
            .padding(horizontal = horizontalPadding)
            .padding(top = 6.dp, bottom = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.s),
    ) {
        // A selected day shows the checkbox image tinted with borderPrimary. Other days show a
        // plain circle of the same size, so the label stays in the same place either way.
        if (selected) {
            Image(
                painter = painterResource(R.drawable.shared_checkbox_checked),
                contentDescription = null,
                modifier = Modifier.size(checkSize),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(AppTheme.colors.goals.borderPrimary),
            )
        } else {
            Box(
                modifier = Modifier
                    .size(checkSize)
                    .clip(CircleShape)
                    .background(AppTheme.colors.goals.surface),
            )
        }

        // With maxLines set to 1, a label wider than its slot stays on one line and does not make
        // the button taller.
        Text(
            text = label,
            style = AppTheme.typography.caption,
            color = AppTheme.colors.goals.primaryInk,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
