/*
 * A frame for the translation whose background is set once at construction: opaque black in the
 * dark theme and opaque white otherwise. A theme change after that needs a new instance.
 */
package org.pridara.duchinese.marquee;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import utils.ThemeUtils;

public class MarqueeTranslationContainerView extends FrameLayout {
  public MarqueeTranslationContainerView(Context context, AttributeSet attrs) {
    super(context, attrs);

    if (ThemeUtils.isDarkTheme(context)) {
      setBackgroundColor(0xFF000000);
    } else {
      setBackgroundColor(0xFFFFFFFF);
    }
  }

}
