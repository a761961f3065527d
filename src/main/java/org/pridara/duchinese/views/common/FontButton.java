/*
 * A compound button that inflates view_font_button and shows a font image, plus a lock icon or a
 * downloading indicator depending on its DownloadState. The image and the starting state come from
 * styled attributes at construction. setState, select and deselect change the state later, and
 * every change goes through setupViewWithState. select and deselect only act from certain states.
 */
package org.pridara.duchinese.views.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import org.pridara.duchinese.R;
import org.pridara.duchinese.Styleables;

import dg.DownloadState;

public final class FontButton extends ConstraintLayout {
    private ImageView lockIcon;
    private ImageView fontImage;
    private View fontContainerView;
    private View downloadingView;

    /**
     * Stays at IDLE unless a valid state index is given as an attribute or setState is called.
     */
    private DownloadState state = DownloadState.IDLE;

    public FontButton(Context context, AttributeSet attributes, int style) {
        super(context, attributes, style);

        init(context, attributes);
    }

    public FontButton(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_font_button, this);
        lockIcon = findViewById(R.id.lock_icon);
        fontImage = findViewById(R.id.font_image);
        fontContainerView = findViewById(R.id.font_container);
        downloadingView = findViewById(R.id.downloading);

        // Index 0 holds the image resource and index 1 the state index.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.FontButton);
        try {
            int imageId = a.getResourceId(0, 0);
            if (imageId != 0) {
                setImageResourceId(imageId);
            }

            int stateInt = a.getInt(1, 0);
            DownloadState[] statesArray = DownloadState.values();
            // Only indexes from 1 to values().length - 1 are applied. A value of 0 or one out of
            // range keeps IDLE, and the views are not updated.
            if (stateInt > 0 && stateInt < statesArray.length) {
                state = statesArray[stateInt];
                setupViewWithState(state);
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * A zero id is ignored, as is a missing image view.
     */
    private void setImageResourceId(int imageId) {
        if (imageId != 0) {
            Drawable drawable = AppCompatResources.getDrawable(getContext(), imageId);
            ImageView imageView = fontImage;
            if (imageView != null) {
                imageView.setImageDrawable(drawable);
            }
        }
    }

    /**
     * LOCKED shows the lock icon. DOWNLOADING hides the font container and shows the downloading
     * view. SELECTED sets the view's selected state, which selector drawables can react to.
     */
    private void setupViewWithState(final DownloadState state) {
        ImageView imageView = lockIcon;
        if (imageView != null) {
            imageView.setVisibility(state == DownloadState.LOCKED ? View.VISIBLE : View.GONE);
        }
        View view = fontContainerView;
        if (view != null) {
            view.setVisibility(state == DownloadState.DOWNLOADING ? GONE : View.VISIBLE);
        }
        View view2 = downloadingView;
        if (view2 != null) {
            view2.setVisibility(state == DownloadState.DOWNLOADING ? View.VISIBLE : GONE);
        }
        setSelected(state == DownloadState.SELECTED);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Child view references are assigned in init and again here.
        lockIcon = findViewById(R.id.lock_icon);
        fontImage = findViewById(R.id.font_image);
        fontContainerView = findViewById(R.id.font_container);
        downloadingView = findViewById(R.id.downloading);
    }

    public final void setImageSrc(int imageId) {
        setImageResourceId(imageId);
        invalidate();
        requestLayout();
    }

    /**
     * Only IDLE or DOWNLOADING move to SELECTED; any other state, such as LOCKED, stays as it is.
     */
    public final void select() {
        if (state == DownloadState.IDLE || state == DownloadState.DOWNLOADING) {
            setState(DownloadState.SELECTED);
        }
    }

    /**
     * IDLE or SELECTED become IDLE; DOWNLOADING and LOCKED stay.
     */
    public final void deselect() {
        if (state == DownloadState.IDLE || state == DownloadState.SELECTED) {
            setState(DownloadState.IDLE);
        }
    }

    public final DownloadState getState() {
        return state;
    }

    /**
     * Accepts any state with no transition checks, unlike select and deselect.
     */
    public final void setState(DownloadState state) {
        this.state = state;
        setupViewWithState(state);
        invalidate();
        requestLayout();
    }

}
