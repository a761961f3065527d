/*
 * Draws a context-menu item as a bubble from two stacked child views whose ClipDrawable
 * backgrounds share one BubbleDrawable. setTransparentPercent splits the visible area between the
 * transparent and normal copies. setFocused animates the item's scale between 1 and 1.3, and
 * setMenuSelected switches the bubble's selected state and re-applies it to both clips.
 */
package org.pridara.duchinese.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ClipDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.pridara.duchinese.R;

import t7.Styleable;

public class ContextMenuItemView extends FrameLayout {
    private final BubbleDrawable selectionDrawable;

    private final View transparentBubble;
    private final View normalBubble;

    private final ClipDrawable transparentClip;
    private final ClipDrawable normalClip;

    /**
     * animating is true from the start to the end of a scale animation. scale holds the last
     * animated value and is compared with the requested target.
     */
    private boolean animating = false;
    private Float scale = 1f;

    public ContextMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_context_menu_item, this);

        // Styled attribute index 1 supplies the label and index 0 supplies the tail width,
        // defaulting to 0. Recycling in finally releases the array even if building the drawable
        // throws.
        TypedArray a = context
                .getTheme()
                .obtainStyledAttributes(attrs, Styleable.ContextMenuItemView, 0, 0);
        try {
            String label = a.getString(1);
            float tailWidth = a.getDimension(0, 0);

            selectionDrawable = new BubbleDrawable(getContext(), label, tailWidth);
        } finally {
            a.recycle();
        }

        transparentBubble = findViewById(R.id.view_bubble_transparent);
        normalBubble = findViewById(R.id.view_bubble_normal);

        // These casts require the layout to give both bubbles ClipDrawable backgrounds; any other
        // type throws ClassCastException.
        transparentClip = (ClipDrawable) transparentBubble.getBackground();
        normalClip = (ClipDrawable) normalBubble.getBackground();

        updateBubbleDrawables();
        // Starts with only the normal bubble shown at full level.
        setTransparentPercent(0);
    }

    private void updateBubbleDrawables() {
        // ClipDrawable.setDrawable exists only from API 23, so older devices keep whatever
        // drawable the layout gave the clips.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            transparentClip.setDrawable(selectionDrawable);
            normalClip.setDrawable(selectionDrawable);
        }
    }

    public void setFocused(boolean focused) {
        // Focusing animates from 1 to 1.3 over 150 ms, and unfocusing animates back.
        float scaleFrom = focused ? 1f : 1.3f;
        float scaleTo = focused ? 1.3f : 1f;

        // While an animation runs, requests are dropped rather than queued; a request already at
        // the current scale does nothing.
        if (!animating && scaleTo != scale) {
            ValueAnimator scaleAnimation = ValueAnimator.ofFloat(scaleFrom, scaleTo);
            scaleAnimation.setDuration(150);

            scaleAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    scale = (Float) animation.getAnimatedValue();
                    setScaleX(scale);
                    setScaleY(scale);
                }
            });
            scaleAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animating = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    animating = true;
                }
            });

            scaleAnimation.start();
        }
    }

    public void setMenuSelected(boolean menuSelected) {
        // Returns early when the state is unchanged, which skips re-applying the drawable.
        if (selectionDrawable.isSelected() == menuSelected) {
            return;
        }

        selectionDrawable.setSelected(menuSelected);
        updateBubbleDrawables();
    }

    public void setTransparentPercent(float percent) {
        // Maps a 0 to 1 fraction onto ClipDrawable levels 0 to 10000, clamped at both ends. For
        // example, 0.25 gives level 2500, so the transparent clip shows 2500 and the normal clip
        // 7500. Values of 1 or more show only the transparent bubble, and 0 or less show only the
        // normal one.
        percent = Math.min(percent * 10000, 10000);
        percent = Math.max(percent, 0);
        int level = (int) percent;

        switch (level) {
            case 0:
                transparentBubble.setVisibility(GONE);
                normalBubble.setVisibility(VISIBLE);

                normalClip.setLevel(10000);
                break;
            case 10000:
                transparentBubble.setVisibility(VISIBLE);
                normalBubble.setVisibility(GONE);

                transparentClip.setLevel(10000);
                break;
            default:
                transparentBubble.setVisibility(VISIBLE);
                normalBubble.setVisibility(VISIBLE);

                transparentClip.setLevel(level);
                normalClip.setLevel(10000 - level);
        }
    }
}
