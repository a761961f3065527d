/*
 * A ViewPager whose pages can only be changed from code: both touch hooks return false, so swipes
 * are neither intercepted nor handled. A transformer set in each constructor replaces the default
 * sideways slide with a vertical one.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager with special transitions and disabled touch for introductions.
 */
public class IntroductionViewPager extends ViewPager {

    private void setupPageTransformer() {
        // True draws pages in reverse order while the transformer runs.
        this.setPageTransformer(true, new IntroductionPageTransformer());
    }

    private class IntroductionPageTransformer implements PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            // Position is 0 for the current page and -1 or 1 for its neighbours. Shifting by width
            // times -position cancels the pager's horizontal scroll, and height times position
            // moves the page vertically, so at 0.5 the page sits in place sideways and half its
            // height lower. Pages farther away are made fully transparent.
            if (position >= -1 && position <= 1) {
                page.setAlpha(1);
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(position * page.getHeight());
            } else {
                page.setAlpha(0);
            }
        }

    }

    public IntroductionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPageTransformer();
    }

    public IntroductionViewPager(Context context) {
        super(context);
        setupPageTransformer();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
