/*
 * Draws a vertical stack of three chip buttons (grammar, info, save) near an anchor point, plus a
 * gradient shade over the whole view, and maps finger positions to those chips. setPosition
 * anchors the stack and clears any focus. updateHighlight takes moving finger points, toggles the
 * shade and animates focus onto the chip under the finger. handleTap turns a final point into a
 * listener callback. Hit tests use vertical bands measured upward from the anchor plus
 * context_menu_offset, so drawing and hit testing must stay in step.
 */
package org.pridara.duchinese.ui.views.lesson;

import app.homescreen.ChipDrawable;
import app.homescreen.ToolTab;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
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

import org.pridara.duchinese.R;

public class ContextMenuView extends View {

  /**
   * Pixel sizes read from dimension resources. Both the hit bands and the draw offsets are derived
   * from them.
   */
  private final float buttonHeight, buttonWidth, buttonSpacing;
  private final ChipDrawable grammarButton, infoButton, saveButton;
  private boolean shadeVisible;

  private final LinearGradient shadeGradient;
  private final Matrix shadeMatrix;
  private final Paint shadePaint;

  private Point position = new Point();
  private ContextMenuListener listener;
  /**
   * Grammar is on by default. When it is off, its chip is not drawn and taps in its band are
   * ignored, but its slot in the stack is still kept.
   */
  private boolean hasGrammar = true, wordSaved;

  public interface ContextMenuListener {
    void onInfoTapped();
    void onSaveToggled(boolean wordSaved);
    void onGrammarTapped();
  }

  public ContextMenuView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    // setForceDarkAllowed exists only from API 29, hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      setForceDarkAllowed(false);
    }


    buttonWidth = getResources().getDimension(R.dimen.context_menu_button_width);
    buttonHeight = getResources().getDimension(R.dimen.context_menu_button_height);
    buttonSpacing = getResources().getDimension(R.dimen.context_menu_button_spacing);

    grammarButton = new ChipDrawable(context, ToolTab.GRAMMAR);
    infoButton = new ChipDrawable(context, ToolTab.INFO);
    saveButton = new ChipDrawable(context, ToolTab.SAVE);
    shadeVisible = true;

    // A vertical gradient over cursor_shadow_height between the two given colours. CLAMP extends
    // the end colours beyond both ends.
    shadeGradient = new LinearGradient(0, 0, 0,
        getResources().getDimension(R.dimen.cursor_shadow_height),
        0x33FFFFFF, 0xFFFFFFFF, Shader.TileMode.CLAMP);

    shadeMatrix = new Matrix();

    Paint paint = new Paint();
    paint.setShader(shadeGradient);
    paint.setStyle(Paint.Style.FILL);
    paint.setAntiAlias(true);
    // MULTIPLY blends the shade with the pixels already drawn instead of painting over them.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
    shadePaint = paint;
  }

  // Support methods

  private void animateButton(ChipDrawable button, boolean isFocused) {
    ValueAnimator animator;
    // Runs the focus fraction from 0 to 1 when gaining focus, or from 1 to 0 when losing it, over
    // 150 ms, and redraws on each frame.
    if (isFocused) {
      animator = ValueAnimator.ofFloat(0, 1);
    } else {
      animator = ValueAnimator.ofFloat(1, 0);
    }

    animator.setDuration(150);
    animator.addUpdateListener((animation) -> {
      updateButtonFocus(button, animation);
    });
    animator.start();
  }

  private void hideShade() {
    shadeVisible = false;
    invalidate();
  }

  private void showShade() {
    shadeVisible = true;
    invalidate();
  }

  private void updateButtonFocus(ChipDrawable button, ValueAnimator animation) {
    button.setFocusFraction((Float) animation.getAnimatedValue());
    invalidate();
  }

  /**
   * y grows as the finger moves up from the anchor. With buttonHeight 40 and buttonSpacing 10,
   * save covers [0, 45), info covers [45, 95) and grammar covers [95, 145). Half the spacing on
   * each side of a chip belongs to its band, so the gaps between chips still hit a button.
   */
  private boolean isInGrammarRegion(Point location) {
    double y = position.y - location.y + getResources()
        .getDimension(R.dimen.context_menu_offset);
    return y >= (buttonHeight * 2 + buttonSpacing * 1.5)
        && y < (buttonHeight * 3 + buttonSpacing * 2.5);
  }

  private boolean isInInfoRegion(Point location) {
    float y = position.y - location.y + getResources()
        .getDimension(R.dimen.context_menu_offset);
    return y >= (buttonHeight + buttonSpacing / 2)
        && y < (buttonHeight * 2 + buttonSpacing * 1.5);
  }

  private boolean isInSaveRegion(Point location) {
    float y = position.y - location.y + getResources()
        .getDimension(R.dimen.context_menu_offset);
    return y >= 0 && y < (buttonHeight + buttonSpacing / 2);
  }

  /**
   * Clears focus and focus fraction on every chip and re-syncs the save chip's selected state, so
   * a new anchor starts with no highlight.
   */
  private void resetButtons() {
    infoButton.setFocused(false);
    saveButton.setFocused(false);
    grammarButton.setFocused(false);

    infoButton.setFocusFraction(0);
    saveButton.setFocusFraction(0);
    grammarButton.setFocusFraction(0);
    saveButton.setSelected(isWordSaved());

    invalidate();
  }

  // Public methods

  public boolean isWordSaved() {
    return wordSaved;
  }

  public ContextMenuListener getListener() {
    return listener;
  }

  public Point getPosition() {
    return position;
  }

  public void handleTap(Point location) {
    // Taps are ignored while the view is hidden or has no listener.
    if (getVisibility() != View.VISIBLE || listener == null) return;

    if (isInInfoRegion(location)) {
      listener.onInfoTapped();
    } else if (isInSaveRegion(location)) {
      // Passes the current saved state without flipping it, so the caller must call setWordSaved
      // for the chip to change.
      listener.onSaveToggled(isWordSaved());
    } else if (isInGrammarRegion(location) && hasGrammar) {
      listener.onGrammarTapped();
    }
  }

  public void updateHighlight(Point fingerPosition) {
    // The shade is hidden while the finger is above position.y plus context_menu_offset, and shown
    // once the finger is at or below that line.
    if (position.y - fingerPosition.y > -getResources().getDimension(R.dimen.context_menu_offset)) {
      hideShade();
    } else {
      showShade();
    }

    // Bands are checked top-down and made exclusive, so at most one chip gets focus.
    boolean isInGrammarRegion = isInGrammarRegion(fingerPosition);
    boolean isInInfoRegion = !isInGrammarRegion && isInInfoRegion(fingerPosition);
    boolean isInSaveRegion = !(isInGrammarRegion || isInInfoRegion) && isInSaveRegion(fingerPosition);

    // An animation starts only when setFocused returns true, while unfocused chips are still
    // passed false.
    if (grammarButton.setFocused(isInGrammarRegion)) {
      animateButton(grammarButton, isInGrammarRegion);
    }
    if (infoButton.setFocused(isInInfoRegion)) {
      animateButton(infoButton, isInInfoRegion);
    }
    if (saveButton.setFocused(isInSaveRegion)) {
      animateButton(saveButton, isInSaveRegion);
    }
  }

  // Drawing methods

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Draw buttons
    canvas.save();
    // Centres the menu on the anchor, then clamps it inside the view. With a 1000 px view, a 200
    // px menu and position.x 950, x is 850 and the min cuts it to 800. With position.x 50, the max
    // gives 0.
    int x = Math.max(0, (int)(position.x - getResources().getDimension(R.dimen.context_menu_width) / 2f));
    // The top of the stack sits context_menu_height above the anchor, moved down by
    // context_menu_offset.
    canvas.translate(
        (int) Math.min(getWidth() - getResources().getDimension(R.dimen.context_menu_width), x),
        position.y - getResources().getDimension(R.dimen.context_menu_height) +
            getResources().getDimension(R.dimen.context_menu_offset)
    );

    // The translate after this block runs even without grammar, so info and save keep the
    // positions that match their hit bands.
    if (hasGrammar) {
      grammarButton.setBounds(0, 0, (int) buttonWidth, (int) buttonHeight);
      grammarButton.draw(canvas);
    }
    canvas.translate(0, buttonHeight + buttonSpacing);

    infoButton.setBounds(0, 0, (int) buttonWidth, (int) buttonHeight);
    infoButton.draw(canvas);
    canvas.translate(0, buttonHeight + buttonSpacing);

    saveButton.setBounds(0, 0, (int) buttonWidth, (int) buttonHeight);
    saveButton.draw(canvas);

    // Draw shade
    canvas.restore();
    // Drawn after restore, so the shade covers the whole view in untranslated coordinates.
    if (shadeVisible) {
      int y = (int)(getResources().getDimension(R.dimen.shade_offset) -
          getResources().getDimension(R.dimen.cursor_shadow_height));
      // Shifting the gradient by shade_offset minus its height places its end at shade_offset.
      // CLAMP fills above it with the first colour and below it with the last.
      shadeMatrix.setTranslate(0, y);
      shadeGradient.setLocalMatrix(shadeMatrix);
      canvas.drawRect(0, 0, getWidth(), getHeight(), shadePaint);
    }
  }

  // Setters

  public void setHasGrammar(boolean hasGrammar) {
    this.hasGrammar = hasGrammar;
    // Redraws so the grammar chip appears or disappears at once.
    invalidate();
  }

  public void setListener(ContextMenuListener listener) {
    this.listener = listener;
  }

  public void setPosition(Point position) {
    // Keeps the given Point object itself, so later changes to it move the menu at the next draw
    // and hit test.
    this.position = position;
    resetButtons();
  }

  public void setWordSaved(boolean wordSaved) {
    this.wordSaved = wordSaved;
    // Updates the save chip straight away rather than waiting for the next resetButtons.
    this.saveButton.setSelected(wordSaved);
    this.invalidate();
  }
}
