/*
 * Shows a looping, auto-advancing carousel of promotion cards inside a ViewPager. A caller hands
 * in the list through setItems, can drop the entry with id "new_user" through
 * setNewUserPromotionHidden, and sets a listener that each card's click is forwarded to. With two
 * or more promotions the pager gets one padding page at each end, holding copies of the last and
 * first cards. A page change listener jumps silently from a padding page to its real twin, so
 * swiping seems endless. A Handler advances one page every 4 seconds while the view is attached
 * and the pager is idle, and any drag or settle pauses it.
 */
package org.pridara.duchinese.ui.views.subscription;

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

import com.android.volley.toolbox.ImageLoader;

import app.net.ApiClient;

import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.Promotion;

import app.content2.Analytics;

public class PromotionView extends FrameLayout {
    public interface PromotionClickListener {
        void onPromotionClicked(Promotion promotion);
    }
    private ViewPager viewPager;
    /**
     * True while a step is posted or running; it stops a second chain of steps from being posted.
     */
    private boolean autoScrolling = false;
    private boolean newUserPromotionHidden = false;
    private PromotionClickListener clickListener;
    /**
     * Runs the delayed auto-scroll steps; stopAutoScroll clears every pending message on it.
     */
    private final Handler handler = new Handler();
    /**
     * Unfiltered list last passed to setItems, kept so that changing the new-user flag can filter
     * it again.
     */
    List<Promotion> items;
    /**
     * Filtered list that the adapter reads; it stays null until the first setItems.
     */
    List<Promotion> promotions;

    public PromotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes every page change, whether from a released swipe or from an animated setCurrentItem,
     * take 400 ms, using the interpolator given at construction.
     */
    private static class FixedDurationScroller extends Scroller {
        FixedDurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, 400);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, 400);
        }
    }

    /**
     * Puts the fixed-duration scroller into the pager's field "mScroller". Must run before the adapter is
     * set. If the field is missing, the error is only printed and the pager keeps its own
     * scroller.
     */
    private void replaceScroller(ViewPager pager) {
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            Scroller scroller = new FixedDurationScroller(getContext(), new DecelerateInterpolator());
            mScroller.set(pager, scroller);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Real promotion count plus two padding pages when there are at least two, so 3 promotions
     * give 5 pages; a single promotion gets one page and no looping.
     */
    private int getPageCount() {
        if (promotions == null || promotions.size() == 0)
            return 0;

        if (promotions.size() == 1)
            return 1;

        return promotions.size() + 2;
    }

    /**
     * Advances one page with animation, then posts the next step while auto-scroll is on, forming
     * a chain that runs until stopAutoScroll clears it.
     */
    private void scrollToNextPage() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        if (autoScrolling)
            scheduleAutoScroll();
    }

    public class PromotionPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return getPageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // itemCount is the number of real promotions, and the double modulo keeps the index
            // non-negative on the left padding page. With 3 promotions, page 0 gives (-1 % 3 + 3)
            // % 3 = 2, pages 1 to 3 give 0 to 2, and page 4 gives 0. With one promotion itemCount
            // is -1, and any position yields index 0.
            int itemCount = getCount() - 2;
            int itemIndex = (((position - 1) % itemCount) + itemCount) % itemCount;
            View page = createPage(promotions.get(itemIndex));
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private View createPage(final Promotion promotion) {
            View page = View.inflate(getContext(), R.layout.item_promotion, null);
            ImageView mainImage = page.findViewById(R.id.promotionImage);
            TextView mainTitle = page.findViewById(R.id.promotionTitle);
            TextView subtitle = page.findViewById(R.id.promotionSubtitle);

            mainTitle.setText(promotion.getTitle());
            subtitle.setText(promotion.getSubtitle());

            // The image arrives asynchronously, so the listener holds the view only weakly and
            // drops the result if that view has been collected.
            final WeakReference<ImageView> reference = new WeakReference<>(mainImage);

            if (promotion.getLargeImageUrl() != null) {
                ApiClient.getInstance(getContext()).getImageLoader().get(promotion.getLargeImageUrl(),
                        new ImageLoader.ImageListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }

                            @Override
                            public void onResponse(final ImageLoader.ImageContainer response, boolean immediate) {
                                final ImageView view = reference.get();
                                if (view == null)
                                    return;

                                // Volley's ImageLoader reports a cache miss at once with a null
                                // bitmap, so the trophy placeholder shows until the real bitmap
                                // arrives in a later call.
                                if (response.getBitmap() == null) {
                                    view.setScaleType(ImageView.ScaleType.CENTER);
                                    view.setImageResource(R.drawable.ic_trophy);
                                } else {
                                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    view.setImageBitmap(response.getBitmap());
                                }
                            }
                        }
                );
            } else {
                mainImage.setScaleType(ImageView.ScaleType.CENTER);
                mainImage.setImageResource(R.drawable.ic_trophy);
            }

            // The click passes the promotion this page was built for, not the pager's current
            // index.
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onPromotionClicked(promotion);
                }
            });

            return page;
        }
    }

    private void updatePromotions(List<Promotion> items) {
        // Keeps the incoming order and drops only entries whose id equals "new_user" while that
        // flag is set.
        List<Promotion> newPromotions = new ArrayList<>(items.size());
        for (Promotion promotion : items) {
            if (newUserPromotionHidden && promotion.getId().equals("new_user"))
                continue;
            newPromotions.add(promotion);
        }

        promotions = newPromotions;
        // Setting the same adapter again makes the pager discard its pages and rebuild them from
        // the new list.
        viewPager.setAdapter(viewPager.getAdapter());

        // Page 1 is the first real promotion; page 0 is the padding copy of the last one.
        viewPager.setCurrentItem(1, false);

        startAutoScroll();
    }

    /**
     * Posts one step 4000 ms ahead. Posting does not check autoScrolling, so callers keep that
     * flag in step.
     */
    private void scheduleAutoScroll() {
        handler.postDelayed(new Runnable() {
            public void run() {
                scrollToNextPage();
            }
        }, 4000);
    }

    private void startAutoScroll() {
        // Zero or one promotion has nothing to rotate to, and a chain that is already running must
        // not get a second one.
        if (autoScrolling || promotions == null || promotions.size() <= 1)
            return;
        scheduleAutoScroll();
        autoScrolling = true;
    }

    private void stopAutoScroll() {
        if (!autoScrolling)
            return;
        // Removing all callbacks and messages with null cancels the pending step, whatever
        // runnable instance it is.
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
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    public boolean hasNoPromotions() {
        return promotions == null || promotions.isEmpty();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        viewPager = findViewById(R.id.promotionPager);
        replaceScroller(viewPager);
        viewPager.setAdapter(new PromotionPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                int pageCount = getPageCount();
                // Jumps without animation from a padding page to the real page showing the same
                // promotion. With 3 promotions there are 5 pages: resting on page 0, which shows
                // the last promotion, moves to page 3, and reaching page 4, which shows the first,
                // moves to page 1.
                if (pageCount >= 3) {
                    if (position == 0 && positionOffsetPixels == 0)
                        viewPager.setCurrentItem(pageCount - 2, false);
                    else if (position == getPageCount() - 1)
                        viewPager.setCurrentItem(1, false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Auto-scroll pauses during any drag or settle, including its own animated step,
                // and restarts with a fresh 4 second delay once the pager is idle.
                if (state == ViewPager.SCROLL_STATE_IDLE)
                    startAutoScroll();
                else
                    stopAutoScroll();
            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 1 to size are real pages, so padding pages are not logged;
                // position - 1 maps a real page to its promotion.
                if (getContext() == null || position <= 0 || position > promotions.size())
                    return;
                Analytics.logPromotionShown(promotions.get(position - 1).getId());
            }
        });
    }

    public void setItems(List<Promotion> items) {
        this.items = items;
        updatePromotions(items);
    }

    public void setNewUserPromotionHidden(boolean hidden) {
        // The list is filtered again only when the flag actually changes and a list has already
        // been set.
        if (newUserPromotionHidden == hidden)
            return;

        newUserPromotionHidden = hidden;
        if (items != null)
            updatePromotions(items);
    }

    public void setPromotionClickListener(PromotionClickListener listener) {
        clickListener = listener;
    }
}
