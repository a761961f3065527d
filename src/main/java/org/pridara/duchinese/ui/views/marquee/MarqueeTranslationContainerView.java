/*
 * A frame container whose background is set once at construction: black when DeviceUtils reports
 * dark mode, white otherwise, with no later update.
 */
package org.pridara.duchinese.ui.views.marquee;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.content2.DeviceUtils;

public class MarqueeTranslationContainerView extends FrameLayout {
    public MarqueeTranslationContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (DeviceUtils.isDarkMode(context)) {
            setBackgroundColor(Color.BLACK);
        } else {
            setBackgroundColor(Color.WHITE);
        }
    }
}
