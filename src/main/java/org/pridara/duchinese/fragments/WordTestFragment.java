/*
 * Runs a flashcard review session. It loads either shuffled due words, capped by the daily goal,
 * or cram words, and works through a queue whose last element is the card on screen. Answers come
 * from buttons or from swiping the top card, and each one is snapshotted for undo before it
 * changes anything. Outside cram mode the grade is also saved to WordStore. The queue, the undo
 * snapshots and the mode survive recreation through the saved-instance bundle. Cards can speak
 * their words through TextToSpeech, and the finished word ids go to the host activity.
 */
package org.pridara.duchinese.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.UserAccount;
import org.pridara.duchinese.models.Word;
import org.pridara.duchinese.storage.WordStore;
import org.pridara.duchinese.util.ActivityUtils;
import org.pridara.duchinese.util.LogUtils;
import org.pridara.duchinese.views.FlashcardView;
import org.pridara.duchinese.views.PanGestureView;
import org.pridara.duchinese.views.ProgressBar;

public class WordTestFragment extends Fragment
    implements PanGestureView.PanListener, FlashcardView.PlayListener {

  /**
   * Every word in the session. Its size is the progress total, and its ids are what get reported
   * when the session finishes.
   */
  private List<Word> words;
  /**
   * Queue of unanswered words. The current card is the last element and the upcoming card is the
   * second-to-last.
   */
  private List<Word> remainingWords;
  private WordTestListener listener;
  private WordStore wordStore;
  /**
   * Latest card animator, kept so showFront can cancel it when a new drag begins;
   * EntranceAnimationListener also writes it.
   */
  ViewPropertyAnimator currentAnimator;
  private ProgressBar progressBar;
  private FlashcardView backCard;
  private FlashcardView animationCard;
  private View forgotButton;
  private View rememberedButton;
  private View infoButton;
  private View easyButton;
  private View rememberedHighlight;
  private View forgotHighlight;
  private View finishReviewView;
  private TextView remainingText;
  private TextToSpeech textToSpeech;

  // Snapshots of reviewed words, used to undo answers.
  private ArrayList<ActionHistory> actionHistories = new ArrayList<>();
  private boolean firstResume = true;
  /**
   * Set on the Handler's thread once the speech language is set. onCreateView reads it so that
   * cards created after TextToSpeech is ready still get voice.
   */
  private boolean voiceReady = false;
  private boolean cramMode = false;

  public interface WordTestListener {
    void onWordInfoRequested(Word word);

    void onWordTestFinished(final int[] wordIds);
  }

  /**
   * Holds a word's scheduling fields as they were before a grade, plus whether that grade was
   * high. restoreTo writes the fields back, and cram-mode undo uses highGrade to tell whether the
   * word was requeued at the front.
   */
  private static class ActionHistory implements Parcelable {
    public int wordId;
    private Long lastReviewed;
    private int previousStatus;
    private int previousLevel;
    private float previousEase;
    private int previousInterval;
    private boolean highGrade;

    public static final Parcelable.Creator<ActionHistory> CREATOR =
        new Parcelable.Creator<ActionHistory>() {
          public ActionHistory createFromParcel(Parcel in) {
            return new ActionHistory(in);
          }

          public ActionHistory[] newArray(int size) {
            return new ActionHistory[size];
          }
        };

    public ActionHistory(Word word, boolean highGrade) {
      this.wordId = word.getId();
      this.lastReviewed = word.getLastReviewed();
      this.previousStatus = word.getStatus();
      this.previousLevel = word.getLevel();
      this.previousEase = word.getEase();
      this.previousInterval = word.getInterval();
      this.highGrade = highGrade;
    }

    public void restoreTo(Word word) {
      word.setLastReviewed(lastReviewed);
      word.setStatus(previousStatus);
      word.setLevel(previousLevel);
      word.setEase(previousEase);
      word.setInterval(previousInterval);
    }

    public int getWordId() {
      return wordId;
    }

    public boolean isHighGrade() {
      return highGrade;
    }

    /**
     * The write order must match the Parcel constructor field for field. lastReviewed goes through
     * writeValue so that a null Long survives the round trip.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
      out.writeInt(wordId);
      out.writeValue(lastReviewed);
      out.writeInt(previousStatus);
      out.writeInt(previousLevel);
      out.writeFloat(previousEase);
      out.writeInt(previousInterval);
      out.writeInt(highGrade ? 1 : 0);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    protected ActionHistory(Parcel in) {
      this.wordId = in.readInt();
      this.lastReviewed = (Long) in.readValue(Long.class.getClassLoader());
      this.previousStatus = in.readInt();
      this.previousLevel = in.readInt();
      this.previousEase = in.readFloat();
      this.previousInterval = in.readInt();
      this.highGrade = in.readInt() != 0;
    }
  }

  /**
   * Sends the id of every session word, answered or not and in words order, then logs an analytics
   * event. After onDetach the listener is null and nothing is sent.
   */
  private void reportFinished() {
    if (listener != null) {
      int[] wordIds = new int[words.size()];
      for (int i = 0; i < words.size(); ++i) {
        wordIds[i] = words.get(i).getId();
      }

      listener.onWordTestFinished(wordIds);
      FlurryAgent.logEvent(getString(R.string.flurry_event_word_test_finished));
    }
  }

  private void loadCramWords() {
    words = wordStore.getCramWords();
    remainingWords = new ArrayList<>(words);
    Collections.shuffle(remainingWords);
  }

  /**
   * Keeps a shuffled slice of the due words sized by the daily goal. With a goal of 20, 15
   * reviewed today and 30 due, the limit is 5, so 5 words are kept. With 25 reviewed today the
   * limit is 0, yet 20 words are still offered. A goal of 0 means no cap.
   */
  private void loadNormalWords() {
    words = wordStore.getDueWords();
    Collections.shuffle(words);

    int availableToday = words.size();

    int goal = UserAccount.getInstance(getContext()).getDailyGoal();
    int todaysCount = wordStore.getReviewedTodayCount();
    int limitForToday =
        goal != 0 ? Math.min(Math.max(0, goal - todaysCount), availableToday) : availableToday;

    if (limitForToday == 0) {
      // We've already reached our daily goal
      if (availableToday > goal) {
        // But there are some cards due, anyway. So we do a manageable number.
        words = words.subList(0, goal);
      }
    } else {
      // Limit the daily ones down to our goal
      if (availableToday > limitForToday) {
        words = words.subList(0, limitForToday);
      }
    }

    remainingWords = new ArrayList<>(words);
  }

  /**
   * The engine reports readiness through onInit. setLanguage then runs on a worker thread, and its
   * outcome is posted through a Handler created inside onInit, so the card views are only touched
   * on that Handler's thread.
   */
  private void initTextToSpeech() {
    textToSpeech =
        new TextToSpeech(
            getContext(),
            new TextToSpeech.OnInitListener() {
              @Override
              public void onInit(int status) {
                // Set the language on a background thread and enable voice
                // on the cards once it is ready.
                final Handler resultHandler = new Handler();
                new Thread(
                        new Runnable() {
                          @Override
                          public void run() {
                            int result = textToSpeech.setLanguage(Locale.CHINA);

                            // Non-negative setLanguage results mean the language is usable; on a
                            // negative result voice stays disabled.
                            if (result >= 0) {
                              textToSpeech.setSpeechRate(0.75f);
                              resultHandler.post(
                                  new Runnable() {
                                    @Override
                                    public void run() {
                                      voiceReady = true;
                                      if (animationCard != null) {
                                        animationCard.setVoiceEnabled(true);
                                      }
                                      if (backCard != null) {
                                        backCard.setVoiceEnabled(true);
                                      }
                                    }
                                  });
                            }
                          }
                        })
                    .start();
              }
            });
  }

  /**
   * Returns the word that lies beneath the current card. In cram mode with one word left, this is
   * the current word itself, because a wrong answer puts it back in the queue; otherwise the queue
   * needs at least two words.
   */
  private Word getUpcomingWord() {
    if (cramMode && remainingWords.size() == 1) {
      return remainingWords.get(0);
    }

    return remainingWords.get(remainingWords.size() - 2);
  }

  /**
   * Nudges the top card by 1/16 of the view width and 1/32 of its height over 300 ms, and the
   * listener chain then brings it back. With one word left, backCard itself moves, since no card
   * lies beneath it; otherwise a copy on animationCard moves.
   */
  private void playEntranceAnimation() {
    if (getView() == null) {
      return;
    }

    boolean isSingleRemaining = remainingWords.size() == 1;
    FlashcardView curCard = isSingleRemaining ? backCard : animationCard;

    if (!isSingleRemaining) {
      curCard.setupWithCard(backCard);
    }

    curCard.applyOffset(0, 0);
    curCard.setVisibility(View.VISIBLE);
    currentAnimator =
        curCard
            .animateOffset(getView().getWidth() / 16, getView().getHeight() / 32)
            .setDuration(300)
            .setListener(new EntranceAnimationListener(this, curCard, isSingleRemaining));
  }

  /**
   * If the queue is empty, the finish screen is showing, so it is hidden first. With no history,
   * the card just flips back to its question.
   */
  private void undoLastAction() {
    if (remainingWords.size() == 0) {
      setControlsVisible(false);
    }

    if (actionHistories.size() == 0) {
      // We just bounce the card back to the question
      backCard.resetToQuestion();
      return;
    }

    ActionHistory history = actionHistories.remove(actionHistories.size() - 1);

    // The word is reloaded from the store so that the restored fields overwrite the saved grade.
    Word word = wordStore.getWordById(history.getWordId());
    if (word != null) {
      history.restoreTo(word);
      wordStore.saveWord(word);

      if (cramMode && !history.isHighGrade()) {
        // In cram mode, incorrect answers get reinserted, so in order to undo
        // them, we need to pull them back to the top of the list.
        remainingWords.remove(0);
        remainingWords.add(word);
      } else {
        // In other cases, undoing just adds us back to the end of the list
        remainingWords.add(word);
        updateProgress();
      }

      // Both branches append the restored word last, so it becomes the current card again.
      backCard.setupWithWord(getCurrentWord());
    }
  }

  private void updateProgress() {
    int remaining = remainingWords.size();
    int total = words.size();

    // Maps the remaining count onto 0.1 to 1.0. For example, 5 of 10 left gives 1 - 4.5/10 = 0.55,
    // and none left gives 1.0.
    float progress = 1.0f - ((float) remaining * 0.9f) / total;
    progressBar.setProgress(progress);

    String remainingString =
        String.format(getString(R.string.words_practice_remaining), remaining);
    remainingText.setText(remainingString);
  }

  /**
   * Flies a copy of the current card off to the right when remembered and to the left otherwise,
   * then loads the upcoming word into backCard. Callers run this before recordAnswer, so
   * getUpcomingWord still finds the current word at the end of the queue.
   */
  private void animateCardOut(boolean remembered) {
    animationCard.clearAnimation();
    animationCard.applyOffset(0, 0);
    animationCard.setVisibility(View.VISIBLE);

    int distance = remembered ? getCardSwipeDistance() : -getCardSwipeDistance();
    animationCard.setupWithCard(backCard);
    animationCard.setVisibility(View.VISIBLE);
    currentAnimator =
        animationCard
            .animateOffset(distance, 0)
            .setDuration(400)
            .setListener(
                new AnimatorListenerAdapter() {
                  @Override
                  public void onAnimationEnd(Animator animation) {
                    animationCard.setVisibility(View.INVISIBLE);
                  }
                });

    // On the last word outside cram mode nothing follows, so backCard is hidden instead.
    if (cramMode || remainingWords.size() != 1) {
      backCard.setupWithWord(getUpcomingWord());
    } else {
      backCard.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Here visible refers to the finish screen. True shows it, hides both cards and stops the
   * grading buttons taking clicks; false reverses all of that and recentres the animation card.
   */
  private void setControlsVisible(boolean visible) {
    finishReviewView.setVisibility(visible ? View.VISIBLE : View.GONE);
    backCard.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    if (!visible) {
      animationCard.applyOffset(0, 0);
    }
    animationCard.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    easyButton.setClickable(!visible);
    forgotButton.setClickable(!visible);
    infoButton.setClickable(!visible);
    rememberedButton.setClickable(!visible);
  }

  // If we just reviewed the last word, shows the finish review screen
  private void showFinishedIfEmpty() {
    if (remainingWords.size() == 0) {
      setControlsVisible(true);
    }
  }

  private Word getCurrentWord() {
    return remainingWords.get(remainingWords.size() - 1);
  }

  /**
   * The grading buttons ignore presses on an empty queue and pass their grade: easy 5, remembered
   * 4, forgot 2.
   */
  private void onEasyPressed() {
    if (remainingWords.size() == 0) return;

    animateCardOut(true);
    recordAnswer(5);
  }

  private void onForgotPressed() {
    if (remainingWords.size() == 0) return;

    animateCardOut(false);
    recordAnswer(2);
  }

  private void onRememberedPressed() {
    if (remainingWords.size() == 0) return;

    animateCardOut(true);
    recordAnswer(4);
  }

  private void onInfoPressed() {
    if (remainingWords.size() == 0) return;

    if (listener != null) {
      listener.onWordInfoRequested(getCurrentWord());
    }
  }

  /**
   * With no words loaded there is nothing to report, so the host activity is finished directly.
   */
  private void onFinishReviewPressed() {
    if (words.size() != 0) {
      reportFinished();
    } else {
      if (getActivity() != null) {
        getActivity().finish();
      }
    }
  }

  /**
   * One and a half view widths, which carries a card fully off screen; 0 when there is no view.
   */
  private int getCardSwipeDistance() {
    return getView() != null ? getView().getWidth() * 3 / 2 : 0;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (textToSpeech != null) {
      textToSpeech.shutdown();
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  /**
   * Only the first call schedules the entrance animation, 400 ms later. Every call reports the
   * session's word count.
   */
  @Override
  public void c0() {
    super.c0();

    if (firstResume) {
      firstResume = false;

      // Play the entrance animation after a short delay.
      new Handler()
          .postDelayed(
              new Runnable() {
                @Override
                public void run() {
                  playEntranceAnimation();
                }
              },
              400);
    }

    ActivityUtils.reportWordCount(getContext(), words.size());
  }

  /**
   * Ends the timed analytics event for the word test.
   */
  @Override
  public void d0() {
    super.d0();
    FlurryAgent.endTimedEvent(getString(R.string.flurry_event_word_test));
  }

  /**
   * Grades of 3 or more count as high; anything lower counts as low.
   */
  private void recordAnswer(int grade) {
    if (grade >= 3) {
      recordHighGrade(grade);
    } else {
      recordLowGrade(grade);
    }
  }

  /**
   * The snapshot is taken before any change so that undo can restore it. Outside cram mode the
   * grade is saved and the word leaves the queue. In cram mode nothing is saved and the word moves
   * from the end to the front, so [A, B, C] becomes [C, A, B] and B is current.
   */
  private void recordLowGrade(int grade) {
    Word word = getCurrentWord();
    actionHistories.add(new ActionHistory(word, false));

    if (!cramMode) {
      word.recordGrade(grade);
      wordStore.saveWord(word);
      remainingWords.remove(remainingWords.size() - 1);
      updateProgress();
      showFinishedIfEmpty();
    } else {
      // In cram mode, incorrect answers go back into the
      // queue at the first position
      remainingWords.remove(remainingWords.size() - 1);
      remainingWords.add(0, word);
    }
  }

  /**
   * In cram mode the grade is not saved to the store, but the word still leaves the queue.
   */
  private void recordHighGrade(int grade) {
    Word word = getCurrentWord();
    actionHistories.add(new ActionHistory(word, true));

    if (!cramMode) {
      word.recordGrade(grade);
      wordStore.saveWord(word);
    }

    remainingWords.remove(remainingWords.size() - 1);
    updateProgress();
    showFinishedIfEmpty();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    wordStore = WordStore.getInstance(getContext());

    words = new ArrayList<>();
    remainingWords = new ArrayList<>();

    if (savedInstanceState != null) {
      int[] allWordIds = savedInstanceState.getIntArray("AllWordIds");
      Set<Integer> remainingWordIds = new HashSet<>();
      for (int idNumber : savedInstanceState.getIntArray("RemainingWordIds")) {
        remainingWordIds.add(idNumber);
      }

      // Words come back in cursor order, and only ids found in the saved remaining set join the
      // queue.
      Cursor wordCursor = wordStore.getWordsByIds(allWordIds, null);
      while (wordCursor.moveToNext()) {
        Word word = WordStore.wordFromCursor(wordCursor);
        words.add(word);
        if (remainingWordIds.contains(word.getId())) {
          remainingWords.add(word);
        }
      }
      wordCursor.close();

      Collections.shuffle(remainingWords);

      // Keep the previously current word on top of the shuffled list.
      int[] originalOrder = savedInstanceState.getIntArray("RemainingWordIds");
      // Saved ids are in queue order, so the last one was the current card. It is null only when
      // the queue is empty, and then the loop below does not run.
      Integer topWordId = originalOrder.length > 0 ? originalOrder[originalOrder.length - 1] : null;
      for (Word word : remainingWords) {
        if (word.getId() == topWordId) {
          // Breaking straight after the remove and add keeps the for-each from advancing over a
          // list it has just changed.
          remainingWords.remove(word);
          remainingWords.add(word);
          break;
        }
      }

      actionHistories = savedInstanceState.getParcelableArrayList("ActionHistories");
      cramMode = savedInstanceState.getBoolean("CramMode", false);
    } else {
      // On a fresh start, an intent extra decides whether this is a cram session.
      Intent intent = getActivity().getIntent();
      if (intent != null) {
        cramMode = intent.getBooleanExtra("org.pridara.duchinese.CRAM_MODE", false);
      }

      if (!cramMode) {
        loadNormalWords();
      } else {
        loadCramWords();
      }
    }

    // The speech engine starts for both fresh and restored sessions.
    initTextToSpeech();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    int[] allIds = new int[words.size()];
    for (int i = 0; i < allIds.length; ++i) {
      allIds[i] = words.get(i).getId();
    }

    // Remaining ids are kept in queue order so that a restore can find the current card as the
    // last id.
    int[] remainingIds = new int[remainingWords.size()];
    for (int i = 0; i < remainingIds.length; ++i) {
      remainingIds[i] = remainingWords.get(i).getId();
    }

    savedInstanceState.putIntArray("AllWordIds", allIds);
    savedInstanceState.putIntArray("RemainingWordIds", remainingIds);
    savedInstanceState.putParcelableArrayList("ActionHistories", actionHistories);
    savedInstanceState.putBoolean("CramMode", cramMode);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_word_test, container, false);

    view.findViewById(R.id.tap_catcher)
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // We just consume taps here. We don't actually do anything
                // with them.
              }
            });

    view.findViewById(R.id.practice_undo)
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                undoLastAction();
              }
            });

    forgotButton = view.findViewById(R.id.practice_forgot);
    forgotButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onForgotPressed();
          }
        });

    rememberedButton = view.findViewById(R.id.practice_remembered);
    rememberedButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onRememberedPressed();
          }
        });

    infoButton = view.findViewById(R.id.practice_info);
    infoButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onInfoPressed();
          }
        });

    easyButton = view.findViewById(R.id.practice_easy);
    View cramControl = view.findViewById(R.id.practice_cram);
    // In cram mode the easy button turns INVISIBLE, so it keeps its layout space, and the cram
    // control is shown; the easy listener is attached only outside cram mode.
    easyButton.setVisibility(cramMode ? View.INVISIBLE : View.VISIBLE);
    cramControl.setVisibility(cramMode ? View.VISIBLE : View.GONE);
    if (!cramMode) {
      easyButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onEasyPressed();
            }
          });
    }

    rememberedHighlight = view.findViewById(R.id.practice_remembered_highlight);
    forgotHighlight = view.findViewById(R.id.practice_forgot_highlight);

    backCard = (FlashcardView) view.findViewById(R.id.flashcard_back);
    // backCard shows the current word, while animationCard stays hidden on top until a drag or an
    // animation needs it.
    if (remainingWords.size() != 0) {
      backCard.setupWithWord(getCurrentWord());
    }
    backCard.setClickable(true);
    backCard.setListener(this);
    // voiceReady may already be true if TextToSpeech was ready before this view was created.
    backCard.setVoiceEnabled(voiceReady);

    animationCard = (FlashcardView) view.findViewById(R.id.flashcard_animation);
    animationCard.bringToFront();
    animationCard.setClickable(false);
    animationCard.setVisibility(View.INVISIBLE);
    animationCard.setListener(this);
    animationCard.setVoiceEnabled(voiceReady);

    PanGestureView panView = (PanGestureView) view.findViewById(R.id.pan_gesture_view);
    panView.setPanListener(this);

    progressBar = (ProgressBar) view.findViewById(R.id.practice_progress_bar);
    remainingText = (TextView) view.findViewById(R.id.practice_remaining);

    finishReviewView = view.findViewById(R.id.practice_finish_review);
    finishReviewView.setVisibility(View.GONE);
    view.findViewById(R.id.practice_finish_review_button)
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                onFinishReviewPressed();
              }
            });

    // Sets the starting progress, and shows the finish screen at once if the queue is empty, for
    // example when nothing is due.
    updateProgress();
    showFinishedIfEmpty();

    return view;
  }

  /**
   * Acts only when the deleted word is the current card. The card flies off to the left and the
   * word leaves both words and the queue, so the total behind the progress shrinks as well. No
   * undo snapshot is recorded.
   */
  public void onWordDeleted(final int wordId) {
    int currentWordId = getCurrentWord().getId();
    if (wordId != currentWordId) {
      LogUtils.log("WordTest: Deleted word was not current word");
      return;
    }

    animateCardOut(false);
    for (int i = 0; i < words.size(); ++i) {
      if (words.get(i).getId() == wordId) {
        words.remove(i);
        break;
      }
    }

    remainingWords.remove(remainingWords.size() - 1);
    updateProgress();
    showFinishedIfEmpty();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // The host context must implement WordTestListener, or attaching throws.
    if (context instanceof WordTestListener) {
      listener = (WordTestListener) context;
    } else {
      throw new RuntimeException(
          context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  /**
   * Ignored until voice is ready. QUEUE_FLUSH cuts off any word still being spoken, and API 21 and
   * above take the four-argument speak.
   */
  @Override
  public void onPlay(String hanzi) {
    if (!voiceReady) {
      return;
    }
    if (Build.VERSION.SDK_INT >= 21) {
      textToSpeech.speak(hanzi, TextToSpeech.QUEUE_FLUSH, null, null);
    } else {
      textToSpeech.speak(hanzi, TextToSpeech.QUEUE_FLUSH, null);
    }
  }

  @Override
  public void showFront() {
    if (remainingWords.size() == 0) {
      return;
    }
    if (currentAnimator != null) {
      currentAnimator.cancel();
      currentAnimator = null;
    }
    animationCard.setupWithCard(backCard);
    animationCard.applyOffset(0, 0);
    animationCard.setVisibility(View.VISIBLE);
    if (!cramMode && remainingWords.size() == 1 && backCard.getVisibility() == View.VISIBLE) {
      backCard.setVisibility(View.INVISIBLE);
    } else {
      backCard.setupWithWord(getUpcomingWord());
    }
  }

  @Override
  public void onPanMoved(int dx, int dy) {
    if (getView() == null) {
      return;
    }
    if (remainingWords.size() == 0) {
      return;
    }

    animationCard.applyOffset(dx, dy);

    // 2·dx/width sets the highlight alpha: a rightward drag of a quarter width gives 0.5 on the
    // remembered highlight, and leftward drags light the forgot highlight.
    float rememberedProgress = (2 * (float) dx) / getView().getWidth();
    updateHighlights(rememberedProgress);
  }

  @Override
  public void onPanReleased(int dx, int dy) {
    if (getView() == null) {
      return;
    }

    if (remainingWords.size() == 0) {
      return;
    }

    // Drags shorter than 20% of the view width snap back over 300 ms and hand the card back to
    // backCard; longer drags count as an answer.
    if (Math.abs(dx) < getView().getWidth() * 0.20) {
      currentAnimator =
          animationCard
              .animateOffset(0, 0)
              .setDuration(300)
              .setListener(
                  new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                      backCard.setupWithCard(animationCard);
                      if (backCard.getVisibility() == View.INVISIBLE) {
                        backCard.setVisibility(View.VISIBLE);
                      }
                      animationCard.setVisibility(View.INVISIBLE);
                    }
                  });
    } else {
      int cardDx = getCardSwipeDistance();
      if (dx <= 0) {
        cardDx *= -1;
      }
      // Keeps the drag's slope. With a width of 1000, dx -300 and dy 60, cardDx is -1500 and
      // cardDy is -1500·60/-300 = 300.
      int cardDy = cardDx * dy / dx;

      currentAnimator =
          animationCard
              .animateOffset(cardDx, cardDy)
              .setDuration(400)
              .setListener(
                  new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                      animationCard.setVisibility(View.INVISIBLE);
                    }
                  });

      // A left swipe grades 2 and a right swipe grades 4. Unlike the buttons, this path relies on
      // showFront having already loaded backCard.
      if (dx < 0) {
        recordAnswer(2);
      } else {
        recordAnswer(4);
      }
    }

    // Clears both highlights once the card is released.
    updateHighlights(0);
  }

  private void updateHighlights(float rememberedProgress) {
    rememberedHighlight.setAlpha(Math.max(0, rememberedProgress));
    forgotHighlight.setAlpha(Math.max(0, -rememberedProgress));
  }
}
