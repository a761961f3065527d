/*
 * Renders a lesson's grammar tab. GrammarTabContent picks one view per GrammarState and, on
 * success, stacks a GrammarItemRow per item, passing each row's tap to onGrammarClick with that
 * item. GrammarItemRow draws a rounded, bordered card with a tinted grammar icon, the title and a
 * trailing view icon. GrammarLoadingState centres a BookLoading view, while the loading branch
 * here uses LoadingView. No state is held; all values come from the caller's GrammarState and
 * AppTheme.
 */
package app.lesson.details

import components.BookLoading
import components.LoadingView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dictionary.views.AppTheme
import org.pridara.duchinese.R
import org.pridara.duchinese.models.json.GrammarItem

// GrammarTabContent — grammar tab. Handles loading/empty/error/success states of GrammarState.

@Composable
fun GrammarTabContent(
    state: GrammarState,
    onGrammarClick: (GrammarItem) -> Unit
) {
    when (state) {
        is GrammarState.Loading -> {
            LoadingView(visible = true)
        }
        is GrammarState.Empty -> GrammarEmptyState()
        is GrammarState.Error -> {
            // Error renders a centred message, so a failed load does not look like one still in
            // progress.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Could not load grammar",
                    color = AppTheme.colors.text,
                    style = AppTheme.typography.body
                )
            }
        }
        is GrammarState.Success -> {
            // Items go in a plain Column, not a lazy list, so every row is composed at once, 8dp
            // apart and inset by the theme's horizontal padding plus 8dp on top; an empty data
            // list draws just the padded empty column.
            Column(
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                    8.dp
                ),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .padding(horizontal = AppTheme.dimens.horizontalPadding)
                    .padding(top = 8.dp)
            ) {
                // Each lambda captures its own grammarItem, so a tap reports the item of the row
                // that was tapped.
                state.data.forEach { grammarItem ->
                    GrammarItemRow(
                        item = grammarItem,
                        onClick = { onGrammarClick(grammarItem) }
                    )
                }
            }
        }
    }
}

@Composable
fun GrammarLoadingState() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // aspectRatio(1f) makes the height match the 150dp width, giving a 150 by 150dp square.
        BookLoading(modifier = Modifier
            .width(150.dp)
            .aspectRatio(1f))
    }
}

@Composable
fun GrammarItemRow(
    item: GrammarItem,
    onClick: () -> Unit
) {
    // Modifier order matters: background and border share one rounded shape so fill and outline
    // line up, and clickable comes before padding so the whole card, padding included, takes taps
    // while the 16 by 8dp padding only insets the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                AppTheme.colors.cardBackground,
                RoundedCornerShape(AppTheme.dimens.cornerRadius)
            )
            .border(
                1.dp,
                AppTheme.colors.cardBorder,
                RoundedCornerShape(AppTheme.dimens.cornerRadius)
            )
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives icon and title all width the trailing icon leaves, so a long title
        // wraps instead of pushing the view icon off the card, and SpaceBetween keeps that icon at
        // the end.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.weight(1f)
        ) {
            // contentDescription is null because the title beside it names the row; only the
            // trailing icon gets a spoken label.
            Image(
                painter = androidx.compose.ui.res.painterResource(R.drawable.ic_grammar),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                colorFilter = ColorFilter.tint(AppTheme.colors.icon)
            )
            Text(
                text = item.title,
                color = AppTheme.colors.text,
                style = AppTheme.typography.body.copy(
                    fontWeight = FontWeight.Medium,
                    letterSpacing = (-0.4).sp,
                    lineHeight = 22.sp
                )
            )
        }
        Image(
            painter = androidx.compose.ui.res.painterResource(R.drawable.ic_view),
            contentDescription = "View grammar",
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(AppTheme.colors.accent)
        )
    }
}
