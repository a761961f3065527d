/*
 * A paging and playback toolbar that finds its child views after inflation and passes their clicks
 * to a ControlBarListener. Each button then shows the state the listener returns. The page buttons
 * ask the listener for a new index, store it in currentPage and refresh the buttons and counter;
 * setCurrentPage and setPageCount take the same refresh path. The play, speed and transliteration
 * buttons redraw from the value the listener reports after the click. The audio loading view swaps
 * places with the play button. Every view field is null until onFinishInflate runs, so the setters
 * must not be called before inflation has finished.
 */
package org.pridara.duchinese.ui.views.marquee;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.AppPreferences;
import org.pridara.duchinese.ui.views.common.CircularLoadingView;

public class MarqueeControlBar extends LinearLayout {
    /**
     * Application context, taken once in the constructor and used only to load the page counter's
     * format string.
     */
    private final Context appContext;

    private TextView pageCounter;
    private View firstPageButton;
    private View lastPageButton;
    private View previousButton;
    private View nextButton;
    private ImageView playButton;
    private Button speedButton;
    private ImageButton transliterationButton;

    private ControlBarListener listener;

    /**
     * Zero-based index of the shown page. It starts at 0 and is replaced by setCurrentPage or by
     * the index a page button gets from the listener.
     */
    private int currentPage;
    /**
     * Number of pages, starting at 1; a value of zero or less hides the counter and leaves the
     * navigation buttons as they were.
     */
    private int pageCount;
    private CircularLoadingView audioLoadingView;

    /**
     * The two page methods return the new zero-based index, and -1 leaves the bar unchanged; the
     * other query methods report the state after the listener has handled the click, and the bar
     * displays that state.
     */
    public interface ControlBarListener {
        int getPreviousPage();
        int getNextPage();
        boolean isPlaying();
        void onReplay();
        String getSpeedLabel();
        boolean isTransliterationShown();
    }

    public MarqueeControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentPage = 0;
        pageCount = 1;
        appContext = context.getApplicationContext();
    }

    /**
     * First and previous are disabled on page 0, last and next on page pageCount - 1. With
     * currentPage 2 and pageCount 3, only the two backward buttons stay enabled; with pageCount 1
     * and page 0, all four are disabled.
     */
    private void updatePageControls() {
        if (pageCount <= 0) {
            pageCounter.setVisibility(View.INVISIBLE);
            return;
        }
        pageCounter.setVisibility(View.VISIBLE);
        firstPageButton.setEnabled(currentPage != 0);
        lastPageButton.setEnabled(currentPage != pageCount - 1);
        previousButton.setEnabled(currentPage != 0);
        nextButton.setEnabled(currentPage != pageCount - 1);
        // The counter is formatted with the one-based page and the total, so index 2 of 3 passes 3
        // and 3.
        String counterText = String.format(this.appContext.getString(2131952089), currentPage + 1, pageCount);
        pageCounter.setText(counterText);
        // The layout request is posted, so it runs on a later message-loop pass after the new
        // counter text has been applied.
        pageCounter.post(this::requestLayout);
    }

    /**
     * Chooses between two drawables for the transliteration button according to the flag.
     */
    private void setIsShowingTransliteration(boolean showingTransliteration) {
        if (showingTransliteration) {
            transliterationButton.setImageResource(2131231323);
        } else {
            transliterationButton.setImageResource(2131231322);
        }
    }

    /**
     * Only resets the loading view; its visibility is handled by showAudioLoading and
     * hideAudioLoading.
     */
    public void stopAudioLoading() {
        this.audioLoadingView.reset();
    }

    /**
     * The loading view and play button are shown one at a time: whichever is not shown is set to
     * GONE, so it takes no space.
     */
    public void showAudioLoading() {
        audioLoadingView.setVisibility(VISIBLE);
        playButton.setVisibility(GONE);
    }

    public void hideAudioLoading() {
        audioLoadingView.setVisibility(GONE);
        playButton.setVisibility(VISIBLE);
    }

    /**
     * Reads the stored pinyin preference again and updates the icon, the same step onFinishInflate
     * performs once.
     */
    public void updateTransliterationFromSettings() {
        setIsShowingTransliteration(AppPreferences.isPinyinShown(getContext()));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child lookups happen here because the children exist only once inflation has finished,
        // after the constructor has returned.
        pageCounter = findViewById(R.id.pageIndexView);

        firstPageButton = findViewById(R.id.firstPageButton);
        // Starts disabled; updatePageControls sets it from the page state on its first run.
        firstPageButton.setEnabled(false);

        previousButton = findViewById(R.id.previousPageButton);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    int newIndex = listener.getPreviousPage();
                    // A -1 from the listener means no page change, so currentPage and the buttons
                    // keep their state.
                    if (newIndex != -1) {
                        currentPage = newIndex;
                        updatePageControls();
                    }
                }
            }
        });

        lastPageButton = findViewById(R.id.lastPageButton);
        lastPageButton.setEnabled(false);

        nextButton = findViewById(R.id.nextPageButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    int newIndex = listener.getNextPage();
                    if (newIndex != -1) {
                        currentPage = newIndex;
                        updatePageControls();
                    }
                }
            }
        });

        playButton = (ImageButton)findViewById(R.id.playButton);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    boolean isPlaying = listener.isPlaying();
                    // The icon follows the state the listener reports after handling the click,
                    // not a local toggle.
                    setIsPlaying(isPlaying);
                }
            }
        });

        speedButton = findViewById(R.id.speedButton);
        speedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    String buttonTitle = listener.getSpeedLabel();
                    setSpeedButtonTitle(buttonTitle);
                }
            }
        });

        transliterationButton = findViewById(R.id.transliterationButton);
        transliterationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    boolean isShowingTransliteration = listener.isTransliterationShown();
                    setIsShowingTransliteration(isShowingTransliteration);
                }
            }
        });

        // Sets the starting icon from the stored preference; later clicks use the listener's
        // answer instead.
        boolean showTransliteration = AppPreferences.isPinyinShown(getContext());
        setIsShowingTransliteration(showTransliteration);

        // The replay button keeps no bar state and only notifies the listener.
        ImageButton replayButton = (ImageButton)findViewById(R.id.replayButton);
        replayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReplay();
                }
            }
        });

        // This lookup must have run before stopAudioLoading, setAudioProgress or the show and hide
        // methods are called.
        audioLoadingView = findViewById(R.id.audioLoadingView);
    }

    public void setAudioProgress(float progress) {
        audioLoadingView.setProgress(progress);
    }

    public void setAudioProgressOnClickListener(View.OnClickListener l) {
        audioLoadingView.setOnClickListener(l);
    }

    /**
     * The index is stored as given; updatePageControls compares it only for equality with 0 and
     * pageCount - 1.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        updatePageControls();
    }

    public void setIsPlaying(boolean isPlaying) {
        if (isPlaying) {
            playButton.setImageResource(2131231201);
        } else {
            playButton.setImageResource(2131231208);
        }
    }

    public void setListener(ControlBarListener listener) {
        this.listener = listener;
    }

    /**
     * A count of zero or less hides the counter without touching the navigation buttons.
     */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        updatePageControls();
    }

    /**
     * Package-private; the speed button's click handler sets the title from the listener's label.
     */
    void setSpeedButtonTitle(String title) {
        speedButton.setText(title);
    }

    /**
     * INVISIBLE, not GONE, keeps the button's space in the layout when it is hidden.
     */
    public void setSpeedButtonVisible(boolean visible) {
        speedButton.setVisibility(visible ? VISIBLE : INVISIBLE);
    }
}
