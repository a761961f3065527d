/*
 * Shows an image that prefers a bitmap decoded from a local path through MediaCache and otherwise
 * falls back to loading the url with Coil. A LaunchedEffect fills a remembered state off the main
 * thread. Each recomposition reads that state and draws the bitmap, a preview placeholder or
 * AsyncImage. In inspection mode nothing is loaded and the placeholder is shown.
 */
package app.ui.image

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.sp
import app.content2.MediaCache
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DuImage(
    modifier: Modifier = Modifier,
    path: String? = null,
    url: String? = null
) {
    val context = LocalContext.current
    val isPreview = LocalInspectionMode.current
    // Starts as null, so the url branch is drawn until a bitmap load writes its result; remember
    // keeps that result across recompositions.
    val bitmapState = remember { mutableStateOf<Bitmap?>(null) }

    // Keyed on path and isPreview only: changing url alone does not rerun the load, while a new
    // path cancels a pending load and starts another.
    LaunchedEffect(path, isPreview) {
        if (isPreview) {
            // Preview: don't touch MediaCache
            return@LaunchedEffect
        }

        val loaded = if (path != null) {
            // Disk decoding runs on the IO dispatcher, and the state write below happens back in
            // the effect's own context.
            withContext(Dispatchers.IO) {
                MediaCache.getInstance(context).loadBitmap(path)
            }
        } else null

        // A null path, or a null result from loadBitmap, writes null and leaves the url fallback
        // on screen.
        bitmapState.value = loaded
    }

    val bitmap = bitmapState.value
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    } else {
        // Reached without a bitmap; in preview this is every case, because the effect returns
        // before loading.
        if (isPreview) {
            Box(
                modifier = modifier
                    .background(Color.LightGray),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Image",
                    color = Color.DarkGray,
                    fontSize = 12.sp
                )
            }
        } else {
            // Live app: use local file path first, then URL via Coil
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = modifier,
                contentScale = ContentScale.Crop
            )
        }
    }
}
