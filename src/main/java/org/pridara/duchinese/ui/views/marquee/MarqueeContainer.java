/*
 * Pages horizontally over a MarqueeView by scrolling itself one page width at a time, and turns
 * touches into word-level drag events for a MarqueeListener. Touch x is shifted by currentPage
 * times the page width, so the marquee view's token lookup works in content coordinates. Most
 * setters pass straight through to the marquee view. Page-count changes reported by the marquee
 * view move the finished-lesson view onto the last page, and that view's repeat, study and dismiss
 * taps are forwarded to the listener. Both child views are looked up in onFinishInflate, so the
 * layout must contain both ids.
 */
package org.pridara.duchinese.ui.views.marquee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.util.Pair;
import androidx.core.view.GestureDetectorCompat;

import db.MarqueeDocument;

import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.util.ChineseFont;
import org.pridara.duchinese.util.Range;

public class MarqueeContainer extends FrameLayout
  implements MarqueeView.OnPageCountListener,
      MarqueeFinishedLessonView.FinishedLessonListener
{
  /**
   * Word and line indices passed here come from the marquee view's token lookup at the touched
   * content position.
   */
  public interface MarqueeListener {
    void onPageChanged(int pageCount);
    void onStudyTapped();
    void onRepeatTapped();
    void onDismissTapped();
    void onDragMove(int wordIndex, final Point touchPoint, final int touchedLineIndex,
        boolean dragVertical);
    void onDragStart(int wordIndex, final int touchedLineIndex);
    void onDragEnd(boolean cancelled, int wordIndex, final Point touchPoint);
    void onPageFling(boolean forward);
  }

  public interface ScrollCallback {
    void onFinished();
  }

  public MarqueeContainer(Context context, AttributeSet attrs) {
    super(context, attrs);

    gestureDetector = new GestureDetectorCompat(context, new GestureListener());
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    this.marqueeView = (MarqueeView) findViewById(R.id.marqueeView);
    this.marqueeView.setListener(this);
    finishedLessonView = (MarqueeFinishedLessonView) findViewById(R.id.finishedLessonView);
    finishedLessonView.setListener(this);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
    // Each layout reapplies currentPage without animation, so a page set before layout, or a
    // change in size, still leaves the right page in view.
    scrollToPage(currentPage, false, null);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev)
  {
    // Without a listener, touches are not consumed and pass on to the parent.
    if (this.listener == null) {
      return false;
    }

    gestureDetector.onTouchEvent(ev);

    // Compares the horizontal distance moved since the last event, in content coordinates, with
    // the upward distance moved. Moving 10 right and 3 up gives 10 > 3, which is true. Any
    // downward move is also true, because the right side goes negative.
    boolean xMove =
        Math.abs(ev.getX() + currentPage * marqueeView.getPageWidth() - lastTouchPoint.x)
            > lastTouchPoint.y - ev.getY();
    // Stored in content coordinates; getScreenPointForIndex reads it later.
    lastTouchPoint = new Point(
        (int) (ev.getX() + currentPage * marqueeView.getPageWidth()),
        (int) ev.getY());

    Pair<Integer, Integer> indices = getIndexAt(ev.getX(), ev.getY());
    int index = indices.first;
    int lineIndex = indices.second;

    switch (ev.getActionMasked()) {
    case MotionEvent.ACTION_DOWN:
      // Records the top of the touched line so later moves below it can be pulled back onto that
      // line.
      touchStartY = getLineTop(index, lineIndex);
      if (listener != null) {
        listener.onDragStart(index, lineIndex);
      }
      break;
    case MotionEvent.ACTION_POINTER_DOWN:
      break;
    case MotionEvent.ACTION_MOVE: {
          // -1 means no line has been recorded, for example when a move arrives without a
          // preceding down.
          if (touchStartY < 0) {
            touchStartY = getLineTop(index, lineIndex);
          }
          // When the finger is below the starting line and the move counts as horizontal, the
          // lookup is repeated at the start line's y, so dragging across keeps selecting on the
          // original line.
          if (ev.getY() > touchStartY && xMove) {
            indices = getIndexAt(ev.getX(), touchStartY);
            index = indices.first;
            lineIndex = indices.second;
          }
          Point touchPoint = new Point((int)ev.getRawX(), (int)ev.getRawY());
          if (listener != null) {
            listener.onDragMove(index, touchPoint, lineIndex, xMove);
          }
          break;
        }
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      Point touchPoint = new Point((int)ev.getRawX(), (int)ev.getRawY());
      if (listener != null) {
        listener.onDragEnd(ev.getActionMasked() == MotionEvent.ACTION_CANCEL,
            index, touchPoint);
      }
      // Clearing the start line makes the next gesture record its own.
      resetTouchStartY();
      break;
    }
    // Once a listener is set, every event is consumed, so the rest of the gesture keeps arriving
    // here.
    return true;
  }

  public void hideFinishedLessonView() {
    finishedLessonView.setVisibility(View.GONE);
  }

  public boolean shouldShowFinishedLesson() {
    return marqueeView.hasPageOverflow() && isOnLastPage();
  }

  public boolean isOnLastPage() {
    // A single page counts as the last one whatever currentPage holds.
    return  marqueeView.getPageCount() == 1 ||
        currentPage == marqueeView.getPageCount()-1;
  }

  public void reloadPages() {
    marqueeView.recycleBitmaps();
  }

  public void setAlwaysHiddenFinishedLessonView(boolean alwaysHidden) {
    marqueeView.setAlwaysHiddenFinishedLessonView(alwaysHidden);
  }

  public void setAutoTransliterationEnabled(boolean enabled) {
    marqueeView.setAutoTransliterationEnabled(enabled);
  }

  public void setCurrentPage(int currentPage) {
    this.currentPage = currentPage;
  }

  public void setFocusVisible(boolean visible) {
    marqueeView.setFocusVisible(visible);
  }

  public void setFont(ChineseFont font) {
    marqueeView.setFont(font);
  }

  public void setGrammarHighlightVisible(boolean visible) {
    marqueeView.setGrammarHighlightVisible(visible);
  }

  public void setHanziSize(int size) {
    marqueeView.setHanziSize(size);
  }

  public void setHighlightIndex(int highlightIndex) {
    if (this.highlightIndex != highlightIndex) {
      marqueeView.setHighlightIndex(highlightIndex);
      this.highlightIndex = highlightIndex;
    }
  }

  public void setHighlightRanges(List<Range> ranges) {
    marqueeView.setHighlightRanges(ranges);
  }

  public void setHighlightVisible(boolean visible) {
    marqueeView.setHighlightVisible(visible);
  }

  public void setHskHintsVisible(boolean visible) {
    marqueeView.setHskHintsVisible(visible);
  }

  public void setLessonStudied(boolean studied) {
    finishedLessonView.setLessonStudied(studied);
  }

  public void setListener(MarqueeListener listener) {
    this.listener = listener;
  }

  public void setPinyinSize(int size) {
    marqueeView.setPinyinSize(size);
  }

  public void setPinyinVisible(boolean visible) {
    marqueeView.setTransliterationVisible(visible);
  }

  public void setTransliterationMode(TransliterationMode mode) {
    marqueeView.setTransliterationMode(mode);
  }

  public void setUseTcHanzi(boolean useTcHanzi) {
    marqueeView.setUseTcHanzi(useTcHanzi);
  }

  public void setupWithMarqueeDocument(MarqueeDocument document) {
    marqueeView.setupWithMarqueeDocument(document);
  }

  @Override
  public void onPageCountChanged(int pageCount) {
    if (listener != null) {
      listener.onPageChanged(pageCount);
    }
    updateFinishedLessonPosition();
  }

  @Override
  public void onRepeat() {
    if (listener != null) {
      listener.onRepeatTapped();
    }
  }

  @Override
  public void onDismiss() {
    if (listener != null) {
      listener.onDismissTapped();
    }
  }

  @Override
  public void onStudy() {
    if (listener != null) {
      listener.onStudyTapped();
    }
  }

  public int getCurrentPage() {
    return currentPage;
  }

  public boolean getGrammarHighlightVisible() {
    return marqueeView.getGrammarHighlightVisible();
  }

  public boolean getHskHintsVisible() {
    return marqueeView.getHskHintsVisible();
  }

  public int getPageCount() {
    return marqueeView.getPageCount();
  }

  public boolean getPinyinVisible() {
    return marqueeView.getPinyinVisible();
  }

  public Point getScreenPointForIndex(int index, Rect boundingRect) {
    int [] loc = new int [2];
    int [] mloc = new int [2];
    getLocationOnScreen(loc);
    marqueeView.getLocationOnScreen(mloc);
    // Converts lastTouchPoint from this container's scrolled content coordinates into the marquee
    // view's coordinates, using the difference between the two views' screen positions minus the
    // current scroll.
    Point touchPoint = new Point(
      loc[0] - mloc[0] + lastTouchPoint.x - getScrollX(),
      loc[1] - mloc[1] + lastTouchPoint.y);
    Point center = marqueeView.getWordCenter(touchPoint, index, boundingRect);
    // The bounding rect and the centre are both shifted by the marquee view's screen position, so
    // the caller gets screen coordinates.
    if (boundingRect != null) {
        boundingRect.offset(mloc[0], mloc[1]);
    }
    center.offset(mloc[0], mloc[1]);
    return center;
  }

  public int getPageBreakIndex(int page) {
    List<Integer> breakIndices = marqueeView.getPageBreakIndices();
    // Returns -1 for a negative page, for no break list, or for a page past the last break.
    if (page < 0 || breakIndices == null || page > breakIndices.size()-1) {
      return -1;
    }

    return breakIndices.get(page);
  }

  public int getPageForIndex(int wordIndex) {
    List<Integer> breakIndices = marqueeView.getPageBreakIndices();
    if (breakIndices == null) {
      return 0;
    }

    // Counts the break indices at or below wordIndex, minus one. With breaks [0, 40, 85], word 50
    // counts 0 and 40, giving page 1. A word before the first break gives -1.
    int page = -1;
    for (Integer index : breakIndices) {
      if (index > wordIndex) {
        break;
      }
      ++page;
    }
    return page;
  }

  public void scrollToPage(int pageNum, boolean smooth,
      final ScrollCallback callback) {
    // currentPage changes at once, even while animating, so touches during the scroll map to the
    // target page.
    currentPage = pageNum;
    int pos = marqueeView.getPageWidth()*pageNum;
    if (smooth) {
      animateScrollTo(pos, callback);
    } else {
      scrollTo(pos, 0);
    }
  }

  private void updateFinishedLessonPosition() {
    int width = getMeasuredWidth();
    // Uses the container's measured width as the page width to place the view on the last page,
    // just below the text lines there.
    finishedLessonView.setX(width * (getPageCount() - 1));
    finishedLessonView.setY(marqueeView.getTextLinesHeightOnLastPage());

    // This only ever makes the view visible; only hideFinishedLessonView hides it again.
    if (!marqueeView.isAlwaysHiddenFinishedLesson()) {
      finishedLessonView.setVisibility(View.VISIBLE);
    }
  }

  private float getLineTop(int wordIndex, int lineIndex) {
    return marqueeView.getTokenTop(wordIndex, lineIndex);
  }

  private Pair<Integer, Integer> getIndexAt(float x, float y) {
    x += (currentPage * marqueeView.getPageWidth());
    Pair<Integer, Integer> indices =
        marqueeView.findTokenAt((int)x, (int)y);
    return indices;
  }

  private void resetTouchStartY() {
    touchStartY = -1;
  }

  private void animateScrollTo(int pos, final ScrollCallback callback) {
    // Animates the View scrollX property to the target over 300 ms.
    ObjectAnimator scrollAnim = ObjectAnimator.ofInt(this, "scrollX", pos);
    AnimatorSet set = new AnimatorSet();
    // Counts overlapping scroll animations. A callback runs only when its own animation ends with
    // none pending, so the callback of an earlier scroll that is overtaken does not run.
    ++pendingAnimations;
    set.addListener(new AnimatorListenerAdapter() {

      @Override
      public void onAnimationEnd(Animator animation) {
        --pendingAnimations;
        if (pendingAnimations == 0 && callback != null) {
          callback.onFinished();
        }
      }
    });
    set.setDuration(300);
    set.play(scrollAnim);
    set.start();
  }

  private MarqueeView marqueeView;
  private MarqueeFinishedLessonView finishedLessonView;
  private MarqueeListener listener;
  private Point lastTouchPoint = new Point();
  private int highlightIndex = -1;
  private int currentPage = 0;
  private int pendingAnimations = 0;
  private float touchStartY = -1;
  private GestureDetectorCompat gestureDetector;

  /**
   * onDown returns true so the detector keeps tracking the gesture and can report flings.
   */
  class GestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDown(MotionEvent e) {
      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
        float velocityY) {
      float vx = Math.abs(velocityX);
      // Horizontal speed must exceed 800 pixels per second; negative velocity, a leftward swipe,
      // means forward.
      if (vx > 800) {
        if (listener != null) {
          listener.onPageFling(velocityX < 0);
        }
        return true;
      }
      return false;
    }
  }
}
