/*
 * A button whose top compound drawable reflects download state: an animation while downloading and
 * selected, a static download icon when not downloading, and a locked icon on request. The
 * downloading flag is shared between setIsDownloading and setSelected, so a button marked as
 * downloading starts animating once it becomes selected.
 */
package org.pridara.duchinese.ui.views.download;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import org.pridara.duchinese.R;

public class DownloadButton extends AppCompatButton {
    private boolean downloading;
    private AnimationDrawable animation;

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Loads a fresh AnimationDrawable on each call and gives it its intrinsic bounds, which
     * setCompoundDrawables requires, then places it in the top slot.
     */
    private void startDownloadAnimation() {
        this.animation = ((AnimationDrawable) getResources().getDrawable(R.drawable.anim_download));
        animation.setBounds(
                0,
                0,
                animation.getIntrinsicWidth(),
                animation.getIntrinsicHeight());
        setCompoundDrawables(
                null,
                animation,
                null,
                null);
        animation.start();
    }

    /**
     * Stops the frames but leaves the drawable attached.
     */
    private void stopDownloadAnimation() {
        if (animation != null)
            animation.stop();
    }

    /**
     * Shows the locked icon without changing the downloading flag.
     */
    public void showLockedState() {
        Context context = getContext();
        Drawable drawable = context.getResources().getDrawable(R.drawable.download_locked_button);
        drawable.setBounds(
                0,
                0,
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        setCompoundDrawables(
                null,
                drawable,
                null,
                null);
    }

    /**
     * Downloading but unselected changes no drawable, so the current icon stays until
     * setSelected(true). Not downloading stops any running animation and restores the static icon.
     */
    public void setIsDownloading(boolean downloading) {
        this.downloading = downloading;
        if (downloading && isSelected())
            startDownloadAnimation();
        else if ((animation != null) && (animation.isRunning()))
            stopDownloadAnimation();

        if (!this.downloading) {
            Context context = getContext();
            Drawable drawable = context.getResources().getDrawable(R.drawable.download_button);
            drawable.setBounds(
                    0,
                    0,
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            setCompoundDrawables(
                    null,
                    drawable,
                    null,
                    null);
        }
    }

    /**
     * Selecting starts the animation if downloading; deselecting does not stop it.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if ((selected) && (this.downloading))
            startDownloadAnimation();
    }
}
