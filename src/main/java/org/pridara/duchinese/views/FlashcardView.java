/*
 * A flashcard that shows a word's hanzi, pinyin, meaning and example sentence, with the meaning
 * and sentence hidden until the user taps them. onFinishInflate looks up the child views and wires
 * the taps. setupWithWord then fills in the text and returns the card to its question state, while
 * setupWithCard copies the text, visibility and word id from another inflated card. applyOffset
 * and animateOffset move the card and tilt it in proportion to its horizontal offset, and
 * onSizeChanged sets the camera distance that gives the Y rotation its perspective. The play
 * button reports the current word id to a listener that is held only weakly.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.pridara.duchinese.R;
import org.pridara.duchinese.util.DeviceUtils;
import org.pridara.duchinese.util.Word;

public class FlashcardView extends LinearLayout {

  private View    		showMeaningButton;
  private TextView    hanziView;
  private TextView    pinyinView;
  private TextView    meaningView;
  private TextView    sentenceHanziView;
  private TextView    sentencePinyinView;
  private View    	sentenceOriginalView;
  private View    	meaningContainer;
  private View    	showSentenceButton;
  private TextView    sentenceTranslationView;
  private View    	playButton;

  /**
   * Always the simplified form of the word, set in setupWithWord whatever useSimplified says; it
   * is the id passed to onPlay.
   */
  private String currentWordId;

  /**
   * Starts as an empty reference, so get() returns null and play taps do nothing until setListener
   * is called. The card never keeps the listener alive.
   */
  private WeakReference<PlayListener> listener = new WeakReference<PlayListener>(null);

  /**
   * Read once at construction; it decides whether setupWithWord shows simplified or traditional
   * characters for the word and its sentence.
   */
  private boolean useSimplified;

  public FlashcardView(Context context, AttributeSet attrs) {
    super(context, attrs);

    useSimplified = DeviceUtils.shouldUseSimplified(getContext());
  }

  public interface PlayListener {
    void onPlay(String wordId);
  }

  @Override
  protected void onFinishInflate() {
    // Every setup and reveal method uses these fields, so none of them may be called before
    // inflation finishes.
    super.onFinishInflate();

    hanziView = (TextView) findViewById(R.id.flashcard_hanzi);
    pinyinView = (TextView) findViewById(R.id.flashcard_pinyin);
    meaningView = (TextView) findViewById(R.id.flashcard_meaning);
    sentenceHanziView = (TextView) findViewById(R.id.flashcard_sentence_hanzi);
    sentencePinyinView = (TextView) findViewById(R.id.flashcard_sentence_pinyin);

    meaningContainer = findViewById(R.id.flashcard_meaning_container);
    showMeaningButton = findViewById(R.id.flashcard_show_meaning);
    showMeaningButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // Taps on the reveal controls are ignored while the card itself is set not clickable.
        if (isClickable()) {
          revealMeaning();
        }
      }
    });

    findViewById(R.id.flashcard_sentence_container).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isClickable()) {
          revealNextSentence();
        }
      }
    });

    showSentenceButton = findViewById(R.id.flashcard_show_sentence);
    sentenceOriginalView = findViewById(R.id.flashcard_sentence_original);
    sentenceTranslationView = (TextView) findViewById(R.id.flashcard_sentence_translation);
    playButton = findViewById(R.id.play_button);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // A zero width is skipped so the camera distance is never set to zero. A width of 400 gives a
    // distance of 1000.
    if (w != 0) {
      // This adds perspective to the 3D transform
      setCameraDistance(2.5f * w);
    }
  }

  public void setListener(PlayListener listener) {
    this.listener = new WeakReference<PlayListener>(listener);
  }

  public void setVoiceEnabled(boolean enabled) {
    // INVISIBLE rather than GONE keeps the button's space, so the rest of the layout does not
    // shift.
    playButton.setVisibility(enabled ? VISIBLE : INVISIBLE);
  }

  /**
   * Copies the shown state of another inflated card, including which parts are revealed. The play
   * button's click handler is not touched here, so it keeps what this card's last setupWithWord
   * set. That handler reads currentWordId at tap time, so it plays the copied id.
   */
  public void setupWithCard(FlashcardView view) {
    hanziView.setText(view.hanziView.getText());
    pinyinView.setText(view.pinyinView.getText());
    meaningView.setText(view.meaningView.getText());
    sentenceHanziView.setText(view.sentenceHanziView.getText());
    sentencePinyinView.setText(view.sentencePinyinView.getText());
    sentenceTranslationView.setText(view.sentenceTranslationView.getText());

    showMeaningButton.setVisibility(view.showMeaningButton.getVisibility());
    meaningContainer.setVisibility(view.meaningContainer.getVisibility());

    showSentenceButton.setVisibility(view.showSentenceButton.getVisibility());
    sentenceOriginalView.setVisibility(view.sentenceOriginalView.getVisibility());
    sentenceTranslationView.setVisibility(view.sentenceTranslationView.getVisibility());

    currentWordId = view.currentWordId;
  }

  public void setupWithWord(Word word) {
    // Resets first, so a reused card starts with its meaning and sentence hidden.
    resetToQuestion();

    hanziView.setText(useSimplified ? word.getSimplified() : word.getTraditional());
    pinyinView.setText(word.getPinyin());
    meaningView.setText(word.getMeaning());
    sentenceHanziView.setText(useSimplified ? word.getSentenceSimplified() : word.getSentenceTraditional());
    sentencePinyinView.setText(word.getSentencePinyin());
    sentenceTranslationView.setText(word.getSentenceTranslation());

    currentWordId = word.getSimplified();

    // Each call replaces the earlier handler. The listener and word id are read when the tap
    // happens, not when the handler is created.
    playButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        PlayListener listener = FlashcardView.this.listener.get();
        if (listener != null) {
          listener.onPlay(currentWordId);
        }
      }
    });
  }

  private void revealMeaning() {
    showMeaningButton.setVisibility(GONE);
    meaningContainer.setVisibility(VISIBLE);
  }

  private void revealNextSentence() {
    // The first tap swaps the button for the original sentence. Later taps toggle between the
    // original and the translation, with one of them visible at a time.
    if (showSentenceButton.getVisibility() == VISIBLE) {
      showSentenceButton.setVisibility(GONE);
      sentenceOriginalView.setVisibility(VISIBLE);
    } else if (sentenceOriginalView.getVisibility() == VISIBLE) {
      sentenceOriginalView.setVisibility(GONE);
      sentenceTranslationView.setVisibility(VISIBLE);
    } else {
      sentenceTranslationView.setVisibility(GONE);
      sentenceOriginalView.setVisibility(VISIBLE);
    }
  }

  public void resetToQuestion() {
    showMeaningButton.setVisibility(VISIBLE);
    meaningContainer.setVisibility(GONE);

    showSentenceButton.setVisibility(VISIBLE);
    sentenceOriginalView.setVisibility(GONE);
    sentenceTranslationView.setVisibility(GONE);
  }


  /**
   * The animated form of applyOffset, with the same targets. For a width of 400 and an offset of
   * (200, 100): translation (200, 30), rotation -5 degrees and rotationY 5 degrees. Because of
   * abs, left and right offsets tilt the card the same way.
   */
  public ViewPropertyAnimator animateOffset(int positionX, int positionY) {
    float width = getWidth();

    return animate().translationX(positionX).translationY(positionY * 0.3f).rotation(-Math.abs(positionX) / width * 10).rotationY(Math.abs(positionX)
            / width * 10);
  }

  /**
   * Applies the same values as animateOffset at once, for tracking a drag as it moves.
   */
  public void applyOffset(int positionX, int positionY) {
    float width = getWidth();

    setTranslationX(positionX);
    setTranslationY(positionY * 0.3f);
    setRotation(-Math.abs(positionX) / width * 10);
    setRotationY(Math.abs(positionX) / width * 10);
  }
}
