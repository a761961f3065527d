/*
 * Last stage of the entrance animation: once the card has settled, it hides the animated card
 * unless it was the only remaining card, because that card is then the back card and must stay
 * shown.
 */
package org.pridara.duchinese.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class FadeOutListener extends AnimatorListenerAdapter {
  final EntranceAnimationListener listener;

  FadeOutListener(EntranceAnimationListener listener) {
    this.listener = listener;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    if (!listener.singleCard) listener.view.setVisibility(View.INVISIBLE);
  }
}
