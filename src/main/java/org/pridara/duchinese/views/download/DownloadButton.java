/*
 * Button that shows its download state as a top compound drawable. The downloading flag and the
 * selected state must both be true for the animated drawable to run. setIsDownloading and
 * setSelected each check the other's state, so the animation starts from whichever call comes
 * second. Clearing the flag stops a running animation and restores the static download icon.
 */
package org.pridara.duchinese.views.download;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import org.pridara.duchinese.R;

public class DownloadButton extends AppCompatButton {
    /**
     * Remembered so that later calls can start or stop the animation; it is replaced by a freshly
     * loaded drawable each time the animation starts.
     */
    private boolean downloading;
    private AnimationDrawable downloadAnimation;

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void startDownloadAnimation() {
        this.downloadAnimation = (AnimationDrawable) this.getResources().getDrawable(R.drawable.anim_download);
        // setCompoundDrawables draws using the drawable's own bounds, so bounds are set to the
        // intrinsic size first.
        this.downloadAnimation.setBounds(0, 0, this.downloadAnimation.getIntrinsicWidth(), this.downloadAnimation.getIntrinsicHeight());
        this.setCompoundDrawables(null, this.downloadAnimation, null, null);
        this.downloadAnimation.start();
    }

    private void stopDownloadAnimation() {
        if (this.downloadAnimation != null) {
            this.downloadAnimation.stop();
        }
    }

    public void showLockedState() {
        // Replaces only the top drawable; the downloading flag is left as it was.
        Drawable download = this.getContext().getResources().getDrawable(R.drawable.download_locked_button);
        download.setBounds(0, 0, download.getIntrinsicWidth(), download.getIntrinsicHeight());
        this.setCompoundDrawables(null, download, null, null);
    }

    public void setIsDownloading(boolean downloading) {
        this.downloading = downloading;
        // Example: setIsDownloading(true) on an unselected button changes nothing visible, and a
        // later setSelected(true) starts the animation.
        if (this.downloading && this.isSelected()) {
            this.startDownloadAnimation();
        } else if (this.downloadAnimation != null && this.downloadAnimation.isRunning()) {
            this.stopDownloadAnimation();
        }
        // Stopping is not enough by itself, because the animated drawable would stay on screen;
        // this swaps the static icon back in.
        if (!this.downloading) {
            Drawable download = this.getContext().getResources().getDrawable(R.drawable.download_button);
            download.setBounds(0, 0, download.getIntrinsicWidth(), download.getIntrinsicHeight());
            this.setCompoundDrawables(null, download, null, null);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // Deselecting does not stop the animation here; only setIsDownloading(false) does.
        if (selected && this.downloading) {
            this.startDownloadAnimation();
        }
    }

    public DownloadButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
