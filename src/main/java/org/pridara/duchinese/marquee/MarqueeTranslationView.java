/*
 * Shows a sentence translation that a tap swaps with a placeholder view, cross-fading the two over
 * 200 ms. Whether it is shown is stored in default shared preferences. That value is read once at
 * inflation, defaulting to shown, and written on each tap. Hiding the translation also logs an
 * analytics event.
 */
package org.pridara.duchinese.marquee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.pridara.duchinese.R;
import org.pridara.duchinese.analytics.Analytics;

public class MarqueeTranslationView extends FrameLayout {
  TextView translationView;
  TextView hiddenView;

  public MarqueeTranslationView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    translationView = (TextView)findViewById(R.id.marquee_translation_text_view);
    hiddenView = (TextView)findViewById(R.id.marquee_translation_hidden_view);

    if (!isTranslationShown()) {
      translationView.setVisibility(GONE);
      hiddenView.setVisibility(VISIBLE);
    }

    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // The current state comes from the translation view's visibility, not from preferences.
        boolean translationIsShown = translationView.getVisibility() == VISIBLE;
        final View viewToAnimate = translationIsShown ? hiddenView : translationView;
        View viewToRemove = translationIsShown ? translationView : hiddenView;

        final int duration = 200;

        viewToAnimate.setAlpha(0f);
        viewToAnimate.setVisibility(View.VISIBLE);
        viewToAnimate.animate()
            .alpha(1f)
            .setDuration(duration)
            .setListener(null);
        final View toRemove = viewToRemove;
        viewToRemove.animate()
            .alpha(0f)
            .setDuration(duration)
            .setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(Animator animation) {
                toRemove.setVisibility(GONE);
              }
            });

        // Stores the state after the tap, the opposite of what was shown before it.
        saveTranslationShown(!translationIsShown);

        // Only hiding is logged; showing sends no event.
        if (translationIsShown) {
          if (getContext() != null)
            Analytics.logHideTranslation(getContext());
        }
      }
    });
  }

  public void setText(CharSequence translation) {
    translationView.setText(translation);
  }

  /**
   * True when there is no context or no stored value.
   */
  private boolean isTranslationShown() {
    if (getContext() == null) return true;
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    String key = getContext().getString(R.string.pref_key_show_translation);
    return sharedPreferences.getBoolean(key, true);
  }

  /**
   * apply writes in the background, so the click handler does not wait on storage.
   */
  private void saveTranslationShown(boolean isShown) {
    if (getContext() == null) return;
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    String key = getContext().getString(R.string.pref_key_show_translation);
    sharedPreferences.edit().putBoolean(key, isShown).apply();
  }
}
