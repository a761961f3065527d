/*
 * Builds its content view in the constructor: a horizontal row of a progress bar and an optional
 * message, set as the dialog's view under the given title.
 */
package app.widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog that cannot be cancelled, showing a spinning progress bar beside the message (if any).
 */
public class LoadingDialog extends AlertDialog {
    public LoadingDialog(Context context, String title, String message) {
        super(context);
        // 24dp in pixels, truncated by the cast: density 1.5 gives 36, density 2.625 gives 63.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        if (message != null) {
            TextView text = new TextView(context);
            text.setText(message);
            text.setPadding(padding, 0, 0, 0);
            layout.addView(text);
        }
        setTitle(title);
        setView(layout);
        // Back and outside taps are ignored, so whoever shows it must call dismiss.
        setCancelable(false);
    }
}
