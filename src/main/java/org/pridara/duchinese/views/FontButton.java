/*
 * Shows one font choice as an image plus a lock icon and a downloading indicator, with visibility
 * chosen by its FontState. The starting state can come from an XML attribute. setState applies any
 * state, while select and deselect change it only from certain states.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import c8.FontState;

import org.pridara.duchinese.R;

import t7.Styleable;

public final class FontButton extends ConstraintLayout {
  /**
   * Stays IDLE unless the XML attribute gives an index within range.
   */
  private FontState state = FontState.IDLE;
  private ImageView fontImage;
  private ImageView lockIcon;
  private View fontContainer;
  private View downloadingView;

  public FontButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
      this.initFromAttributes(context, attrs);
  }
    /**
     * Inflates the layout and binds the children first, so the image and state from attribute
     * indices 0 and 1 have views to act on.
     */
    private void initFromAttributes(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_font_button, this);
        lockIcon = findViewById(R.id.lock_icon);
        fontImage = findViewById(R.id.font_image);
        fontContainer = findViewById(R.id.font_container);
        downloadingView = findViewById(R.id.downloading);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.FontButton);

        try {
            int srcId = typedArray.getResourceId(0, 0);
            if (srcId != 0) {
                setImageResourceId(srcId);
            }
            int intState = typedArray.getInt(1, 0);
            FontState[] states = FontState.values();
            // Only indices from 1 up to one less than the number of constants are applied; zero,
            // negatives and larger values leave the default state and skip setupViewWithState.
            if (!(intState <= 0) && !(intState >= states.length)) {
                FontState state = states[intState];
                this.state = state;
                setupViewWithState(state);
            }
        }
        finally {
            typedArray.recycle();
        }

    }

    private void setImageResourceId(int mImageResourceId) {
        // A zero resource id is ignored, and the drawable is applied only if the image view
        // exists.
        if (mImageResourceId != 0) {
            Drawable drawable = g.a_2.b(getContext(), mImageResourceId);
            if (fontImage != null) {
                fontImage.setImageDrawable(drawable);
            }
        }
    }

    /**
     * Each child is null-checked because the inflated layout may not contain it.
     */
    private void setupViewWithState(FontState state) {
        if (lockIcon != null) {
            lockIcon.setVisibility(state == FontState.LOCKED ? VISIBLE : GONE);
        }
        if (fontContainer != null) {
            fontContainer.setVisibility(state == FontState.DOWNLOADING ? GONE : VISIBLE);
        }
        if (downloadingView != null) {
            downloadingView.setVisibility(state == FontState.DOWNLOADING ? VISIBLE : GONE);
        }
        // The view's selected flag is true only in the SELECTED state.
        setSelected(state == FontState.SELECTED);

    }

    public final void select() {
        // Selection is allowed only from IDLE or DOWNLOADING; any other state, including LOCKED,
        // is left unchanged.
        if (this.state == FontState.IDLE || this.state == FontState.DOWNLOADING) {
            this.setState(FontState.SELECTED);
        }

    }

    public final void deselect() {
        // Only IDLE or SELECTED return to IDLE, so LOCKED and DOWNLOADING are untouched.
        if (this.state == FontState.IDLE || this.state == FontState.SELECTED) {
            this.setState(FontState.IDLE);
        }

    }

    public final FontState getState() {
        return this.state;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds the child views again once inflation from XML has finished.
        lockIcon = findViewById(R.id.lock_icon);
        fontImage = findViewById(R.id.font_image);
        fontContainer = findViewById(R.id.font_container);
        downloadingView = findViewById(R.id.downloading);

    }

    public final void setImageSrc(int imageResourceId) {
        setImageResourceId(imageResourceId);
        this.invalidate();
        this.requestLayout();
    }

    public final void setState(FontState state) {
        // Unlike select and deselect, this applies any state without checking the current one.
        this.state = state;
        this.setupViewWithState(state);
        this.invalidate();
        this.requestLayout();
    }

}
