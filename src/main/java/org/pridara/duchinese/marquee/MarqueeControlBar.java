/*
 * Bottom control strip of the reader. After inflation it finds its child views and forwards button
 * clicks to a PlaybackListener. It then redraws each button from the listener's answer, so
 * playback, speed, pinyin and hint state live in the listener and the bar only mirrors them. Page
 * navigation keeps currentPage and pageCount locally; setPageCount, setCurrentPage, or a
 * left/right click whose listener returns a page refresh the arrows and the label. The pinyin and
 * HSK-hint buttons start from stored preferences, both defaulting to on. Every setter touches
 * views found in onFinishInflate, so it must run only after inflation.
 */
package org.pridara.duchinese.marquee;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.pridara.duchinese.R;
import org.pridara.duchinese.views.CircularLoadingView;

public class MarqueeControlBar extends LinearLayout {
  /**
   * Zero-based; the label shows it plus one.
   */
  private int currentPage = 0;
  /**
   * Starts at 1, so a bar whose page count was never set shows a single page.
   */
  private int pageCount = 1;
  private TextView pageLabel;
  private View leftButton;
  private View rightButton;
  private View arrowLeft;
  private View arrowRight;
  private ImageView playPauseButton;
  private Button speedButton;
  private ImageButton pinyinButton;
  private ImageButton hskHintsButton;
  private PlaybackListener listener;
  /**
   * Application context taken in the constructor; only read to fetch the page label format.
   */
  private Context appContext;
  private CircularLoadingView audioProgressView;

  /**
   * Reads the HSK-hint flag from default shared preferences; with no context or no stored value it
   * answers true.
   */
  private boolean isHskHintEnabled() {
    if (getContext() == null) return true;
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    String key = getContext().getString(R.string.pref_key_show_hsk_hints);
    return sharedPreferences.getBoolean(key, true);
  }

  /**
   * Same lookup as isHskHintEnabled, for the pinyin preference key.
   */
  private boolean isPinyinEnabled() {
    if (getContext() == null) return true;
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    String key = getContext().getString(R.string.pref_key_show_pinyin);
    return sharedPreferences.getBoolean(key, true);
  }

  /**
   * Callbacks the bar relies on for every state change. previousPage and nextPage return the page
   * now shown, or -1 to leave the bar unchanged. The boolean and label getters are asked right
   * after the matching button is clicked, and their answer is what that button then shows.
   */
  public interface PlaybackListener {
    int previousPage();

    int nextPage();

    boolean isPlaying();

    boolean isPinyinShown();

    boolean isHskHintsShown();

    String getSpeedLabel();
  }

  public MarqueeControlBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.appContext = context.getApplicationContext();
  }

  /**
   * Disables the left arrow on the first page and the right arrow on the last, then formats the
   * label with the one-based page and the count. For example, currentPage 0 with pageCount 3
   * passes 1 and 3, turns the left arrow off and the right arrow on; with pageCount 1 both arrows
   * are off.
   */
  private void updatePageLabel() {
    arrowLeft.setEnabled(currentPage != 0);
    arrowRight.setEnabled(currentPage != pageCount - 1);

    String format = appContext.getString(R.string.marquee_control_bar_page);
    String pageLabelStr = String.format(format, currentPage + 1, pageCount);
    pageLabel.setText(pageLabelStr);

    // The layout request is posted, so it runs later from the UI thread's queue rather than inside
    // this call.
    post(new Runnable() {
      @Override
      public void run() {
        requestLayout();
      }
    });
  }

  private void setIsShowingHskHints(boolean showing) {
    hskHintsButton.setSelected(showing);
  }

  private void setIsShowingPinyin(boolean showing) {
    if (showing) {
      pinyinButton.setImageResource(R.drawable.pinyin_button_on);
    } else {
      pinyinButton.setImageResource(R.drawable.pinyin_button_off);
    }
  }

  private void setSpeedButtonTitle(String title) {
    speedButton.setText(title);
  }

  /**
   * Swaps the progress circle back out for the play/pause button; showAudioProgress does the
   * reverse.
   */
  public void hideAudioProgress() {
    audioProgressView.setVisibility(GONE);
    playPauseButton.setVisibility(VISIBLE);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    pageLabel = (TextView)findViewById(R.id.marquee_control_bar_page);

    arrowLeft = findViewById(R.id.marquee_control_bar_arrow_left);
    // Disabled until updatePageLabel runs, matching the starting page of 0.
    arrowLeft.setEnabled(false);

    leftButton = findViewById(R.id.marquee_control_bar_button_left);
    leftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (null != listener) {
          int toPage = listener.previousPage();
          // -1 from the listener means no move, so the bar keeps its page and label.
          if (toPage != -1) {
            currentPage = toPage;
            updatePageLabel();
          }
        }
      }
    });

    arrowRight = findViewById(R.id.marquee_control_bar_arrow_right);
    // Also disabled until a page count arrives through setPageCount.
    arrowRight.setEnabled(false);

    rightButton = findViewById(R.id.marquee_control_bar_button_right);
    rightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (null != listener) {
          int toPage = listener.nextPage();
          if (toPage != -1) {
            currentPage = toPage;
            updatePageLabel();
          }
        }
      }
    });

    playPauseButton = (ImageButton) findViewById(R.id.marquee_control_bar_button_play_pause);
    playPauseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (null != listener) {
          // The bar keeps no play state; the icon follows whatever isPlaying reports after the
          // click.
          setIsPlaying(listener.isPlaying());
        }
      }
    });

    speedButton = (Button) findViewById(R.id.marquee_control_bar_button_speed);
    speedButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (null != listener) {
          setSpeedButtonTitle(listener.getSpeedLabel());
        }
      }
    });

    pinyinButton = (ImageButton) findViewById(R.id.marquee_control_bar_button_pinyin);
    pinyinButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (null != listener) {
          setIsShowingPinyin(listener.isPinyinShown());
        }
      }
    });
    // The initial icon comes from the stored preference, not the listener, since no listener may
    // be set yet.
    setIsShowingPinyin(isPinyinEnabled());

    hskHintsButton = (ImageButton) findViewById(R.id.marquee_control_bar_button_hsk_hints);
    hskHintsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (null != listener) {
          setIsShowingHskHints(listener.isHskHintsShown());
        }
      }
    });
    // Same start-up rule for the hint button's selected state.
    setIsShowingHskHints(isHskHintEnabled());

    audioProgressView = (CircularLoadingView) findViewById(R.id.audio_progress_view);
  }

  public void setAudioProgress(float audioProgress) {
    audioProgressView.setProgress(audioProgress);
  }

  public void setAudioProgressOnClickListener(OnClickListener onClickListener) {
    audioProgressView.setOnClickListener(onClickListener);
  }

  /**
   * No range check here: the value must lie in 0..pageCount-1 for the arrows to mark the ends.
   */
  public void setCurrentPage(int currentPage) {
    this.currentPage = currentPage;
    updatePageLabel();
  }

  public void setIsPlaying(boolean isPlaying) {
    if (isPlaying) {
      playPauseButton.setImageResource(R.drawable.pause_button);
    } else {
      playPauseButton.setImageResource(R.drawable.play_button);
    }
  }

  public void setListener(PlaybackListener listener) {
    this.listener = listener;
  }

  public void setPageCount(int pageCount) {
    this.pageCount = pageCount;
    updatePageLabel();
  }

  public void setSpeedButtonVisible(boolean isVisible) {
    // INVISIBLE keeps the button's space in the layout, so hiding it does not shift its
    // neighbours.
    speedButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
  }

  public void showAudioProgress() {
    audioProgressView.setVisibility(VISIBLE);
    playPauseButton.setVisibility(GONE);
  }

  public void resetAudioProgress() {
    audioProgressView.reset();
  }
}
