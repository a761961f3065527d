/*
 * Draws a column of three bubbles (grammar, info, save) above an anchor point, plus a gradient
 * overlay that fades the view's content. The caller sets the anchor with setPosition, which clears
 * all bubble state. It then passes moving touch locations to updateHighlight, which animates the
 * bubble under the finger. A tap location goes to handleTap, which reports the chosen bubble to
 * the listener. The hit zones are measured by vertical distance above the anchor, which matches
 * the column onDraw lays out from the same dimensions.
 */
package org.pridara.duchinese.views.lesson;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import bubble.Bubble;
import bubble.BubbleType;

import org.pridara.duchinese.R;

public class ContextMenuView extends View {
  public interface ContextMenuListener {
    void onInfoClicked();
    void onSaveToggled(boolean checked);
    void onGrammarClicked();
  }

  private final Bubble grammarBubble;
  private final Bubble infoBubble;
  private final Bubble saveBubble;

  private final float bubbleWidth, bubbleHeight, bubbleSpacing;

  private boolean gradientVisible = true;
  private final LinearGradient fadeGradient;
  private final Matrix gradientMatrix;
  private final Paint gradientPaint;

  private boolean hasGrammar = true;
  private Point position = new Point();
  private boolean wordSaved;

  private ContextMenuListener listener;

  public ContextMenuView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    // On API 29 and later, this stops the system's forced dark mode from recoloring the white
    // gradient and the bubbles.
    if (Build.VERSION.SDK_INT >= 29) {
      setForceDarkAllowed(false);
    }

    bubbleWidth = getResources().getDimension(R.dimen.context_menu_bubble_width);
    bubbleHeight = getResources().getDimension(R.dimen.context_menu_bubble_height);
    bubbleSpacing = getResources().getDimension(R.dimen.context_menu_bubble_spacing);

    grammarBubble = new Bubble(context, BubbleType.GRAMMAR);
    infoBubble = new Bubble(context, BubbleType.INFO);
    saveBubble = new Bubble(context, BubbleType.SAVE);

    // The gradient runs from white at alpha 0x33 at its top to opaque white at its bottom and is
    // clamped beyond both ends. Under MULTIPLY, opaque white leaves pixels unchanged, while the
    // translucent end scales them to about 20%.
    int transparentWhite = (int) 0x33FFFFFFL;
    fadeGradient = new LinearGradient(0, 0, 0, getResources().getDimension(R.dimen.context_menu_transparency_gradient_height), transparentWhite, Color.WHITE, Shader.TileMode.CLAMP);

    gradientMatrix = new Matrix();
    Paint paint = new Paint();
    paint.setShader(fadeGradient);
    paint.setStyle(Paint.Style.FILL);
    paint.setAntiAlias(true);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

    gradientPaint = paint;
  }

  /**
   * Drives the bubble's progress over 150 ms, from 0 to 1 when it becomes active or from 1 to 0
   * when it becomes inactive, and redraws on each frame.
   */
  private void animateBubble(Bubble bubble, boolean fadeIn){
    ValueAnimator animation = fadeIn ? ValueAnimator.ofFloat(0, 1) : ValueAnimator.ofFloat(1, 0);
    animation.setDuration(150);
    animation.addUpdateListener(valueAnimator -> onBubbleAnimationUpdate(bubble, valueAnimator));
    animation.start();
  }

  private void hideGradient() {
    gradientVisible = false;
    invalidate();
  }

  private void showGradient() {
    gradientVisible = true;
    invalidate();
  }

  private void onBubbleAnimationUpdate(Bubble bubble, ValueAnimator valueAnimator) {
    float progress = (float) (valueAnimator.getAnimatedValue());
    bubble.setProgress(progress);
    invalidate();
  }

  /**
   * Zones are bands of yDiff, which is how far the finger is above the anchor plus the position
   * offset. Save covers [0, h + s/2), info covers [h + s/2, 2h + 1.5s) and grammar covers [2h +
   * 1.5s, 3h + 2.5s). With h=40 and s=10 these are [0,45), [45,95) and [95,145), so the bands meet
   * at the middle of each gap and never overlap.
   */
  private boolean isInGrammarZone(Point location) {
    double yDiff = position.y - location.y + getResources().getDimension(R.dimen.context_menu_position_offset);
    double zoneLower = getResources().getDimension(R.dimen.context_menu_bubble_height) * 2 + getResources().getDimension(R.dimen.context_menu_bubble_spacing) * 1.5;
    double zoneUpper = getResources().getDimension(R.dimen.context_menu_bubble_height) * 3 + getResources().getDimension(R.dimen.context_menu_bubble_spacing) * 2.5;
    return yDiff < zoneUpper && yDiff >= zoneLower;
  }

  private boolean isInInfoZone(Point location) {
    float yDiff = position.y - location.y + getResources().getDimension(R.dimen.context_menu_position_offset);
    float zoneLower = getResources().getDimension(R.dimen.context_menu_bubble_height) + getResources().getDimension(R.dimen.context_menu_bubble_spacing) / 2;
    double zoneUpper = getResources().getDimension(R.dimen.context_menu_bubble_height) * 2 + getResources().getDimension(R.dimen.context_menu_bubble_spacing) * 1.5;
    return yDiff < zoneUpper && yDiff >= zoneLower;
  }

  private boolean isInSaveZone(Point location) {
    float yDiff = position.y - location.y + getResources().getDimension(R.dimen.context_menu_position_offset);
    float zoneLower = 0;
    float zoneUpper = getResources().getDimension(R.dimen.context_menu_bubble_height) + getResources().getDimension(R.dimen.context_menu_bubble_spacing) / 2;
    return yDiff < zoneUpper && yDiff >= zoneLower;
  }

  private void resetBubbles() {
    infoBubble.setActive(false);
    saveBubble.setActive(false);
    grammarBubble.setActive(false);

    infoBubble.setProgress(0);
    saveBubble.setProgress(0);
    grammarBubble.setProgress(0);

    saveBubble.setChecked(isWordSaved());

    invalidate();
  }

  public boolean isWordSaved() {
    return wordSaved;
  }

  public ContextMenuListener getListener() {
    return listener;
  }

  public Point getPosition() {
    return position;
  }

  /**
   * Zones are checked in the order info, save, grammar, and grammar counts only when hasGrammar is
   * set. onSaveToggled receives the current saved state; the view does not change wordSaved
   * itself, which only setWordSaved does.
   */
  public void handleTap(Point location){
    if (getVisibility() != View.VISIBLE) return;
    if (listener == null) return;

    if (isInInfoZone(location)) {
      listener.onInfoClicked();
      return;
    }

    if (isInSaveZone(location)) {
      listener.onSaveToggled(isWordSaved());
      return;
    }

    if (isInGrammarZone(location) && hasGrammar) {
      listener.onGrammarClicked();
    }
  }

  /**
   * The gradient is hidden when the finger is above position.y + offset and shown otherwise. A
   * bubble animates only when its setActive call returns true, so repeated moves inside one zone
   * start no new animations.
   */
  public void updateHighlight(Point location){
    if (position.y - location.y > -getResources().getDimension(R.dimen.context_menu_position_offset)) {
      hideGradient();
    } else {
      showGradient();
    }

    boolean grammarActive, infoActive, saveActive;
    grammarActive = infoActive = saveActive = false;

    if (isInGrammarZone(location)) {
      grammarActive = true;
    } else if (isInInfoZone(location)) {
      infoActive = true;
    } else if (isInSaveZone(location)) {
      saveActive = true;
    }

    if (grammarBubble.setActive(grammarActive)) animateBubble(grammarBubble, grammarActive);
    if (infoBubble.setActive(infoActive)) animateBubble(infoBubble, infoActive);
    if (saveBubble.setActive(saveActive)) animateBubble(saveBubble, saveActive);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    canvas.save();

    int sideBuffer = 0;

    // Centers the menu on position.x and clamps it between 0 and width minus the menu width. For
    // example, with width 300, menu 100 and x 280, the centered value 230 becomes 200. The min is
    // applied last, so a view narrower than the menu gives a negative left.
    int left = (int) Math.min(getWidth() - getResources().getDimension(R.dimen.context_menu_width), Math.max(sideBuffer, (int) (position.x - getResources().getDimension(R.dimen.context_menu_width) / 2)));
    float top = position.y - getResources().getDimension(R.dimen.context_menu_height) + getResources().getDimension(R.dimen.context_menu_position_offset);
    canvas.translate(left, top);

    // The grammar slot is always skipped over even when it is not drawn, so the info and save
    // bubbles stay in line with their hit zones.
    if (hasGrammar) {
      grammarBubble.setBounds(0, 0, (int) bubbleWidth, (int) bubbleHeight);
      grammarBubble.draw(canvas);
    }
    canvas.translate(0, bubbleHeight + bubbleSpacing);

    infoBubble.setBounds(0, 0, (int) bubbleWidth, (int) bubbleHeight);
    infoBubble.draw(canvas);
    canvas.translate(0, bubbleHeight + bubbleSpacing);

    saveBubble.setBounds(0, 0, (int) bubbleWidth, (int) bubbleHeight);
    saveBubble.draw(canvas);
    canvas.restore();

    if (gradientVisible) {
      // Moves the gradient so its opaque end lies at the dictionary panel height. Content below
      // that line stays unchanged and content above it is faded.
      int transparencyGradientTop = (int) (getResources().getDimension(R.dimen.dictionary_panel_height) - getResources().getDimension(R.dimen.context_menu_transparency_gradient_height));
      gradientMatrix.setTranslate(0, transparencyGradientTop);
      fadeGradient.setLocalMatrix(gradientMatrix);
      canvas.drawRect(0, 0, getWidth(), getHeight(), gradientPaint);
    }
  }

  public void setHasGrammar(boolean hasGrammar) {
    this.hasGrammar = hasGrammar;
    invalidate();
  }

  public void setListener(ContextMenuListener newListener) {
    listener = newListener;
  }

  /**
   * Stores the given Point itself, so later changes to that object move the menu at the next draw.
   */
  public void setPosition(Point newPosition) {
    position = newPosition;
    resetBubbles();
  }

  public void setWordSaved(boolean wordSaved) {
    this.wordSaved = wordSaved;
    saveBubble.setChecked(wordSaved);

    invalidate();
  }
}
