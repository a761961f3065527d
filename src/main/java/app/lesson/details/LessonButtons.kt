/*
 * Draws the action row, reading buttons and parent-collection card of a lesson details screen with
 * Jetpack Compose. actionButtons lays out three items side by side and hands each caller flag to
 * actionButton or downloadButton, which pick their icon and label from that flag or from the
 * DownloadState. Both item composables share the same press handling: a press dims the item to 40%
 * opacity through an animated alpha, and the tap callback runs only if the press ends in a
 * release. navigationButtons reports the chosen ContentType through one callback, and
 * parentCollectionView shows a tappable collection card.
 */
package app.lesson.details

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.compose.primaryButton
import app.compose.regularButton
import app.compose.PremiumFeature
import app.compose.SizeMode
import app.content2.MediaCache
import app.downloads.DownloadState
import app.dictionary.views.AppTheme
import app.ui.image.DuImage
import app.ui.modifiers.BorderSide
import app.ui.modifiers.sideBorder
import app.ui.theme.staticTextStyle
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import kotlin.coroutines.cancellation.CancellationException
import org.pridara.duchinese.R
import org.pridara.duchinese.models.json.CRCollection

@Composable
fun actionButtons(
  bookmarked: Boolean,
  read: Boolean,
  downloadState: DownloadState,
  modifier: Modifier = Modifier,
  hasPremium: Boolean = false,
  onBookmarkClick: () -> Unit,
  onDownloadClick: () -> Unit,
  onMarkReadClick: () -> Unit,
) {
  // The outer row fills the width and centers its child, so the spaced inner row stays in the
  // middle whatever the screen width.
  Row(
    modifier = modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Center
  ) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      // Each child takes its premium flag from a different parameter: bookmark uses bookmarked,
      // download uses hasPremium, and mark-read uses read.
      actionButton(
        title = "Bookmark",
        icon = R.drawable.out_icon_bookmark,
        premium = bookmarked,
        onTap = onBookmarkClick
      )

      downloadButton(
        downloadState = downloadState,
        premium = hasPremium,
        onTap = onDownloadClick
      )

      actionButton(
        title = "Mark as read",
        icon = R.drawable.out_icon_mark_read_icon,
        premium = read,
        onTap = onMarkReadClick
      )
    }
  }
}

/**
 * Only the bookmark and mark-read drawables are recognized here. For those two, premium swaps both
 * the icon and the label, while any other icon is drawn as given with the caller's title.
 */
@Composable
fun actionButton(
  title: String,
  @DrawableRes icon: Int,
  enabled: Boolean = true,
  premium: Boolean = false,
  onTap: () -> Unit,
) {
  var iconId = icon
  // The incoming resource id acts as a key. Passing one of the final drawables, such as
  // out_icon_bookmark_icon, matches neither branch and is drawn unchanged.
  if (iconId == R.drawable.out_icon_bookmark){
    iconId = if (premium) R.drawable.out_icon_bookmark_icon_locked else R.drawable.out_icon_bookmark_icon
  } else if (iconId == R.drawable.out_icon_mark_read_icon) {
    iconId =
      if (premium) R.drawable.out_icon_mark_read_locked else R.drawable.out_icon_mark_read
  }

  var actualTitle = title
  // This compares icon rather than iconId, because iconId has already been replaced above and
  // would no longer match either key.
  if (icon == R.drawable.out_icon_bookmark) {
    actualTitle = stringResource(if (premium) R.string.lesson_page_library else R.string.lesson_page_save)
  } else if (icon == R.drawable.out_icon_mark_read_icon) {
    actualTitle = stringResource(if (premium) R.string.generic_completed else R.string.lesson_page_mark_read)
  }

  // This is remembered per item and is true only while a finger is down on it.
  var actionBusy by remember { mutableStateOf(false) }
  val actionAlpha = if (actionBusy) { 0.40f } else { 1.0f }
  // The alpha eases between 1.0 and 0.40 instead of jumping when the press starts or ends.
  val animatedAlpha by animateFloatAsState(targetValue = actionAlpha, label = "")

  Box(
    modifier = Modifier
      .pointerInput(Unit) {
        // A disabled item returns before setting actionBusy, so it neither dims nor calls onTap.
        // tryAwaitRelease returns false when the gesture is cancelled, and a cancelled coroutine
        // is also caught as false. Either way actionBusy is reset before the check.
        detectTapGestures(
          onPress = {
            if (!enabled) { return@detectTapGestures }

            actionBusy = true
            val tapped = try { tryAwaitRelease() } catch (e: CancellationException) { false }
            actionBusy = false
            if (tapped) { onTap() }
          }
        )
      }
      .padding(horizontal = 16.dp, vertical = 8.dp)
      .alpha(animatedAlpha)
  ) {
    Column(
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // Icons are drawn at a fixed 30x24 dp, the same size loadingSpinner uses, so swapping
      // between them does not shift the layout.
      Image(
        painter = painterResource(iconId),
        contentDescription = actualTitle,
        modifier = Modifier.size(width = 30.dp, height = 24.dp)
      )

      Text(
        text = actualTitle,
        color = AppTheme.colors.primary,
        textAlign = TextAlign.Center,
        style = AppTheme.typography.caption.staticTextStyle()
      )

      // Invisible line that keeps the button as wide as its alternative label
      var reservedTitle = actualTitle
      // For any other icon, reservedTitle equals actualTitle, so the hidden line adds width equal
      // to the visible label and only 1 dp of height.
      if (icon == R.drawable.out_icon_bookmark) {
        reservedTitle = stringResource(R.string.lesson_page_library)
      } else if (icon == R.drawable.out_icon_mark_read_icon) {
        reservedTitle = stringResource(R.string.generic_completed)
      }
      // Zero alpha and a 1 dp height keep the text's measured width while adding only 1 dp, plus
      // the 8 dp column spacing, to the height.
      Text(
        text = reservedTitle,
        modifier = Modifier.height(1.dp),
        color = AppTheme.colors.primary.copy(alpha = 0f),
        textAlign = TextAlign.Center,
        style = AppTheme.typography.caption.staticTextStyle()
      )
    }
  }
}

/**
 * When enabled is false, the buttons carry premium badges. Read gets LESSON only if showBookmark
 * is also true, while Listen gets LISTEN whenever enabled is false. Both click lambdas forward to
 * onAction unconditionally.
 */
@Composable
fun navigationButtons(
  modifier: Modifier,
  enabled: Boolean,
  showBookmark: Boolean,
  onAction: (ContentType) -> Unit,
) {
  // The top border comes first in the chain, then a 30%-opaque background, then inner padding
  // inside that background.
  Column(
    modifier = modifier
      .sideBorder(BorderSide.TOP)
      .background(AppTheme.colors.background.copy(alpha = 0.3f))
      .padding(horizontal = AppTheme.dimens.spacing, vertical = 16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp)
  ) {
    // Together with the 8 dp arrangement spacing, this puts 24 dp above the first button on top of
    // the 16 dp vertical padding.
    Spacer(modifier = Modifier.height(16.dp))

    primaryButton(
      text = stringResource(R.string.content_button_read),
      icon = R.drawable.out_icon_read,
      sizeMode = SizeMode.BIG,
      premiumFeature = if (showBookmark && !enabled) PremiumFeature.LESSON else null
    ) {
      onAction(ContentType.Document)
    }

    regularButton(
      text = stringResource(R.string.content_button_listen),
      icon = R.drawable.out_icon_listen,
      sizeMode = SizeMode.BIG,
      premiumFeature = if (!enabled) PremiumFeature.LISTEN else null
    ) {
      onAction(ContentType.Audiobook)
    }
  }
}

/**
 * The exhaustive when expressions below tie every DownloadState to a label and an icon, so adding
 * a state will not compile until both are extended.
 */
@Composable
fun downloadButton(
  enabled: Boolean = true,
  downloadState: DownloadState,
  premium: Boolean = false,
  onTap: () -> Unit,
) {
  val title = when (downloadState) {
    DownloadState.notDownloaded -> stringResource(R.string.lesson_page_download)
    DownloadState.downloading -> stringResource(R.string.generic_downloading)
    DownloadState.downloaded -> stringResource(R.string.generic_downloaded)
  }

  val icon = when (downloadState) {
    // Downloading shares the download icon, though during that state the spinner replaces the
    // image. The value is then unused.
    DownloadState.notDownloaded,
    DownloadState.downloading -> R.drawable.out_icon_download
    DownloadState.downloaded -> R.drawable.out_icon_downloaded
  }

  var actionBusy by remember { mutableStateOf(false) }
  val actionAlpha = if (actionBusy) { 0.40f } else { 1.0f }
  val animatedAlpha by animateFloatAsState(targetValue = actionAlpha, label = "")

  Box(
    modifier = Modifier
      .pointerInput(Unit) {
        // This uses the same press handling as actionButton. actionButtons never passes enabled,
        // so from there the default of true always applies.
        detectTapGestures(
          onPress = {
            if (!enabled) { return@detectTapGestures }

            actionBusy = true
            val tapped = try { tryAwaitRelease() } catch (e: CancellationException) { false }
            actionBusy = false
            if (tapped) { onTap() }
          }
        )
      }
      .padding(horizontal = 16.dp, vertical = 8.dp)
      .alpha(animatedAlpha)
  ) {
    Column(
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Box {
        if(downloadState == DownloadState.downloading) {
          loadingSpinner()
        } else{
          Image(
            painter = painterResource(icon),
            contentDescription = title,
            modifier = Modifier.size(width = 30.dp, height = 24.dp)
          )
        }

        // The badge appears when premium is false. actionButtons passes hasPremium, which defaults
        // to false. The offset of 10 dp right and 10 dp up pushes the badge past the icon's
        // top-end corner.
        if(!premium) {
          Image(
            painter = painterResource(R.drawable.out_premium_icon),
            contentDescription = "premium",
            modifier = Modifier
              .align(Alignment.TopEnd)
              .offset(x = 10.dp, y = (-10).dp)
          )
        }
      }

      // The visible label changes with the state, for example from the download label to the
      // downloading label while a download runs.
      Text(
        text = title,
        color = AppTheme.colors.primary,
        textAlign = TextAlign.Center,
        style = AppTheme.typography.caption.staticTextStyle()
      )
      // Invisible line that keeps the button as wide as the "downloading" label
      Text(
        text = stringResource(R.string.generic_downloading),
        modifier = Modifier.height(1.dp),
        color = AppTheme.colors.primary.copy(alpha = 0f),
        textAlign = TextAlign.Center,
        style = AppTheme.typography.caption.staticTextStyle()
      )
    }
  }
}

/**
 * The composition is loaded from the bundled asset by file name. The animation loops for as long
 * as this composable stays in composition.
 */
@Composable
fun loadingSpinner(modifier: Modifier = Modifier) {
  val composition by rememberLottieComposition(LottieCompositionSpec.Asset("downloading_animation.json"))

  LottieAnimation(
    composition = composition,
    modifier = modifier
      .size(width = 30.dp, height = 24.dp),
    iterations = LottieConstants.IterateForever
  )
}

/**
 * A header row with a small icon and the given title sits above a tappable card. With the default
 * empty title, the header shows only the icon.
 */
@Composable
fun parentCollectionView(collection: CRCollection, modifier: Modifier = Modifier, title: String = "", onTap: () -> Unit) {
  return Column(modifier = modifier
    .padding(horizontal = 16.dp)
  ) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Image(
        painter = painterResource(R.drawable.out_icon_collection),
        contentDescription = "",
        modifier = Modifier.size(16.dp)
      )

      Text(text = title, color = AppTheme.colors.primary, fontWeight = FontWeight.Medium, style = AppTheme.typography.label)
    }

    // The first padding sits outside the rounded surface background and spaces the card
    // vertically. The second padding sits inside that background and pads the content.
    Row(
      modifier = Modifier
        .padding(vertical = AppTheme.dimens.spacing)
        .background(AppTheme.colors.surface, RoundedCornerShape(AppTheme.dimens.cornerRadius))
        .padding(horizontal = AppTheme.dimens.spacing, vertical = AppTheme.spacing.small)
        .clickable{ onTap() },
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically
    ){
      // The medium image URL is preferred, with the large one used when the medium one is null.
      // The cache path is derived from the collection itself.
      DuImage(
        modifier = Modifier
          .size(40.dp)
          .clip(RoundedCornerShape(AppTheme.dimens.imageCornerRadius)),
        path = MediaCache.collectionKey(collection),
        url = collection.mediumImageUrl ?: collection.largeImageUrl
      )

      // weight(1f) gives the title all the width left over, which pins the chevron to the card's
      // right end.
      Text(modifier = Modifier.weight(1f), text = collection.title, style = AppTheme.typography.title, color = AppTheme.colors.primary)
      Image(
        painter = painterResource(R.drawable.out_icon_right_chevron),
        contentDescription = "Open collection",
        modifier = Modifier.size(24.dp),
        colorFilter = ColorFilter.tint(AppTheme.colors.primary)
      )
    }
  }
}
