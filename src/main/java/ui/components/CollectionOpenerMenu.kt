/*
 * Shows a bottom sheet for the document held in a DocumentViewModel, with one action that opens
 * the current item and one that opens its collection. The sheet is drawn only while
 * viewModel.isExpanded() is true, and dismissing it calls viewModel.reset(). When the item is a
 * locked list document and the user has no subscription, the primary action sets a local flag that
 * shows PremiumDialog instead of navigating. The dialog is driven by that flag alone, apart from
 * the sheet's own visibility.
 */
package ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.compose.SizeMode
import app.compose.PremiumDialog
import app.compose.PremiumFeature
import app.compose.primaryButton
import app.compose.regularButton
import app.dictionary.views.AppTheme
import app.modifiers.Edge
import app.modifiers.decorateEdge
import androidx.navigation.NavController
import app.study.asListDocument
import app.viewmodels.DocumentViewModel
import org.pridara.duchinese.R
import org.pridara.duchinese.models.UserManager

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollectionOpenerMenu(
    viewModel: DocumentViewModel,
    navController: NavController,
    modifier: Modifier = Modifier
) {
    val ctx = LocalContext.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Counts as locked only when every step of the chain is non-null and isLocked is true; a
    // missing item model or item, or a document that is not a list, reads as unlocked.
    val locked = viewModel.getItemModel()?.item?.asListDocument()?.isLocked == true
    val hasSubscription = UserManager.isSubscribed(ctx)
    // Remembered so the flag survives recomposition; the state object itself, not its value, is
    // handed to PremiumDialog below.
    val premiumShown = remember { mutableStateOf(false) }

    if (viewModel.isExpanded()) {
        // The transparent container and scrim and the empty drag handle leave all visible styling
        // to the Column, and skipPartiallyExpanded makes the sheet open straight to full height.
        ModalBottomSheet(
            onDismissRequest = {
                viewModel.reset()
            },
            sheetState = sheetState,
            containerColor = Color.Transparent,
            scrimColor = Color.Transparent,
            dragHandle = {}
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .decorateEdge(Edge.TOP)
                    .background(AppTheme.colors.surface)
                    .padding(horizontal = AppTheme.dimens.horizontalPadding)
                    .padding(bottom = AppTheme.dimens.bottomPadding),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // premiumFeature is set under the same locked-and-unsubscribed test that onClick
                // uses, so the button's premium marking matches what a tap does.
                primaryButton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 30.dp),
                    text = viewModel.readLabel,
                    icon = R.drawable.direction,
                    enabled = true,
                    sizeMode = SizeMode.BIG,
                    premiumFeature = if (locked && !hasSubscription) PremiumFeature.LESSON else null,
                    // A locked chapter offers the subscription instead of opening, as the lesson's other paths do.
                    onClick = { if (locked && !hasSubscription) premiumShown.value = true else viewModel.openCurrentItem(navController, ctx) }
                )

                regularButton(
                    modifier = Modifier.fillMaxWidth(),
                    text = viewModel.storyLabel,
                    icon = R.drawable.wordbooks,
                    textColor = AppTheme.colors.secondary,
                    sizeMode = SizeMode.BIG,
                    onClick = { viewModel.openCollection(navController, ctx) },
                )
            }
        }
    }
    // Placed outside the isExpanded check, so the dialog is still composed after the sheet has
    // been reset, for as long as the flag stays true.
    if (premiumShown.value) PremiumDialog(premiumShown, stringResource(R.string.new_later), R.string.dialog_continue_with_premium)
}
