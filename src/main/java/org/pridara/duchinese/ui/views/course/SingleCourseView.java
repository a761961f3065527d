/*
 * A LinearLayout subclass that adds no behaviour of its own: its listener interface declares no
 * callbacks and setListener keeps nothing.
 */
package org.pridara.duchinese.ui.views.course;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SingleCourseView extends LinearLayout {

  public interface SingleCourseListener {

  }

  public SingleCourseView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setListener(SingleCourseListener listener) {

  }
}
