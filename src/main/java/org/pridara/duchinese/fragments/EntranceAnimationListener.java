/*
 * Second stage of a card's entrance animation: when the first nudge ends, it moves the card back
 * to its resting offset over 400 ms. It stores that animator on the fragment so a later drag can
 * cancel it, and chains a FadeOutListener that reads this listener's fields.
 */
package org.pridara.duchinese.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import org.pridara.duchinese.views.FlashcardView;

class EntranceAnimationListener extends AnimatorListenerAdapter {
  final boolean singleCard;
  final FlashcardView view;
  final WordTestFragment fragment;

  EntranceAnimationListener(WordTestFragment fragment, FlashcardView view, boolean singleCard) {
    this.fragment = fragment;
    this.view = view;
    this.singleCard = singleCard;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    fragment.currentAnimator =
        view.animateOffset(0, 0)
            .setDuration(400)
            .setListener(new FadeOutListener(EntranceAnimationListener.this));
  }
}
