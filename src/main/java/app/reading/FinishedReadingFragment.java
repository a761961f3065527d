/*
 * Drives the end-of-reading screen: a title, a five-star rating, word-count tiles with a chart, a
 * child card picked from the reading list, and an action button that can bounce. Each setter
 * stores its value and rebinds the view only when the fragment is added, and onCreateView applies
 * whatever was stored earlier, so setters may run before or after the view exists. bindLesson
 * chooses the child fragment and loads chart data once, keeping it in chartResponse for later
 * binds and word-tile clicks. Taps, flings and rating picks go to FinishedReadingListener, and the
 * child card's actions are relayed to ActionListener.
 */
package app.reading;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.cache.ReadStore;
import app.content2.JsonMapper;
import app.net.ApiClient;
import app.net.JsonNodeRequest;

import com.fasterxml.jackson.databind.JsonNode;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.pridara.duchinese.models.UserManager;
import org.pridara.duchinese.models.json.CRCollection;
import org.pridara.duchinese.models.json.FinishedReadingChartResponse;
import org.pridara.duchinese.models.json.ListDocument;
import org.pridara.duchinese.models.json.ReadingList;
import org.pridara.duchinese.ui.views.lesson.FinishedLessonReadingExtraView;

public class FinishedReadingFragment extends Fragment implements CardActionListener {
    private ActionListener actionListener;
    private ImageButton actionButton;
    private View chartContainer;
    private JsonNodeRequest jsonRequest;
    /**
     * Sent unchanged to onLockChanged when the action button is clicked; setting it changes
     * nothing on screen.
     */
    private boolean locked;
    private FinishedReadingListener listener;
    private ImageView[] ratingStars;
    private TextView ratingLabel;
    private TextView titleText;
    private TextView headerText;
    private DocumentCardFragment documentCard;
    private View footerContainer;
    private FinishedLessonReadingExtraView learnedWordsView;
    private FinishedLessonReadingExtraView newWordsView;
    private ReadingList readingList;
    /**
     * Stays null until a chart response parses; while null, the word tiles ignore clicks and
     * bindLesson requests the data again.
     */
    private FinishedReadingChartResponse chartResponse;
    private ReadingChartFragment chartFragment;
    private GestureDetector gestureDetector;
    /**
     * Filled into the title's format string by bindLesson.
     */
    private int lessonNumber;
    private int selectedRating;
    private boolean isFinished;
    /**
     * Set by setPendingAnimation and cleared once a bounce is scheduled, so each true value yields
     * at most one bounce.
     */
    private boolean pendingAnimation;
    private boolean hideExtras;

    public interface ActionListener {
        void onSecondaryAction();

        void onPrimaryAction();

        void onTertiaryAction();
    }

    public interface FinishedReadingListener {
        void onLockChanged(boolean locked);

        void onRatingChanged(int i);

        void onLearnedWordsSelected(List<FinishedReadingChartResponse.ReadWord> list);

        void onNextRequested();

        void onNewWordsSelected(List<FinishedReadingChartResponse.ReadWord> list);
    }

    /**
     * Values go straight into fields; hideExtras is read only in onCreateView, where it hides one
     * section of the layout.
     */
    public static FinishedReadingFragment newInstance(int lessonNumber, boolean hideExtras) {
        FinishedReadingFragment fragment = new FinishedReadingFragment();
        fragment.lessonNumber = lessonNumber;
        fragment.hideExtras = hideExtras;
        return fragment;
    }

    /**
     * Relays card actions from the child fragments, doing nothing when no ActionListener is set.
     */
    @Override
    public void onTertiaryAction() {
        ActionListener actionListener = this.actionListener;
        if (actionListener != null) {
            actionListener.onTertiaryAction();
        }
    }

    /**
     * Cancelling keeps a late chart response from being handled after the fragment stops; the
     * field keeps the cancelled request.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.jsonRequest != null) {
            this.jsonRequest.cancel();
        }
    }

    @Override
    public void onSecondaryAction() {
        ActionListener actionListener = this.actionListener;
        if (actionListener != null) {
            actionListener.onSecondaryAction();
        }
    }

    /**
     * Starts a bounce that was requested before actionButton existed.
     */
    @Override
    public void onResume() {
        super.onResume();
        animateButtonIfPending();
    }

    @Override
    public void onPrimaryAction() {
        ActionListener actionListener = this.actionListener;
        if (actionListener != null) {
            actionListener.onPrimaryAction();
        }
    }

    public void setPendingAnimation(boolean pendingAnimation) {
        this.pendingAnimation = pendingAnimation;
        // Without the button the flag stays set and is handled by the onResume path.
        if (this.actionButton != null) {
            animateButtonIfPending();
        }
    }

    /**
     * Expects actionButton to be set, which holds after onCreateView. The button shrinks to 25% at
     * once, and 300 ms later the spring brings it back to full size; the isAdded check skips the
     * bounce if the fragment was detached in the meantime.
     */
    private void animateButtonIfPending() {
        if (this.pendingAnimation) {
            this.actionButton.setScaleX(0.25f);
            this.actionButton.setScaleY(0.25f);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (FinishedReadingFragment.this.isAdded()) {
                        FinishedReadingFragment.this.playBounceAnimation();
                    }
                }
            }, 300L);
            this.pendingAnimation = false;
        }
    }

    /**
     * When finished, updateHeader hides the chart and footer and takes the header text from the
     * reading list.
     */
    public void setFinished(boolean finished) {
        this.isFinished = finished;
        if (isAdded()) {
            updateHeader();
        }
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setListener(FinishedReadingListener listener) {
        this.listener = listener;
    }

    /**
     * Before the view exists only the field changes; onCreateView then applies it to the stars.
     */
    public void setSelectedRating(int rating) {
        this.selectedRating = rating;
        if (isAdded()) {
            updateRatingStars(this.selectedRating);
        }
    }

    /**
     * bindLesson needs the views, so a list set earlier is bound later from onCreateView.
     */
    public void setReadingList(ReadingList list) {
        this.readingList = list;
        FragmentActivity context = getActivity();
        if (isAdded() && this.readingList != null && context != null) {
            bindLesson(context, this.readingList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131558511, container, false);
        this.gestureDetector = new GestureDetector(requireContext(), new FlingListener());
        // Touches on this view feed the fling detector that can request the next lesson.
        view.findViewById(2131362011).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view2, MotionEvent motionEvent) {
                return FinishedReadingFragment.this.onCardTouch(view2, motionEvent);
            }
        });
        this.actionButton = view.findViewById(2131362192);
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                FinishedReadingFragment.this.onActionClicked(view2);
            }
        });
        this.titleText = view.findViewById(2131362399);
        view.findViewById(2131362450).setVisibility(this.hideExtras ? View.GONE : View.VISIBLE);
        // The order is fixed, but which star is lit depends only on each star's tag, not on its
        // place in this array.
        this.ratingStars = new ImageView[]{view.findViewById(2131362193), view.findViewById(2131362194), view.findViewById(2131362195), view.findViewById(2131362196), view.findViewById(2131362197)};
        this.ratingLabel = view.findViewById(2131362663);
        RatingClickListener ratingClickListener = new RatingClickListener();
        for (ImageView star : this.ratingStars) {
            star.setOnClickListener(ratingClickListener);
        }
        // Applies a rating given through setSelectedRating before the view was created.
        updateRatingStars(this.selectedRating);
        this.headerText = view.findViewById(2131362673);
        this.chartContainer = view.findViewById(2131361986);
        this.footerContainer = view.findViewById(2131362126);
        this.newWordsView = view.findViewById(2131362382);
        this.newWordsView.setTitle(2131952393);
        this.newWordsView.setSubtitle(2131951829);
        this.newWordsView.setWordsCountColor(2131099848);
        // -1 is the placeholder count until chart data arrives; onChartError sets it back to -1.
        this.newWordsView.setWordsCount(-1);
        this.newWordsView.setOnClickListener((FinishedLessonReadingExtraView.OnWordsClickListener) clickedView -> onNewWordsClicked(clickedView));
        this.learnedWordsView = view.findViewById(2131362220);
        this.learnedWordsView.setTitle(2131952389);
        this.learnedWordsView.setSubtitle(2131951828);
        this.learnedWordsView.setWordsCountColor(2131099740);
        this.learnedWordsView.setWordsCount(-1);
        this.learnedWordsView.setOnClickListener((FinishedLessonReadingExtraView.OnWordsClickListener) clickedView -> onLearnedWordsClicked(clickedView));
        // Must run before bindLesson, because bindLesson loads the chart only when updateHeader
        // has left the chart container visible.
        updateHeader();
        Context context = getContext();
        ReadingList list = this.readingList;
        if (list != null && context != null) {
            bindLesson(context, list);
        }
        return view;
    }

    /**
     * Finished hides both the chart and the footer and picks the header from the reading list; not
     * finished shows them with one fixed header.
     */
    private void updateHeader() {
        int chartVisibility = this.isFinished ? View.GONE : View.VISIBLE;
        this.footerContainer.setVisibility(chartVisibility);
        this.chartContainer.setVisibility(chartVisibility);
        this.headerText.setText(this.isFinished ? getHeaderResource(this.readingList) : 2131951901);
    }

    /**
     * chartFragment is non-null here because bindLesson creates it through getChartFragment before
     * fetching or binding.
     */
    private void bindChartData() {
        if (this.chartResponse == null) {
            return;
        }
        this.newWordsView.setWordsCount(this.chartResponse.getNewCount());
        this.learnedWordsView.setWordsCount(this.chartResponse.getLearnedCount());
        this.chartFragment.showChartData(this.chartResponse.getChartData());
    }

    /**
     * A star is selected when its tag is at most the rating: for rating 3 a star tagged 2 is
     * selected and one tagged 4 is not. A rating of 0 or less leaves the stars as they were, and
     * stars without a tag are skipped.
     */
    private void updateRatingStars(int rating) {
        this.selectedRating = rating;
        if (rating > 0) {
            for (ImageView star : this.ratingStars) {
                Object tagObj = star.getTag();
                if (tagObj != null) {
                    star.setSelected(Integer.parseInt(tagObj.toString()) <= rating);
                }
            }
        }
    }

    /**
     * Picks one child for the card slot: a menu when there is no next lesson but there is a
     * course, an empty document card when there is neither, an action panel for multi-lesson
     * lists, and otherwise a document card showing the next lesson.
     */
    private void bindLesson(Context context, ReadingList list) {
        String title = String.format(context.getString(getTitleResource(list)), Integer.valueOf(this.lessonNumber));
        this.titleText.setText(title);
        if (list.getNextLesson() == null && list.getCourse() != null) {
            MenuFragment menuFragment = MenuFragment.newInstance();
            menuFragment.setListener(this);
            getChildFragmentManager().beginTransaction().replace(2131362155, menuFragment).commit();
        } else if (list.getNextLesson() == null) {
            this.documentCard = DocumentCardFragment.newInstance();
            this.documentCard.setListener(this);
            getChildFragmentManager().beginTransaction().replace(2131362155, this.documentCard).commit();
        } else if (list.isMultiLesson()) {
            ActionPanelFragment actionPanelFragment = new ActionPanelFragment();
            actionPanelFragment.setListener(this);
            getChildFragmentManager().beginTransaction().replace(2131362155, actionPanelFragment).commit();
        } else {
            this.documentCard = DocumentCardFragment.newInstance();
            this.documentCard.setListener(this);
            this.documentCard.setDocument(list.getNextLesson());
            getChildFragmentManager().beginTransaction().replace(2131362155, this.documentCard).commit();
        }
        // Later next-lesson changes reach only a document card; the menu and action panel are not
        // updated.
        list.setListener(() -> onNextLessonChanged(list));
        if (this.isFinished && this.headerText != null) {
            this.headerText.setText(getHeaderResource(list));
        }
        // A stored chartResponse is reused, so binding the lesson again does not send another
        // request.
        if (!this.isFinished && this.chartContainer.getVisibility() == View.VISIBLE) {
            ReadingChartFragment newFragment = getChartFragment();
            getChildFragmentManager().beginTransaction().replace(2131361986, newFragment).commit();
            if (this.chartResponse == null) {
                fetchChartData();
            } else {
                bindChartData();
            }
        }
    }

    /**
     * performClick runs first, then the detector sees the event; returning true consumes every
     * touch, so views underneath get none.
     */
    private boolean onCardTouch(View v, MotionEvent event) {
        v.performClick();
        this.gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Reports the current locked value; it does not toggle it.
     */
    private void onActionClicked(View v) {
        if (this.listener != null) {
            this.listener.onLockChanged(this.locked);
        }
    }

    private void onNewWordsClicked(FinishedLessonReadingExtraView view) {
        if (this.listener != null && this.chartResponse != null) {
            this.listener.onNewWordsSelected(this.chartResponse.getNewWords());
        }
    }

    private void onLearnedWordsClicked(FinishedLessonReadingExtraView view) {
        if (this.listener != null && this.chartResponse != null) {
            this.listener.onLearnedWordsSelected(this.chartResponse.getLearnedWords());
        }
    }

    /**
     * readingList is the list captured when bindLesson registered this callback.
     */
    private void onNextLessonChanged(ReadingList readingList) {
        if (this.documentCard != null) {
            this.documentCard.setDocument(readingList.getNextLesson());
        }
    }

    /**
     * Besides updating the stars, the first rating click makes the rating label visible.
     */
    private class RatingClickListener implements View.OnClickListener {
        private RatingClickListener() {
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                int rating = Integer.parseInt(tag.toString());
                FinishedReadingFragment.this.updateRatingStars(rating);
                FinishedReadingFragment.this.ratingLabel.setVisibility(View.VISIBLE);
                if (FinishedReadingFragment.this.listener != null) {
                    FinishedReadingFragment.this.listener.onRatingChanged(rating);
                }
            }
        }
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        private FlingListener() {
        }

        /**
         * Only horizontal speeds above 800 count: velocityX 1000 requests the next lesson, -1000
         * is consumed with no action, and 500 returns false.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Math.abs(velocityX) <= 800.0f) {
                return false;
            }
            if (FinishedReadingFragment.this.listener != null && velocityX > 0.0f) {
                FinishedReadingFragment.this.listener.onNextRequested();
            }
            return true;
        }
    }

    /**
     * Multi-lesson wins first; a missing lesson or collection, or any type other than an article
     * collection, falls through to the default title.
     */
    private static int getTitleResource(ReadingList readingList) {
        if (readingList.isMultiLesson()) {
            return 2131951896;
        }
        ListDocument lesson = readingList.getCurrentLesson();
        if (lesson == null || lesson.getCollection() == null || lesson.getCollection().getType() != CRCollection.Type.ARTICLE_COLLECTION) {
            return 2131951897;
        }
        return 2131951895;
    }

    /**
     * A null list gets the same header as the default case.
     */
    private static int getHeaderResource(ReadingList readingList) {
        if (readingList == null) {
            return 2131951904;
        }
        if (readingList.isMultiLesson()) {
            return 2131951903;
        }
        ListDocument lesson = readingList.getCurrentLesson();
        if (lesson == null || lesson.getCollection() == null || lesson.getCollection().getType() != CRCollection.Type.ARTICLE_COLLECTION) {
            return 2131951904;
        }
        return 2131951902;
    }

    /**
     * Created once and reused, so repeated bindLesson calls swap in the same chart instance.
     */
    private ReadingChartFragment getChartFragment() {
        if (this.chartFragment == null) {
            this.chartFragment = ReadingChartFragment.create();
        }
        return this.chartFragment;
    }

    /**
     * The URL is built from the API base, the chart path, the user's uuid and token when
     * registered, and the recent read ids.
     */
    private void fetchChartData() {
        if (getActivity() == null) {
            return;
        }
        ApiClient apiClient = ApiClient.getInstance(getContext());
        Uri.Builder urlBuilder = apiClient.buildApiUri().appendEncodedPath("statistics/finished_reading_chart_data");
        UserManager user = UserManager.getInstance(getActivity());
        if (user.isRegistered()) {
            urlBuilder.appendQueryParameter("user[uuid]", user.getUuid());
            urlBuilder.appendQueryParameter("user[token]", user.getToken());
        }
        urlBuilder.appendQueryParameter("read_document_ids", getReadDocumentIds());
        String url = urlBuilder.toString();
        // Kept in a field so onStop can cancel it; HIGH priority places it ahead of lower-priority
        // requests in the queue.
        this.jsonRequest = new JsonNodeRequest(Request.Method.GET, url, response -> onChartResponse(response), error -> onChartError(error)) {
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.HIGH;
            }
        };
        apiClient.addToRequestQueue(this.jsonRequest);
    }

    /**
     * chartResponse is left as it was, so if no data ever loaded the word tiles keep ignoring
     * clicks.
     */
    private void onChartError(VolleyError error) {
        this.newWordsView.setWordsCount(-1);
        this.learnedWordsView.setWordsCount(-1);
        this.chartFragment.showChartData(Collections.emptyList());
    }

    private void onChartResponse(JsonNode jsonNode) {
        // A response that arrives once getContext returns null is dropped.
        if (getContext() == null) {
            return;
        }
        try {
            // A null result is ignored and leaves the placeholder counts in place.
            FinishedReadingChartResponse response = JsonMapper.getInstance().treeAsTokens(jsonNode).readValueAs(FinishedReadingChartResponse.class);
            if (response != null) {
                this.chartResponse = response;
                bindChartData();
            }
        } catch (IOException e) {
            // A parse failure is handled like a request error, through onChartError.
            onChartError(new VolleyError(e));
        }
    }

    // Up to three most recent read ids, oldest first
    private String getReadDocumentIds() {
        ReadStore store = ReadStore.getInstance(getContext());
        List<String> readIds = store.getRecentIdentifiers();
        // Math.min covers lists with fewer than three ids; an empty list joins to an empty string.
        List<String> subIds = readIds.subList(0, Math.min(readIds.size(), 3));
        Collections.reverse(subIds);
        return TextUtils.join(",", subIds);
    }

    /**
     * Both axes share one spring that rests at scale 1.0, so the button grows from the 25% set in
     * animateButtonIfPending back to full size, overshooting with a medium bounce.
     */
    private void playBounceAnimation() {
        SpringAnimation dx = new SpringAnimation(this.actionButton, DynamicAnimation.SCALE_X);
        SpringAnimation dy = new SpringAnimation(this.actionButton, DynamicAnimation.SCALE_Y);
        // The unit is dp, so on a density-3 screen 0.04 dp becomes a start velocity of 0.12.
        float dipsOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.04f, getResources().getDisplayMetrics());
        dx.setStartVelocity(dipsOffset);
        dy.setStartVelocity(dipsOffset);
        SpringForce spring = new SpringForce(1.0f);
        spring.setStiffness(SpringForce.STIFFNESS_LOW);
        spring.setDampingRatio(SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY);
        dx.setSpring(spring);
        dy.setSpring(spring);
        dx.start();
        dy.start();
    }
}
