/*
 * A LinearLayout subclass that adds only a constructor, an empty listener interface and a
 * setListener that keeps nothing.
 */
package org.pridara.duchinese.ui.views.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class HomeSectionsView extends LinearLayout {

  public interface HomeSectionsListener {
  }


  public HomeSectionsView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setListener(HomeSectionsListener listener) {
  }

}
