/*
 * Draws each glyph's pinyin centred above its character. It uses the paint from setPaint and the
 * hanzi font size from the MarqueeView given by setMarqueeView. Words come from setMarqueeWords;
 * entries without pinyin and glyphs whose pinyin is null are skipped. setVisible fades the layer
 * in or out.
 */
package org.pridara.duchinese.marquee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import org.pridara.duchinese.R;

public class MarqueePinyinView extends View {
  private Paint paint;

  private List<MarqueeEntry> words;

  private MarqueeView marqueeView;

  private float pinyinSpacing = getResources().getDimension(R.dimen.spacing_marquee_pinyin);

  private Rect textBounds = new Rect();

  private int animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

  public MarqueePinyinView(Context context, AttributeSet attrs) {
    super(context, attrs);

    setWillNotDraw(false);
  }

  public boolean isCurrentlyVisible() {
    return getVisibility() == VISIBLE;
  }

  @Override protected void onDraw(Canvas canvas) {
    // Drawing also reads marqueeView, which is not checked, so setMarqueeView must come before
    // both words and paint are set.
    if (words == null || paint == null)
      return;

    float hanziFontSize = marqueeView.getHanziFontSize();

    for (MarqueeEntry entry : words) {
      if (!entry.hasPinyin())
        continue;

      for (MarqueeGlyph glyph : entry.glyphs) {
        if (glyph.pinyin == null)
          continue;

        paint.getTextBounds(glyph.pinyin, 0, glyph.pinyin.length(), textBounds);

        // Centres by integer division of the width gap: a 40 px character with 25 px pinyin gives
        // an offset of 7.
        float x = glyph.textPosition.x
            + (glyph.charBounds.width() - textBounds.width()) / 2;

        // Lifts the pinyin above the hanzi baseline by the font size plus the spacing from
        // resources.
        float y = (float) glyph.textPosition.y
            - hanziFontSize
            - pinyinSpacing;

        canvas.drawText(glyph.pinyin, x, y, paint);
      }
    }
  }

  public void setMarqueeView(MarqueeView marqueeView) {
    this.marqueeView = marqueeView;
  }

  public void setMarqueeWords(List<MarqueeEntry> words) {
    this.words = words;
    invalidate();
  }

  public void setPaint(Paint paint) {
    this.paint = paint;
  }

  /**
   * Same fade pattern as the HSK hints layer, timed with the system short animation duration.
   */
  public void setVisible(boolean visible) {
    if (visible) {
      setAlpha(0f);
      setVisibility(View.VISIBLE);
      animate()
          .alpha(1f)
          .setDuration(animDuration)
          .setListener(null);
    } else {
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
