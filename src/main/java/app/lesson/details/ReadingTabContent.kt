/*
 * Lays out a lesson's reading tab as one top-aligned column: title and optional level badge,
 * description, action buttons, parent collection link, partner banner and, once loaded, the names
 * in the lesson. Every value comes from LessonUiState or the Boolean flags, and every tap goes
 * straight to the caller's callbacks, so the composable keeps no state of its own.
 */
package app.lesson.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import components.LevelView

// ReadingTabContent — presentational composable showing title, level badge, description,
// action buttons (bookmark / download / mark-read), parent collection button, partner
// banner, and the names-in-lesson section.

@Composable
fun ReadingTabContent(
    uiState: LessonUiState,
    showActions: Boolean,
    showDownload: Boolean,
    showParentCollection: Boolean,
    parentCollectionTypeName: String,
    namesExpanded: Boolean = false,
    onBookmarkClick: () -> Unit,
    onDownloadClick: () -> Unit,
    onMarkReadClick: () -> Unit,
    onCollectionClick: () -> Unit,
    onPartnerBannerClick: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only the title and badge sit in this 16dp-inset column; the sections below set their own
        // padding.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = uiState.title,
                color = AppTheme.colors.text,
                style = AppTheme.typography.titleLarge
            )
            // The level badge is composed only when level is non-null.
            uiState.level?.let {
                LevelView(
                    modifier = Modifier.padding(top = 8.dp),
                    level = uiState.level
                )
            }
        }
        // An empty description is skipped entirely, so no blank 16dp padded block appears;
        // non-empty text goes to ExpandableText with maxLines of 5.
        if (uiState.description.isNotEmpty()) {
            components.ExpandableText(
                text = uiState.description,
                modifier = Modifier.padding(16.dp),
                style = AppTheme.typography.body,
                maxLines = 5
            )
        }
        if (showActions) {
            // showDownload is the value that reaches actionButtons as hasPremium.
            actionButtons(
                bookmarked = uiState.bookmarked,
                read = uiState.read,
                downloadState = uiState.downloadState,
                modifier = Modifier.padding(vertical = 8.dp),
                hasPremium = showDownload,
                onBookmarkClick = onBookmarkClick,
                onDownloadClick = onDownloadClick,
                onMarkReadClick = onMarkReadClick
            )
        }
        // The collection button needs both a non-null parentCollection and showParentCollection
        // set to true; if either is missing it is hidden.
        uiState.parentCollection?.let {
            if (showParentCollection) {
                parentCollectionView(
                    collection = it,
                    modifier = Modifier,
                    title = parentCollectionTypeName,
                    onTap = onCollectionClick
                )
            }
        }
        // The banner is composed unconditionally and receives partnerUrl as its text.
        PartnerBanner(
            text = uiState.partnerUrl,
            modifier = Modifier.padding(top = 8.dp),
            onTap = onPartnerBannerClick
        )
        // Names states other than Success show nothing here; the is-check smart-casts namesState
        // so its data can be read directly.
        if (uiState.namesState is LessonNamesState.Success) {
            NamesInLessonSection(
                modifier = Modifier.padding(top = 16.dp),
                names = uiState.namesState.data,
            )
        }
    }
}
