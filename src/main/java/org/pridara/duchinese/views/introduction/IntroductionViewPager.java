/*
 * Provides a pager that users cannot swipe, so pages change only when code selects them. Instead
 * of sliding sideways, its page transform cancels the horizontal movement and moves each page
 * vertically. Pages more than one position from the current one are hidden.
 */
package org.pridara.duchinese.views.introduction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class IntroductionViewPager extends ViewPager {
    public IntroductionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPageTransformer();
    }

    /**
     * Returning false here lets child views still receive touches, while onTouchEvent below
     * ignores every swipe on the pager itself.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    private void setupPageTransformer() {
        setPageTransformer(true, new FadePageTransformer());
    }

    private class FadePageTransformer implements PageTransformer {
        /**
         * @see ViewPager.PageTransformer#transformPage(View, float)
         */
        @Override
        public void transformPage(View view, float position) {
            // Adding width * -position cancels the pager's own sideways offset, and position *
            // height moves the page vertically instead. For example, with height 800, the next
            // page at position 0.5 sits 400 px lower, and at -1 a page sits a full height above.
            if (position >= -1 && position <= 1) {
                view.setAlpha(1);

                view.setTranslationX(view.getWidth() * -position);
                view.setTranslationY(position * view.getHeight());
            }
            else {
                view.setAlpha(0);
            }
        }
    }
}
