/*
 * Runs a self-rotating carousel of promotions in a ViewPager. setItems stores the raw list and
 * filters it into promotions, dropping the "new_user" entry while it is hidden; the inner adapter
 * then turns each promotion into a page with a title, a subtitle and a Volley-loaded image. With
 * two or more promotions the adapter adds a copy at each end, and the page listener jumps across
 * those copies so the rotation looks endless. A Handler advances one page every 4000 ms. It is
 * stopped on detach and while the pager is dragged or settling, and started again on attach, on a
 * new list and on return to idle.
 */
package org.pridara.duchinese.views.subscription;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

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

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.Promotion;

import network.ApiClient;

import util.Analytics;

public class PromotionView extends FrameLayout {
    private final Handler handler = new Handler();

    /**
     * items holds the unfiltered list last passed to setItems, kept so the filter can be
     * re-applied. promotions holds the filtered list that the adapter and analytics read.
     */
    List<Promotion> items;
    List<Promotion> promotions;
    private ViewPager pager;
    private OnPromotionClickListener promotionClickListener;
    /**
     * Prevents a second advance chain from being posted. Only startAutoScroll sets it and only
     * stopAutoScroll clears it.
     */
    private boolean autoScrolling = false;
    private boolean newUserPromotionHidden = false;

    /**
     * Makes every page change take 400 ms, including animated setCurrentItem calls from the timer,
     * whatever distance or duration is requested.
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

    public PromotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any reflection failure is only printed, and the pager keeps its default scroller.
     */
    private void disableSwipeScrollSpeed(ViewPager pager) {
        // Replace the ViewPager's private scroller with one of fixed duration to slow down the scrolling
        try {
            Class<?> viewpager = ViewPager.class;
            Field scroller = viewpager.getDeclaredField("j");
            //Fields are private so set the accessible to true.
            scroller.setAccessible(true);
            Interpolator sInterpolator = new DecelerateInterpolator();
            FixedDurationScroller scroller1 =
                    new FixedDurationScroller(getContext(), sInterpolator);
            // Swaps the scroller on this pager instance only.
            scroller.set(pager, scroller1);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: three promotions give five pages laid out as [p2, p0, p1, p2, p0]. One promotion
     * gives a single page with no copies.
     */
    private int getPageCount() {
        if (promotions == null || promotions.size() == 0) {
            return 0;
        } else if (promotions.size() == 1) {
            return 1;
        } else {
            // circular rotation
            return promotions.size() + 2;
        }
    }

    /**
     * Advancing always animates through the fixed-duration scroller. The next advance is posted
     * only while autoScrolling is still true, so stopAutoScroll ends the chain.
     */
    private void advancePage() {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        if (autoScrolling) {
            scheduleAutoAdvance();
        }
    }

    private void setPromotionList(List<Promotion> promotions) {
        final List<Promotion> filteredPromotions = new ArrayList<>(promotions.size());
        // Filtering runs on every call, so toggling the flag and refiltering items always starts
        // from the full list.
        for (Promotion promotion : promotions) {
            if (newUserPromotionHidden && promotion.getId().equals("new_user")) {
                continue;
            }
            filteredPromotions.add(promotion);
        }
        this.promotions = filteredPromotions;
        // Re-assigning the existing adapter makes the pager rebuild its pages from the new list
        // rather than keep views built for the old one.
        final PagerAdapter adapter = pager.getAdapter();
        pager.setAdapter(adapter);
        // Page 1 is the first real promotion, because page 0 is the wrap-around copy of the last
        // one. Passing false skips the animation.
        pager.setCurrentItem(1, false);
        // startAutoScroll returns early when a chain is already running, so a refresh does not add
        // a second timer.
        startAutoScroll();
    }

    public boolean isEmpty() {
        return promotions == null || promotions.size() == 0;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        pager = findViewById(R.id.pager);
        disableSwipeScrollSpeed(pager);
        final PagerAdapter adapter = new PromotionPagerAdapter();
        pager.setAdapter(adapter);
        pager.c(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                int totalItems = PromotionView.countPages(PromotionView.this);
                // Page counts of three or more only occur with the copied end pages, so smaller
                // lists never jump.
                if (totalItems >= 3) {
                    // viewpager fake infinite
                    if (i == 0 && i1 == 0) {
                        getPager(PromotionView.this).setCurrentItem(totalItems - 2, false);
                    } else if (i == PromotionView.countPages(PromotionView.this) - 1) {
                        getPager(PromotionView.this).setCurrentItem(1, false);
                    }
                }
            }

            @Override
            public void b(int i) {
                // Any non-idle state stops the timer so it does not move pages during a drag.
                // Returning to idle restarts it with a full 4000 ms delay.
                if (i == ViewPager.SCROLL_STATE_IDLE) {
                    PromotionView.resumeAutoScroll(PromotionView.this);
                } else {
                    PromotionView.pauseAutoScroll(PromotionView.this);
                }
            }

            @Override
            public void c(int i) {
                final Context context = getContext();
                if (context == null) {
                    return;
                }
                // Pages 1 to size map to promotions[i - 1]. The two end copies are not tracked.
                if (i > 0 && i <= promotions.size()) {
                    Analytics.trackPromotionViewed(context, promotions.get(i - 1).getId());
                }
            }
        });
    }

    public void setItems(List<Promotion> items) {
        this.items = items;
        setPromotionList(items);
    }

    /**
     * Returns early when nothing changes, so no rebuild happens. Before setItems has been called,
     * only the flag is stored.
     */
    public void setNewUserPromotionHidden(boolean hidden) {
        if (newUserPromotionHidden == hidden) {
            return;
        }
        newUserPromotionHidden = hidden;
        if (items != null) {
            setPromotionList(items);
        }
    }

    private void scheduleAutoAdvance() {
        handler.postDelayed(() -> advancePage(), 4000);
    }

    private void startAutoScroll() {
        if (autoScrolling || promotions == null || promotions.size() <= 1) {
            return;
        }

        scheduleAutoAdvance();
        autoScrolling = true;
    }

    private void stopAutoScroll() {
        if (autoScrolling) {
            // Clears every pending callback on this handler, and the handler only ever carries
            // advance posts.
            handler.removeCallbacksAndMessages(null);
            autoScrolling = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping before detaching keeps any posted advance from touching the pager after the
        // view leaves the window.
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    public void setPromotionClickListener(OnPromotionClickListener promotionClickListener) {
        this.promotionClickListener = promotionClickListener;
    }

    static ViewPager getPager(PromotionView Arg1) {
        return Arg1.pager;
    }

    static OnPromotionClickListener getPromotionClickListener(PromotionView Arg1) {
        return Arg1.promotionClickListener;
    }

    static void resumeAutoScroll(PromotionView Arg1) {
        Arg1.startAutoScroll();
    }

    static void pauseAutoScroll(PromotionView Arg1) {
        Arg1.stopAutoScroll();
    }

    static int countPages(PromotionView Arg1) {
        return Arg1.getPageCount();
    }

    public interface OnPromotionClickListener {
        void onPromotionClick(Promotion promotion);
    }

    public class PromotionPagerAdapter extends PagerAdapter {

        /**
         * Inflates a fresh view for each page; views are not recycled between positions.
         */
        private View createPromotionView(Promotion promotion) {
            final View view = View.inflate(getContext(), R.layout.view_feature_promotion, null);
            final ImageView thumbnail = view.findViewById(R.id.thumbnail);
            final TextView title = view.findViewById(R.id.title);
            final TextView subtitle = view.findViewById(R.id.subtitle);
            title.setText(promotion.getTitle());
            subtitle.setText(promotion.getSubtitle());
            // Holds only a weak reference, because the image request may complete after the page
            // has been destroyed.
            final WeakReference<ImageView> imageRef = new WeakReference<>(thumbnail);
            if (promotion.getLargeImageUrl() != null) {
                ApiClient.getInstance(getContext())
                        .getImageLoader()
                        .get(promotion.getLargeImageUrl(), new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                ImageView imageView = imageRef.get();
                                if (imageView == null) {
                                    return;
                                }
                                // A null bitmap in the response shows the loading drawable
                                // centered. A real bitmap is cropped to fill the thumbnail.
                                if (response.d() == null) {
                                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                                    imageView.setImageResource(R.drawable.thumbnail_loading);
                                } else {
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    imageView.setImageBitmap(response.d());
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // no handling required
                            }
                        });
            } else {
                thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                thumbnail.setImageResource(R.drawable.thumbnail_loading);
            }

            // A click forwards this page's promotion to the listener set through
            // setPromotionClickListener.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPromotionClickListener(PromotionView.this).onPromotionClick(promotion);
                }
            });

            return view;
        }

        @Override
        public int d() {
            return PromotionView.this.getPageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page is keyed by its own View, because instantiateItem returns the view it
            // added.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Maps a pager position to a promotion index with wrap-around. With three promotions,
            // position 0 gives 2, position 1 gives 0 and position 4 gives 0. The second modulo
            // keeps the index non-negative at position 0, where (position - 1) % n is -1.
            int totalItems = d() - 2;
            int positionToShow = ((position - 1) % totalItems + totalItems) % totalItems;
            View view = createPromotionView(promotions.get(positionToShow));
            container.addView(view);
            return view;
        }

        @Override
        public void a(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
