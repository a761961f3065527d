/*
 * Draws a coloured underline beneath every word whose HSK level is known, with one colour per
 * level from HSK1 to HSK6. A one-pixel-wide gradient bitmap is built once and stretched under each
 * glyph, and a SCREEN colour filter tints it with the level colour. Glyph positions come from the
 * entries given to setMarqueeWords, and the vertical place comes from the font metrics set by
 * setHanziPaint. Both must be supplied, along with setMarqueeView, before anything is drawn.
 * setVisible fades the whole layer in or out.
 */
package org.pridara.duchinese.marquee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import b.g.e.a_2;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.Word;

public class MarqueeHskHintsView extends View {
  private Bitmap underlineBitmap;
  private int underlineHeight;
  private final Paint underlinePaint;
  private MarqueeView marqueeView;
  private Paint.FontMetricsInt fontMetrics;
  private int animDuration = getResources().getInteger(
      android.R.integer.config_shortAnimTime);

  private List<MarqueeEntry> words;
  private Rect bounds = new Rect();

  public MarqueeHskHintsView(Context context, AttributeSet attrs) {
    super(context, attrs);

    setWillNotDraw(false);

    // Thickness in dp; at density 2.0 this gives an underlineHeight of 6 px.
    int underlineThickness = 3;
    float scale = context.getResources().getDisplayMetrics().density;
    underlineHeight = (int) (underlineThickness * scale);

    underlinePaint = new Paint();

    underlineBitmap = createUnderlineBitmap();
  }

  /**
   * Vertical gradient from white, to black at 40% of the height, and back to white. It is drawn
   * later into a target rect, so the single pixel column stretches across each glyph.
   */
  private Bitmap createUnderlineBitmap() {
    Bitmap result = Bitmap.createBitmap(1, underlineHeight, Bitmap.Config.ARGB_8888);
    Paint paint = new Paint();
    Canvas canvas = new Canvas(result);

    paint.setShader(new LinearGradient(0, 0, 0, underlineHeight, new int[]{
        0xFFFFFFFF, 0xFF000000, 0xFFFFFFFF }, new float[]{ 0.0f, 0.4f, 1.0f },
        Shader.TileMode.CLAMP));

    canvas.drawRect(new RectF(0, 0, 1, underlineHeight), paint);
    return result;
  }

  /**
   * Under the SCREEN filter the black middle of the stripe takes the level colour and the white
   * edges stay white. A level outside HSK1–HSK6 returns early and leaves the filter set for the
   * previous word.
   */
  private void setPaintColor(Word.HskLevel hskLevel) {
    Context context = getContext();
    if (context == null) return;

    int colorId;
    switch (hskLevel) {
      case HSK1:
        colorId = R.color.newbie;
        break;
      case HSK2:
        colorId = R.color.elementary;
        break;
      case HSK3:
        colorId = R.color.intermediate;
        break;
      case HSK4:
        colorId = R.color.upperIntermediate;
        break;
      case HSK5:
        colorId = R.color.advanced;
        break;
      case HSK6:
        colorId = R.color.master;
        break;
      default:
        return;
    }

    int color = a_2.a(context, colorId);
    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
        color, PorterDuff.Mode.SCREEN);
    underlinePaint.setColorFilter(colorFilter);
  }

  public boolean isCurrentlyVisible() {
    return getVisibility() == VISIBLE;
  }

  @Override protected void onDraw(Canvas canvas) {
    if (marqueeView == null || words == null || underlinePaint == null || fontMetrics == null) {
      return;
    }

    for (int i = 0; i < words.size(); ++i) {
      MarqueeEntry entry = words.get(i);
      if (entry.hskLevel() == Word.HskLevel.UNKNOWN) {
        continue;
      }

      setPaintColor(entry.hskLevel());

      // MAX_VALUE makes the first glyph of a word start at its own x, since min then picks the
      // glyph position.
      int word_right = Integer.MAX_VALUE;

      for (MarqueeGlyph glyph : entry.glyphs) {
        // A glyph that begins a new line resets the carry-over, so the underline does not reach
        // back to the end of the previous line.
        if (glyph.startsLine) {
          word_right = Integer.MAX_VALUE;
        }

        // Start at the previous glyph's right edge so the gap between glyphs is underlined too
        int word_left = Math.min(word_right, glyph.bitmapPosition.x);

        // Example: a glyph at x 10, 20 px wide, ends at 30, so the next glyph at x 34 starts its
        // underline at 30. A glyph without a bitmap counts as zero width.
        word_right = glyph.bitmapPosition.x
            + ((glyph.bitmap != null) ? glyph.bitmap.getWidth() : 0);

        // The stripe starts at the descent line below the text baseline.
        int word_top = glyph.textPosition.y + fontMetrics.descent;

        bounds.set(word_left, word_top, word_right, word_top + underlineHeight);
        canvas.drawBitmap(underlineBitmap, null, bounds, underlinePaint);
      }
    }
  }

  public void setHanziPaint(Paint paint) {
    // Metrics are read once; later changes to the paint need another call.
    this.fontMetrics = paint.getFontMetricsInt();
  }

  public void setMarqueeView(MarqueeView marqueeView) {
    this.marqueeView = marqueeView;
  }

  public void setMarqueeWords(List<MarqueeEntry> words) {
    this.words = words;
    invalidate();
  }

  public void setVisible(boolean visible) {
    if (visible) {
      // Each show restarts from full transparency, even if the view was already visible.
      setAlpha(0f);
      setVisibility(View.VISIBLE);
      // The null listener removes any hide listener left on this view's animator, which would
      // otherwise set the view GONE at the end of the fade-in.
      animate()
          .alpha(1f)
          .setDuration(animDuration)
          .setListener(null);
    } else {
      // The view turns GONE only when the fade-out ends, so it keeps its place in layout while
      // fading.
      animate()
          .alpha(0f)
          .setDuration(animDuration)
          .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              setVisibility(View.GONE);
            }
          });
    }
  }
}
