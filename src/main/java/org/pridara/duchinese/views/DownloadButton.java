/*
 * Sets the button's top compound drawable to match its download state. The static download icon
 * shows when not downloading, a locked icon when showLockedState is called, and animation frames
 * when the button is both downloading and selected. The downloading flag and the view's selected
 * state decide together when the animation starts.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import org.pridara.duchinese.R;

public class DownloadButton extends AppCompatButton {
    private boolean downloading;
    private AnimationDrawable downloadAnimation;

    private void startDownloadAnimation() {
        // Loads a fresh AnimationDrawable on each start. Its bounds are set to its intrinsic size
        // because setCompoundDrawables draws with the bounds a drawable already has.
        downloadAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_download);
        downloadAnimation.setBounds(0, 0, downloadAnimation.getIntrinsicWidth(), downloadAnimation.getIntrinsicHeight());
        setCompoundDrawables(null, downloadAnimation, null, null);

        downloadAnimation.start();
    }

    private void stopDownloadAnimation() {
        if (downloadAnimation != null) {
            downloadAnimation.stop();
        }
    }

    public void showLockedState() {
        Resources resources = getContext().getResources();
        Drawable button = resources.getDrawable(R.drawable.download_locked_button);
        button.setBounds(0, 0, button.getIntrinsicWidth(), button.getIntrinsicHeight());
        setCompoundDrawables(null, button, null, null);
    }

    /**
     * The animation starts only if the button is already selected; otherwise setSelected(true)
     * starts it later. Setting false stops a running animation and restores the static download
     * icon.
     */
    public void setIsDownloading(boolean downloading) {
        this.downloading = downloading;
        if (this.downloading && isSelected()) {
            startDownloadAnimation();
        }
        else if (downloadAnimation != null && downloadAnimation.isRunning()) {
            stopDownloadAnimation();
        }
        if (!this.downloading) {
            Resources resources = getContext().getResources();
            Drawable download = resources.getDrawable(R.drawable.download_button);
            download.setBounds(0, 0, download.getIntrinsicWidth(), download.getIntrinsicHeight());
            setCompoundDrawables(null, download, null, null);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Selecting while downloading starts a new animation, even if one was started before.
        if (selected && downloading) {
            startDownloadAnimation();
        }
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
