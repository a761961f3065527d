/*
 * A flexbox layout that shows one clickable text tag per category. The constructor reads the tag
 * background, padding and text size from XML attributes. setCategories rebuilds the tags from
 * these values each time it is called and reports taps to the listener set with
 * setOnTagClickListener.
 */
package org.pridara.duchinese.ui.views.common;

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

import org.pridara.duchinese.models.json.HomeResponse;

import app.resources.ResourceIdTables;

public class TagView extends FlexboxLayout {

    List<HomeResponse.MoreCategory> categories;
    private Drawable tagBackground;
    private int tagPadding;
    private float textSize;
    private List<View> tagViews = new ArrayList<>();

    private OnTagClickListener tagClickListener;

    public interface OnTagClickListener {
        void onTagClick(HomeResponse.MoreCategory moreCategory);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The indices 0, 1 and 2 below are positions in ResourceIdTables.TagView and must follow its
        // attribute order.
        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs, ResourceIdTables.TagView, 0, 0);
        // recycle in finally releases the TypedArray even if reading an attribute throws.
        try {
            tagBackground = a.getDrawable(0);
            // Padding is truncated to whole pixels and applied equally on all four sides.
            tagPadding = (int) a.getDimension(1, 0);
            textSize = a.getDimensionPixelSize(2, 0);
        } finally {
            a.recycle();
        }
    }

    public void setCategories(List<HomeResponse.MoreCategory> categories) {
        this.categories = categories;
        // Clean current tags
        for (View t : tagViews) {
            removeView(t);
        }
        // Null clears the tags and adds none.
        if (this.categories == null) {
            return;
        }
        List<View> newViews = new ArrayList<>();
        for (final HomeResponse.MoreCategory category : categories) {

            TextView tag = (TextView) LayoutInflater.from(getContext())
                    .inflate(org.pridara.duchinese.R.layout.view_tag_item, this, false);
            tag.setText(category.getName());
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so a listener set after setCategories
                    // still receives taps.
                    if (tagClickListener != null) {
                        tagClickListener.onTagClick(category);
                    }
                }
            });
            if (tagBackground != null) {
                // Each tag gets its own drawable from the shared constant state, so a state change
                // on one tag does not show on the others.
                tag.setBackground(tagBackground.getConstantState().newDrawable());
            }
            // The size is in pixels, as getDimensionPixelSize returned it.
            tag.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tag.setPadding(tagPadding, tagPadding, tagPadding, tagPadding);
            newViews.add(tag);
            addView(tag);
        }
        tagViews = newViews;
    }

    public void setOnTagClickListener(OnTagClickListener tagClickListener) {
        this.tagClickListener = tagClickListener;
    }
}
