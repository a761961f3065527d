/*
 * Shows a horizontally paged carousel of promotions that advances every four seconds and wraps
 * around without end. The pager's adapter reads the shared promotions list through getPageCount,
 * which adds a dummy page at each end when there are two or more items. The page-change listener
 * jumps without animation from a dummy to the real page showing the same promotion. Auto-advance
 * runs on a handler that reschedules itself, and starts or stops with window attachment, new items
 * and the pager's scroll state. Selected real pages are logged, and page taps go to a
 * PromotionClickListener.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.network.NetworkManager;
import org.pridara.duchinese.util.ActivityUtils;
import org.pridara.duchinese.models.json.Promotion;

public class PromotionView extends FrameLayout {
    /**
     * Shared with the adapter and the page listener; null or empty means no pages. For pages
     * 1..size, position p shows promotions.get(p - 1).
     */
    List<Promotion> promotions;
    private ViewPager pager;
    private PromotionClickListener listener;
    /**
     * True while a chain of delayed advances is scheduled; it keeps startAutoScroll from starting
     * a second chain.
     */
    private boolean autoScrolling = false;
    /**
     * Bound to the looper of the thread that constructs the view; all advances are posted here, so
     * removeCallbacksAndMessages(null) cancels every pending one.
     */
    private final Handler handler = new Handler();

    public PromotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The pager child exists only after inflation, so this setup cannot run in the
        // constructor.
        pager = (ViewPager) findViewById(R.id.pager);
        // Installs a scroller whose animations always take 400 ms.
        replaceScroller(pager);
        pager.setAdapter(new PromotionPagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                int pageCount = getPageCount();

                if (pageCount < 3) {
                    // Without at least three pages there are no dummy pages to wrap around
                    return;
                }

                // With three promotions there are five pages: position 0 shows promotion 2 and
                // position 4 shows promotion 0. Resting exactly on 0 jumps to 3, which also shows
                // promotion 2. Reaching 4 jumps to 1, which also shows promotion 0. Neither jump
                // is animated, so the swap can't be seen.
                if (i == 0 && i1 == 0) {
                    pager.setCurrentItem(pageCount - 2, false);
                } else if (i == getPageCount() - 1) {
                    pager.setCurrentItem(1, false);
                }
            }

            @Override
            public void onPageSelected(int i) {
                Context context = getContext();

                if (context == null) {
                    // No context
                    return;
                }

                if (i <= 0) {
                    // Item is in the infinite-scroll section of the pager, so don't log
                    return;
                }

                if (i > promotions.size()) {
                    // Item is in the infinite-scroll section of the pager, so don't log
                    return;
                }

                // Real pages run from 1 to size, so position i logs the promotion at index i - 1.
                ActivityUtils.logPromotionView(context, promotions.get(i - 1).getId());
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Drags and settling animations, including those started by auto-advance, cancel
                // pending advances. The next advance is scheduled once the pager is idle again.
                if (i == ViewPager.SCROLL_STATE_IDLE) {
                    startAutoScroll();
                } else {
                    stopAutoScroll();
                }
            }
        });
    }

    private int getPageCount() {
        if (promotions == null) {
            return 0;
        }

        // A dummy page is inserted before and after the contents so that the first and last pages get the same treatment
        if (promotions.size() == 0) {
            return 0;
        } else if (promotions.size() == 1) {
            // A single promotion gets one page and no dummies, so it never wraps and
            // startAutoScroll never schedules an advance.
            return 1;
        } else {
            return promotions.size() + 2;
        }
    }

    public void setItems(List<Promotion> items) {
        promotions = items;

        // Setting the same adapter again makes the pager drop its current pages and rebuild them
        // from the new list.
        pager.setAdapter(pager.getAdapter());

        // Scroll to "first" item
        pager.setCurrentItem(1, false);

        // Has no effect with fewer than two items, or when a chain of advances is already pending.
        startAutoScroll();
    }

    public void setPromotionClickListener(PromotionClickListener listener) {
        this.listener = listener;
    }

    private void advanceAfterDelay() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A smooth move to the next position. When it lands on the trailing dummy,
                // onPageScrolled jumps back to page 1.
                pager.setCurrentItem(pager.getCurrentItem() + 1);

                if (autoScrolling) {
                    // Keep advancing while auto-scrolling is on
                    advanceAfterDelay();
                }
            }
        }, 4000);
    }

    private void startAutoScroll() {
        if (autoScrolling) {
            return;
        }

        // With one promotion or none there is nothing to rotate.
        if (promotions == null || promotions.size() <= 1) {
            return;
        }

        advanceAfterDelay();
        autoScrolling = true;
    }

    private void stopAutoScroll() {
        if (!autoScrolling) {
            return;
        }

        // Only advances are posted to this handler, so this removes exactly the pending advances.
        handler.removeCallbacksAndMessages(null);
        autoScrolling = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels pending advances so they don't keep firing every 4000 ms after the view has left
        // the window.
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    private void replaceScroller(ViewPager pager) {
        try {
            Field mScroller;
            // Replaces the pager's internal scroller field, looked up by the name given here, with
            // a FixedDurationScroller. If the field is missing or inaccessible, the stack trace is
            // printed and the pager keeps its default scroller.
            mScroller = ViewPager.class.getDeclaredField("k");
            mScroller.setAccessible(true);
            Interpolator sInterpolator = new DecelerateInterpolator();
            FixedDurationScroller scroller = new PromotionView.FixedDurationScroller(getContext(),
                    sInterpolator);
            mScroller.set(pager, scroller);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public interface PromotionClickListener {
        void onPromotionClick(Promotion promotion);
    }

    /**
     * A Scroller that always scrolls with the same fixed duration, regardless of the distance.
     */
    private static class FixedDurationScroller extends Scroller {
        FixedDurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The requested duration is ignored: every scroll takes 400 ms.
            super.startScroll(startX, startY, dx, dy, 400);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, 400);
        }
    }

    public class PromotionPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return getPageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Positions map onto the data in a cycle, and adding dataCount turns a negative
            // remainder into a valid index. With three promotions, position 0 gives ((-1 % 3) + 3)
            // % 3 = 2 and position 4 gives 0. With one promotion getCount is 1 and dataCount is
            // -1, yet position 0 still resolves to index 0.
            final int dataCount = getCount() - 2;
            final int dataPosition = ((position - 1) % dataCount + dataCount) % dataCount;
            final Promotion item = promotions.get(dataPosition);

            View pageView = createPageView(item);

            // The page view itself serves as the key object, which is what isViewFromObject and
            // destroyItem rely on.
            container.addView(pageView);
            return pageView;
        }

        private View createPageView(final Promotion promotion) {
            View view = View.inflate(getContext(), R.layout.view_feature_promotion, null);
            final ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView subtitle = (TextView) view.findViewById(R.id.subtitle);

            title.setText(promotion.getTitle());
            subtitle.setText(promotion.getSubtitle());

            // Held weakly so the page can be discarded while its image request is pending; once
            // the reference is cleared the response does nothing.
            final WeakReference<ImageView> thumbnailRef = new WeakReference<>(thumbnail);
            if (promotion.getLargeImageUrl() != null) {
                NetworkManager.getInstance(getContext()).getImageLoader()
                        .get(promotion.getLargeImageUrl(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        ImageView view = thumbnailRef.get();
                        if (view == null) {
                            return;
                        }

                        // Volley can answer with no bitmap yet, as on an immediate cache miss; the
                        // loading placeholder is shown until the bitmap arrives.
                        if (response.getBitmap() == null) {
                            view.setScaleType(ImageView.ScaleType.CENTER);
                            view.setImageResource(R.drawable.thumbnail_loading);
                        } else {
                            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            view.setImageBitmap(response.getBitmap());
                        }
                    }

                    // On error the thumbnail is left as it is.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
            } else {
                thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                thumbnail.setImageResource(R.drawable.thumbnail_loading);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener field is read at tap time, so a listener set after the pages
                    // were built still gets the taps.
                    listener.onPromotionClick(promotion);
                }
            });

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
