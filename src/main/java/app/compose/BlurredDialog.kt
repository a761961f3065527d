/*
 * Shows a Compose dialog that blurs the screen behind it on Android 12 and later. On older
 * versions, or when no dialog window is found, it shows as a plain dialog.
 */
package app.compose

import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

@Composable
fun BlurredDialog(onDismissRequest: () -> Unit, properties: DialogProperties = DialogProperties(), content: @Composable () -> Unit) {
    Dialog(onDismissRequest, properties) {
        // The as? cast yields null when the view's parent is not a DialogWindowProvider, which
        // skips the blur.
        val parent = LocalView.current.parent as? DialogWindowProvider
        // Window blur behind is only available from Android 12 (API 31)
        SideEffect {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && parent != null) {
                parent.window?.run {
                    addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
                    // Assigning attributes back makes the window apply the changed radius, which
                    // is in pixels.
                    attributes = attributes.apply {
                        blurBehindRadius = 20
                    }
                }

            }
        }

        content()
    }
}
