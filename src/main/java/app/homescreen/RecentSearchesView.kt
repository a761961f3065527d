/*
 * Shows a "Recent searches" header with a "Clear All" button, followed by one row per term. Each
 * row has a history icon, the term and a remove button. The view holds no state: every action is
 * passed to the caller's callbacks with the term as given, and the caller must supply an updated
 * list for any change to appear.
 */
package app.homescreen

import org.pridara.duchinese.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme

/**
 * The whole row is clickable and opens the term. The close IconButton handles its own click, so
 * tapping it calls only onRemove.
 */
@Composable
private fun RecentSearchItem(
    term: String,
    onTermClick: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onTermClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_history),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = AppTheme.colors.iconTint
        )
        // A weight of 1 lets the term take the remaining width, which keeps the close button at
        // the row's end.
        Text(
            text = term,
            style = AppTheme.typography.body,
            color = AppTheme.colors.text,
            modifier = Modifier.weight(1f)
        )
        IconButton(
            onClick = onRemove,
            modifier = Modifier.size(24.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null
            )
        }
    }
}

@Composable
fun RecentSearchesView(
    recentSearches: List<String>,
    onSearchTermClick: (String) -> Unit,
    onRemoveSearchTerm: (String) -> Unit,
    onClearAll: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Recent searches",
                style = AppTheme.typography.title,
                color = AppTheme.colors.text,
                fontWeight = FontWeight.Bold
            )

            TextButton(
                onClick = onClearAll,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
            ) {
                Text("Clear All")
            }
        }

        // Rows follow the list order. An empty list leaves only the header. A duplicate term gets
        // its own row, but both rows pass the same string to the callbacks.
        recentSearches.forEach { term ->
            RecentSearchItem(
                term = term,
                onTermClick = { onSearchTermClick(term) },
                onRemove = { onRemoveSearchTerm(term) }
            )
        }
    }
}
