/*
 * Shows one clickable text tag per category inside a flexbox and reports taps to a listener. The
 * tag background, padding and text size are read once from layout attributes in the constructor
 * and applied to every tag that setCategories builds. Each setCategories call first removes only
 * the tags that the previous call added, then inflates new ones. Other children of the layout are
 * left in place.
 */
package org.pridara.duchinese.views.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.Styleables;
import org.pridara.duchinese.models.json.HomeResponse;

public class TagView extends FlexboxLayout {
  private OnTagClickListener onTagClickListener;
  /**
   * Holds exactly the tag views added by the last setCategories call, so they can be removed later
   * without touching other children.
   */
  private List<View> tagViews = new ArrayList<>();
  List<HomeResponse.MoreCategory> categories;
  private Drawable tagBackground;
  private int tagPadding;
  private float tagTextSize;

  public TagView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, Styleables.TagView, 0 ,0);

    try {
      // Indices 0, 1 and 2 follow the order of the entries in Styleables.TagView. Each value falls
      // back to null or 0 when the attribute is absent.
      tagBackground = a.getDrawable(0);
      // getDimension returns a float, and the cast truncates it, so 12.7px becomes 12px of padding
      // on every side.
      tagPadding = (int)a.getDimension(1, 0);
      // Stored in pixels, which is why setTextSize below uses COMPLEX_UNIT_PX rather than the
      // default sp unit.
      tagTextSize = a.getDimensionPixelSize(2, 0);
    } finally {
      a.recycle();
    }
  }

  public void setCategories(List<HomeResponse.MoreCategory> categories) {
    this.categories = categories;

    for (View tagView : tagViews) {
      removeView(tagView);
    }

    // A null list still clears the old tags first, leaving the layout with no tags.
    if (this.categories == null) return;

    // This local list shadows the field and replaces it only after all new tags are added.
    List<View> tagViews = new ArrayList<>();

    for (final HomeResponse.MoreCategory category : categories) {
      // attachToRoot is false, so the view gets this layout's params but is added only by addView
      // below.
      TextView tagView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_tag_item, this, false);
      tagView.setText(category.getName());
      tagView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // The listener is read at tap time, so it can be set before or after the categories.
          if (onTagClickListener != null) {
            onTagClickListener.onTagClick(category);
          }

        }
      });

      if (tagBackground != null) {
        // Each tag gets a new drawable built from the shared constant state, so per-view state
        // such as bounds is not shared between tags.
        tagView.setBackground(tagBackground.getConstantState().newDrawable());
      }

      tagView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tagTextSize);

      tagView.setPadding(tagPadding, tagPadding, tagPadding, tagPadding);

      tagViews.add(tagView);
      addView(tagView);
    }

    this.tagViews = tagViews;
  }

  public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
    this.onTagClickListener = onTagClickListener;
  }

  public interface OnTagClickListener {
    void onTagClick(HomeResponse.MoreCategory category);
  }
}
