package app.compose

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import app.text.buttonLabelStyle
import org.pridara.duchinese.R

// region Press handling

fun isDuButtonEnabled(isEnabled: MutableState<Boolean>): Boolean = isEnabled.value

fun isNewDuButtonEnabled(isEnabled: MutableState<Boolean>): Boolean = isEnabled.value

/** Shrinks the element a little while it is held down (raised false), if enabled. */
fun Modifier.pressEffect(raised: Boolean, enabled: Boolean): Modifier = graphicsLayer {
    val scale = if (enabled && !raised) 0.96f else 1f
    scaleX = scale
    scaleY = scale
}

// endregion

// region Shared frame

private val ShadowDepth = 3.dp

internal fun Modifier.sized(size: ButtonSize): Modifier = when (size) {
    ButtonSize.Small -> height(36.dp)
    ButtonSize.Normal -> height(44.dp)
    ButtonSize.Big -> fillMaxWidth().height(50.dp)
    ButtonSize.Fill -> fillMaxWidth().height(50.dp)
    ButtonSize.Card -> height(56.dp)
}

internal fun Modifier.sized(mode: SizeMode): Modifier = when (mode) {
    SizeMode.SHRINK -> height(44.dp)
    SizeMode.NORMAL -> width(170.dp).height(50.dp)
    SizeMode.STRETCH, SizeMode.BIG -> fillMaxWidth().height(50.dp)
}

/**
 * A rounded button face over a darker lip. While held, the face sinks onto the lip; the click
 * fires on release (DuButtonDelayedClick), never when the press is cancelled or the button is
 * disabled.
 */
@Composable
internal fun DuButtonFrame(
    modifier: Modifier,
    color: Color,
    shadowColor: Color?,
    borderColor: Color?,
    enabled: Boolean,
    contentPadding: PaddingValues,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    val isDelayed = remember { mutableStateOf(false) }
    val isEnabled = remember { mutableStateOf(enabled) }
    isEnabled.value = enabled
    val currentOnClick = rememberUpdatedState(onClick)
    val click = remember { DuButtonDelayedClick(isDelayed, { currentOnClick.value() }, isEnabled) }
    val shape = RoundedCornerShape(AppTheme.dimens.cornerRadius)
    val pressed = isDelayed.value
    val lip = if (shadowColor != null) ShadowDepth else 0.dp

    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.5f)
            .pointerInput(Unit) { detectTapGestures(onPress = { click(this, it) }) }
            .pressEffect(!pressed || shadowColor != null, enabled)
            .background(shadowColor ?: Color.Transparent, shape),
        // The frame's fixed sizes (height, full width, a weight) reach the face as minimums; a
        // shrinking button keeps the width of its label.
        propagateMinConstraints = true
    ) {
        Row(
            modifier = Modifier
                .padding(top = if (pressed) lip else 0.dp, bottom = if (pressed) 0.dp else lip)
                .background(color, shape)
                .then(if (borderColor != null) Modifier.border(BorderStroke(1.dp, borderColor), shape) else Modifier)
                .padding(contentPadding),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}

@Composable
internal fun ButtonLabel(
    text: String,
    color: Color,
    @DrawableRes iconRes: Int? = null,
    iconColor: Color? = color,
    emphasized: Boolean = false,
    premium: Boolean = false,
    iconAtEnd: Boolean = false,
) {
    val icon: @Composable () -> Unit = {
        if (iconRes != null) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                colorFilter = iconColor?.let { ColorFilter.tint(it) }
            )
        }
    }
    if (!iconAtEnd) icon()
    Text(
        text = text,
        color = color,
        style = buttonLabelStyle(AppTheme.typography.button).let {
            if (emphasized) it.copy(fontWeight = FontWeight.Bold) else it
        },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
    if (iconAtEnd) icon()
    // A premium feature is marked by the premium badge after the label.
    if (premium) {
        Image(painter = painterResource(R.drawable.out_premium_icon), contentDescription = null, modifier = Modifier.size(20.dp))
    }
}

private fun Modifier.tagged(testTag: String?) = if (testTag != null) testTag(testTag) else this

internal val LabelPadding = PaddingValues(horizontal = 16.dp)

// endregion

// region Buttons

/** The filled button of the main action, in the brand colour. */
@Composable
fun primaryButton(
    modifier: Modifier = Modifier,
    text: String,
    @DrawableRes icon: Int? = null,
    @DrawableRes iconRes: Int? = icon,
    iconAtEnd: Boolean = false,
    enabled: Boolean = true,
    sizeMode: SizeMode = SizeMode.STRETCH,
    size: ButtonSize? = null,
    premiumFeature: PremiumFeature? = null,
    contentPadding: PaddingValues = LabelPadding,
    testTag: String? = null,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    DuButtonFrame(
        modifier = (if (size != null) modifier.sized(size) else modifier.sized(sizeMode)).tagged(testTag),
        color = colors.primary,
        shadowColor = colors.primary.copy(alpha = 0.6f).compositeOverBlack(),
        borderColor = null,
        enabled = enabled,
        contentPadding = contentPadding,
        onClick = onClick
    ) {
        ButtonLabel(text, colors.onPrimary, iconRes, premium = premiumFeature != null, iconAtEnd = iconAtEnd)
    }
}

/** The secondary button: the card colour with a border, text in the brand colour. */
@Composable
fun regularButton(
    text: String = "",
    sizeMode: SizeMode = SizeMode.STRETCH,
    modifier: Modifier = Modifier,
    label: String = text,
    @DrawableRes icon: Int? = null,
    @DrawableRes iconId: Int? = icon,
    textColor: Color? = null,
    colorScheme: Color? = textColor,
    size: ButtonSize? = null,
    backgroundColor: Color? = null,
    borderColor: Color? = null,
    contentColor: Color? = colorScheme,
    outlined: Boolean = true,
    premiumFeature: PremiumFeature? = null,
    contentPadding: PaddingValues = LabelPadding,
    content: (@Composable RowScope.() -> Unit)? = null,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    val ink = contentColor ?: colors.primary
    DuButtonFrame(
        modifier = if (size != null) modifier.sized(size) else modifier.sized(sizeMode),
        color = backgroundColor ?: colors.surface,
        shadowColor = borderColor ?: colors.border,
        borderColor = if (outlined) borderColor ?: colors.border else null,
        enabled = true,
        contentPadding = contentPadding,
        onClick = onClick
    ) {
        if (content != null) content() else ButtonLabel(label, ink, iconId, premium = premiumFeature != null)
    }
}

/** A surface-coloured button with a brand-coloured border and label. */
@Composable
fun greenBorderedButton(
    modifier: Modifier = Modifier,
    text: String,
    size: ButtonSize = ButtonSize.Normal,
    @DrawableRes iconRes: Int? = null,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    DuButtonFrame(modifier.sized(size), colors.surface, colors.primary, colors.primary, true, LabelPadding, onClick) {
        ButtonLabel(text, colors.primary, iconRes)
    }
}

/** A filled brand-coloured button for the action of a card or dialog. */
@Composable
fun actionButton(
    modifier: Modifier = Modifier,
    text: String,
    size: ButtonSize = ButtonSize.Normal,
    testTag: String? = null,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    DuButtonFrame(
        modifier.sized(size).tagged(testTag), colors.primary, colors.primary.copy(alpha = 0.6f).compositeOverBlack(),
        null, true, LabelPadding, onClick
    ) {
        ButtonLabel(text, colors.onPrimary)
    }
}

/** A plain text button with no frame, for the quiet way out of a screen. */
@Composable
fun MinimalTapButton(
    modifier: Modifier = Modifier,
    text: String,
    size: ButtonSize = ButtonSize.Normal,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    DuButtonFrame(modifier.sized(size), Color.Transparent, null, null, true, LabelPadding, onClick) {
        ButtonLabel(text, colors.primary)
    }
}

/** A bordered button in the caller's colours, as a Modifier on the row slot it fills. */
@Composable
fun Modifier.borderedButton(
    labelText: String,
    textColor: Color,
    backgroundColor: Color,
    borderColor: Color,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    DuButtonFrame(this.sized(ButtonSize.Fill), backgroundColor, borderColor, borderColor, enabled, LabelPadding, onClick) {
        ButtonLabel(labelText, textColor)
    }
}

/**
 * A filled button in the caller's colour with a darker lip. As a Modifier it fills the slot it is
 * called on, with the caller's label.
 */
@Composable
fun Modifier.duButton(
    buttonSize: ButtonSize = ButtonSize.Normal,
    color: Color,
    shadowColor: Color,
    enabled: Boolean = true,
    secondaryClick: Boolean = false,
    label: @Composable RowScope.() -> Unit,
    onClick: () -> Unit
) {
    DuButtonFrame(this.sized(buttonSize), color, shadowColor, null, enabled, LabelPadding, onClick, label)
}

/** The two fills of ContentButton: the full slot it is given. */
enum class ButtonFillStyle { Fill }

/** A button around the caller's content, filling its slot. */
@Composable
fun ContentButton(
    modifier: Modifier = Modifier,
    fillStyle: ButtonFillStyle = ButtonFillStyle.Fill,
    color: Color,
    borderColor: Color,
    enabled: Boolean = true,
    showBorder: Boolean = false,
    content: @Composable RowScope.() -> Unit,
    onClick: () -> Unit
) {
    DuButtonFrame(
        modifier.sized(ButtonSize.Fill), color, borderColor, if (showBorder) borderColor else null, enabled,
        LabelPadding, onClick, content
    )
}

/** A button with one text label in the caller's colours. */
@Composable
fun LabelButton(
    modifier: Modifier = Modifier,
    text: String,
    backgroundColor: Color,
    contentColor: Color,
    borderColor: Color,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    DuButtonFrame(
        modifier.sized(ButtonSize.Fill), backgroundColor, backgroundColor.copy(alpha = 0.6f).compositeOverBlack(),
        borderColor, enabled, LabelPadding, onClick
    ) {
        ButtonLabel(text, contentColor)
    }
}

/** A wide card-like button with a title over a subtitle, both start-aligned. */
@Composable
fun panelButton(title: String, subtitle: String, onClick: () -> Unit) {
    val colors = AppTheme.colors
    DuButtonFrame(
        Modifier.fillMaxWidth().height(72.dp), colors.cardBackground, colors.cardBorder, colors.cardBorder, true,
        LabelPadding, onClick
    ) {
        androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
            Text(title, color = colors.textPrimary, style = AppTheme.typography.headline, maxLines = 1)
            Text(subtitle, color = colors.textSecondary, style = AppTheme.typography.footnote, maxLines = 1)
        }
    }
}

// endregion

internal fun Color.compositeOverBlack(): Color = Color(red * alpha, green * alpha, blue * alpha, 1f)
