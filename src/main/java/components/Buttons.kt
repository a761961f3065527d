package components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.compose.ButtonLabel
import app.compose.ButtonSize
import app.compose.DuButtonFrame
import app.compose.LabelPadding
import app.compose.SizeMode
import app.compose.compositeOverBlack
import app.compose.primaryButton
import app.compose.regularButton
import app.compose.sized
import app.dictionary.views.AppTheme

/** A small filled button with an icon, in the caller's colour. */
@Composable
fun duButton(
    size: ButtonSize = ButtonSize.Small,
    text: String,
    color: Color,
    iconColor: Color? = null,
    @DrawableRes iconRes: Int? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    DuButtonFrame(
        modifier.sized(size), color, color.copy(alpha = 0.6f).compositeOverBlack(), null, true, LabelPadding, onClick
    ) {
        ButtonLabel(text, colors.onPrimary, iconRes, iconColor ?: colors.onPrimary)
    }
}

/** A bordered button naming another app (a dictionary) that the tap opens. */
@Composable
fun externalAppButton(name: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = AppTheme.colors
    DuButtonFrame(modifier.sized(ButtonSize.Normal), colors.surface, colors.border, colors.border, true, LabelPadding, onClick) {
        ButtonLabel(name, colors.textPrimary)
    }
}

/** A filled brand-coloured button with one label. */
@Composable
fun AppButton(text: String, size: SizeMode = SizeMode.STRETCH, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = AppTheme.colors
    DuButtonFrame(
        modifier.sized(size), colors.primary, colors.primary.copy(alpha = 0.6f).compositeOverBlack(), null, true,
        LabelPadding, onClick
    ) {
        ButtonLabel(text, colors.onPrimary)
    }
}

/** A button around the caller's content in the given colours; selected draws it pressed-in. */
@Composable
fun AppButton(
    modifier: Modifier = Modifier,
    size: ButtonSize = ButtonSize.Normal,
    color: Color,
    border: Color,
    selected: Boolean = false,
    content: @Composable RowScope.() -> Unit,
    action: () -> Unit
) {
    DuButtonFrame(modifier.sized(size), color, if (selected) null else border, border, true, LabelPadding, action, content)
}

/** PrimaryButton as the onboarding names it. */
@Composable
fun PrimaryButton(
    modifier: Modifier = Modifier,
    text: String,
    testTag: String? = null,
    sizeMode: SizeMode = SizeMode.STRETCH,
    onClick: () -> Unit
) = primaryButton(modifier = modifier, text = text, sizeMode = sizeMode, testTag = testTag, onClick = onClick)

/** A bordered button that opens a document (e.g. the audiobook) with its icon and title. */
@Composable
fun OpenDocument(
    modifier: Modifier = Modifier,
    title: String,
    @DrawableRes imageResource: Int,
    sizeMode: SizeMode = SizeMode.STRETCH,
    onAction: () -> Unit
) = regularButton(text = title, sizeMode = sizeMode, modifier = modifier, icon = imageResource, onClick = onAction)
