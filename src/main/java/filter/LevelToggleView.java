/*
 * Builds a horizontal row in code rather than from a layout resource: a label that stretches
 * across the row and a switch at its end. setLevel fills the label with a level's title, and
 * callers read or listen to the selection through getSwitch.
 */
package filter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.pridara.duchinese.models.CoreWord;

/** One row of the lesson filter: a level's name and the switch that selects it. */
public class LevelToggleView extends LinearLayout {
  private final TextView label;
  private final SwitchCompat toggle;

  public LevelToggleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    // 16dp converted to pixels by screen density, with half of it used vertically: at density 3
    // that is 48px on the sides and 24px at the top and bottom.
    int padding = (int) (16 * getResources().getDisplayMetrics().density);
    setPadding(padding, padding / 2, padding, padding / 2);
    label = new TextView(context);
    toggle = new SwitchCompat(context);
    // Zero width with weight 1 gives the label all the space the switch leaves, so the switches
    // line up at the end of every row.
    addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    addView(toggle);
  }

  public void setLevel(CoreWord.Level level) {
    label.setText(level.getTitle());
  }

  public SwitchCompat getSwitch() {
    return toggle;
  }
}
