/*
 * Shows a sentence translation using two text views, only one of which is visible at a time, and
 * switches between them when the container is clicked. The choice is stored through AppPreferences
 * and restored in onFinishInflate without animation. showTranslation cross-fades the two views
 * over 200 ms. setText writes only to the primary view.
 */
package org.pridara.duchinese.ui.views.marquee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.content2.Analytics;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.AppPreferences;

public class MarqueeTranslationView extends FrameLayout {
    TextView primaryText;
    TextView secondaryText;

    public MarqueeTranslationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * If the primary view is visible, the click switches to the secondary view and stores the
     * translation as hidden; otherwise it switches back and stores it as shown.
     */
    private void onToggleClicked(View v) {
        boolean showSecondary = primaryText.getVisibility() == VISIBLE;
        showTranslation(showSecondary);
        AppPreferences.setSentenceTranslationHidden(getContext(), showSecondary);
    }

    /**
     * With secondary true, the secondary view fades in while the primary view fades out and then
     * becomes GONE; false does the reverse.
     */
    public void showTranslation(boolean secondary) {
        TextView primary, secondary_;
        if (secondary) {
            primary = secondaryText;
            secondary_ = primaryText;
        } else {
            primary = primaryText;
            secondary_ = secondaryText;
        }

        primary.setAlpha(0);
        primary.setVisibility(VISIBLE);
        // Clearing the listener keeps a GONE callback from an earlier fade-out off this view's
        // animator.
        primary.animate().alpha(1).setDuration(200).setListener(null);
        final TextView hiddenView = secondary_;
        hiddenView.animate()
                .alpha(0)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        hiddenView.setVisibility(GONE);
                    }
                });

        // Only the switch that hides the translation is logged.
        if (secondary && getContext() != null) {
            Analytics.logReadingScreenTranslationHidden();
        }

    }



    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        primaryText = findViewById(R.id.marquee_translation_primary);
        secondaryText = findViewById(R.id.marquee_translation_secondary);
        // Restores the stored state directly, with no animation.
        if (AppPreferences.isSentenceTranslationHidden(getContext())) {
            primaryText.setVisibility(GONE);
            secondaryText.setVisibility(VISIBLE);
        }
        // A click anywhere on the container toggles between the two views.
        setOnClickListener(this::onToggleClicked);
    }

    public void setText(CharSequence translation) {
        primaryText.setText(translation);
    }
}
