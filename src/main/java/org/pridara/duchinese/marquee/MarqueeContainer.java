/*
 * Hosts MarqueeView and lays its content out as horizontal pages, scrolled to page * pageWidth.
 * Touch events are shifted by the current page offset and sent to MarqueeView's hit test, and the
 * resulting word and line go to a MarqueeListener as press, drag and release callbacks. Horizontal
 * flings faster than 800 px/s report page turns. goToPage jumps or animates between pages, and the
 * page-break indices map words to pages and back. Display toggles pass straight through to
 * MarqueeView.
 */
package org.pridara.duchinese.marquee;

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
import android.widget.FrameLayout;

import androidx.core.util.Pair;
import androidx.core.view.GestureDetectorCompat;

import java.util.List;

import org.pridara.duchinese.R;

/**
 * Root container for {@link MarqueeView} that also handles its touch input.
 */
public class MarqueeContainer extends FrameLayout implements MarqueeView.PageCountListener {
  public interface MarqueeListener {
    void onPageSelected(int page);
    void onWordPressed(int word, int line);
    void onWordDragged(int word, Point delta, int line, boolean vertical);
    void onPageFlung(boolean next);
    void onWordReleased(boolean cancelled, int word, Point delta);
  }

  public interface PageScrollCallback {
    void onScrollEnd();
  }

  private GestureDetectorCompat gestureDetector;
  private MarqueeView marqueeView;
  private MarqueeListener listener;

  /**
   * The last touch in content coordinates, with the page offset added to x; getWordPosition starts
   * from it.
   */
  private Point touchPoint = new Point();
  /**
   * Cached so that setting the same index again skips the MarqueeView call.
   */
  private int highlightIndex = -1;
  private int currentPage = 0;

  /**
   * Number of page scroll animations in progress.
   */
  private int activeAnimations = 0;

  public MarqueeContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
    gestureDetector = new GestureDetectorCompat(context, new GestureHandler());
  }

  public int getCurrentPage() {
    return currentPage;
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

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    marqueeView = (MarqueeView) findViewById(R.id.marquee_view);
    marqueeView.setListener(this);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Reapplies the scroll for the current page after each layout, because the page width may have
    // changed; it does so without animation.
    goToPage(currentPage, false, null);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Without a listener the event is not consumed.
    if (listener == null) {
      return false;
    }
    gestureDetector.onTouchEvent(event);

    // Compared with touchPoint before it is overwritten below, so this must come first. vertical
    // is true when the horizontal distance is larger: xDist 30 and yDist 10 give true.
    float xDist = event.getX() + currentPage * marqueeView.getPageWidth() - touchPoint.x;
    float yDist = touchPoint.y - event.getY();
    boolean vertical = Math.abs(xDist) > Math.abs(yDist);

    int pageOffset = currentPage * marqueeView.getPageWidth();
    int xScrolled = (int) (event.getX() + pageOffset);
    touchPoint = new Point(xScrolled, (int) event.getY());

    Pair<Integer, Integer> index = resolveTouchPosition(event);
    int elementIndex = index.first;
    int lineIndex = index.second;

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        if (listener != null) {
          listener.onWordPressed(elementIndex, lineIndex);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        // delta carries the raw screen position of the pointer, not a difference.
        Point delta = new Point((int) event.getRawX(), (int) event.getRawY());
        if (listener != null) {
          listener.onWordDragged(elementIndex, delta, lineIndex, vertical);
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        delta = new Point((int) event.getRawX(), (int) event.getRawY());
        if (listener != null) {
          // The first argument is true only for ACTION_CANCEL, so a gesture taken away from the
          // view is distinguished from a lift.
          listener.onWordReleased(event.getActionMasked() == MotionEvent.ACTION_CANCEL,
              elementIndex, delta);
        }
        break;
    }
    return true;
  }

  public void setHighlightIndex(int highlightIndex) {
    if (this.highlightIndex != highlightIndex) {
      marqueeView.setHighlightIndex(highlightIndex);
      this.highlightIndex = highlightIndex;
    }
  }

  public void setHighlightVisible(boolean visible) {
    marqueeView.setHighlightVisible(visible);
  }

  public void setHskHintsVisible(boolean visible) {
    marqueeView.setHskHintsVisible(visible);
  }

  public void setListener(MarqueeListener listener) {
    this.listener = listener;
  }

  public void setPinyinVisible(boolean visible) {
    marqueeView.setPinyinVisible(visible);
  }

  public void setupWithMarqueeDocument(MarqueeDocument document) {
    marqueeView.setupWithMarqueeDocument(document);
  }

  private Pair<Integer, Integer> resolveTouchPosition(MotionEvent event) {
    float pageOffset = currentPage * marqueeView.getPageWidth();
    float xTouch = event.getX() + pageOffset;
    return marqueeView.findWordAt((int) xTouch, (int) event.getY());
  }

  public int getWordIndexOfPage(int pageIndex) {
    List<Integer> index = marqueeView.getPageBreakIndices();
    // Out-of-range page numbers give -1 instead of throwing.
    if (pageIndex < 0 || pageIndex > index.size() - 1) {
      return -1;
    } else {
      return index.get(pageIndex);
    }
  }

  public int getPageOfWord(int wordIndex) {
    int pageIndex = -1;
    List<Integer> pageBreakIndices = marqueeView.getPageBreakIndices();
    // With no page breaks computed yet, every word is on page 0.
    if (pageBreakIndices == null) {
      return 0;
    }
    // O(n)
    for (int breakIndex : pageBreakIndices) {
      if (breakIndex > wordIndex) {
        break;
      }
      pageIndex++;
    }
    return pageIndex;
  }

  public Point getWordPosition(int wordIndex, Rect rect) {
    int[] containerOffset = new int[2];
    int[] pageOffset = new int[2];

    getLocationOnScreen(containerOffset);
    marqueeView.getLocationOnScreen(pageOffset);

    // Turns the stored touch into MarqueeView coordinates by adding the container-to-view screen
    // offset and removing the current scroll.
    Point point = new Point(
        containerOffset[0] - pageOffset[0] + touchPoint.x - getScrollX(),
        containerOffset[1] - pageOffset[1] + touchPoint.y);
    Point drawPoint = marqueeView.getLinePosition(point, wordIndex, rect);
    if (rect != null) {
      // The rect and the returned point are moved back into screen coordinates by the view's
      // screen origin.
      rect.offset(pageOffset[0], pageOffset[1]);
    }
    drawPoint.offset(pageOffset[0], pageOffset[1]);
    return drawPoint;
  }

  class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // Only horizontal speed counts. A negative velocity, a leftward swipe, asks for the next
      // page.
      if (Math.abs(velocityX) > 800) {
        if (listener != null) {
          listener.onPageFlung(velocityX < 0);
        }
        return true;
      } else {
        return false;
      }
    }
  }

  public void goToPage(int pageIndex, boolean animate, PageScrollCallback callback) {
    // currentPage changes at once, even while the animation is still running.
    currentPage = pageIndex;
    int scrollX = pageIndex * marqueeView.getPageWidth();
    // When the scroll already matches, nothing runs and the callback is not invoked.
    if (getScrollX() != scrollX) {
      if (animate) animatePageScroll(scrollX, callback);
      else scrollTo(scrollX, 0);
    }
  }

  private void animatePageScroll(int scrollX, final PageScrollCallback callback) {
    ObjectAnimator translate = ObjectAnimator.ofInt(this, "scrollX", scrollX);
    AnimatorSet set = new AnimatorSet();

    // Counting the scrolls in flight means overlapping page scrolls call their callback only when
    // the last one finishes.
    activeAnimations++;
    set.addListener(new AnimatorListenerAdapter() {
      private boolean cancelled = false;

      @Override
      public void onAnimationEnd(Animator animation) {
        // A cancelled animator also receives onAnimationEnd; the flag keeps it from decrementing
        // the count a second time.
        if (cancelled) {
          return;
        }
        activeAnimations--;
        if (activeAnimations == 0 && callback != null) {
          callback.onScrollEnd();
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        cancelled = true;
        activeAnimations--;
        if (activeAnimations == 0 && callback != null) {
          callback.onScrollEnd();
        }
      }
    });
    set.setDuration(300);
    set.play(translate);
    set.start();
  }

  /**
   * Frees the marquee view's bitmaps.
   */
  public void clearMarquee() {
    marqueeView.recycleBitmaps();
  }

  @Override
  public void onPageCountChanged(int pageCount) {
    if (listener != null) {
      // Passes the new page count through onPageSelected.
      listener.onPageSelected(pageCount);
    }
  }
}
