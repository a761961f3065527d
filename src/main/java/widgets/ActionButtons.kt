/*
 * Compose buttons for a detail screen's action bar, each a clickable column with a 24 dp icon over
 * a caption, using the same padding and spacing. actionButton tints its icon by an on/off flag.
 * DownloadButton takes its icon, caption and whether it accepts taps from a DownloadState plus a
 * separate isDownloading flag.
 */
package widgets

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import app.downloads.DownloadState
import app.ui.theme.staticTextStyle
import org.pridara.duchinese.R

/**
 * An icon over a caption. isEnabled marks the action as on (e.g. bookmarked): the icon then takes
 * the brand colour, otherwise the secondary text colour.
 */
@Composable
fun actionButton(title: String, @DrawableRes imageResource: Int, isEnabled: Boolean, onAction: () -> Unit) {
    val colors = AppTheme.colors
    Column(
        modifier = Modifier.clickable(onClick = onAction).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(imageResource),
            contentDescription = title,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(if (isEnabled) colors.primary else colors.secondaryText)
        )
        // The caption stays in the brand colour whatever isEnabled is; only the icon's tint shows
        // whether the action is on.
        Text(title, color = colors.primary, style = AppTheme.typography.caption.staticTextStyle())
    }
}

/** The download action: a spinner while downloading, else the downloaded or download icon. */
@Composable
fun DownloadButton(downloadState: DownloadState, isDownloading: Boolean, onAction: () -> Unit) {
    val colors = AppTheme.colors
    Column(
        modifier = Modifier.clickable(enabled = !isDownloading, onClick = onAction).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Either flag shows the spinner; for example, isDownloading false with state downloading
        // still spins. The spinner keeps the icon's 24 dp size, so the caption does not shift.
        if (isDownloading || downloadState == DownloadState.downloading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = colors.primary, strokeWidth = 2.dp)
        } else {
            val downloaded = downloadState == DownloadState.downloaded
            Image(
                painter = painterResource(if (downloaded) R.drawable.out_icon_downloaded else R.drawable.out_icon_download),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                colorFilter = ColorFilter.tint(if (downloaded) colors.primary else colors.secondaryText)
            )
        }
        // The caption reads only downloadState, so while downloading it says "Download" under the
        // spinner.
        Text(
            text = if (downloadState == DownloadState.downloaded) "Downloaded" else "Download",
            color = colors.primary,
            style = AppTheme.typography.caption.staticTextStyle()
        )
    }
}
