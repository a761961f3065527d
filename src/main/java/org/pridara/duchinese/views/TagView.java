/*
 * Lays out one tappable tag per category in a flexbox. The tags are styled from three attributes
 * read once in the constructor: background, padding and text size. A new category list removes the
 * tags added before and inflates new ones, and a tap reports its category to the TagClickListener.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.content.res.Resources;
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
import org.pridara.duchinese.StyleableAttrs;
import org.pridara.duchinese.models.json.HomeResponse.MoreCategory;

public class TagView extends FlexboxLayout {
    /**
     * Holds only the tags this view added, so a rebuild removes them without touching any other
     * children.
     */
    private List<View> tagViews = new ArrayList<>();
    List<MoreCategory> categories;
    private TagClickListener tagClickListener;
    private Drawable tagBackground;
    private int tagPadding;
    private float tagTextSize;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources.Theme theme = context.getTheme();
        TypedArray attributes = theme.obtainStyledAttributes(attrs, StyleableAttrs.TagView, 0, 0);
        try {
           // Index 0 is the background drawable. Index 1 is the padding, a dimension cut to an
           // int. Index 2 is the text size in whole pixels. Missing padding or size defaults to 0.
           tagBackground = attributes.getDrawable(0);
           tagPadding = (int) attributes.getDimension(1, 0);
           tagTextSize = attributes.getDimensionPixelSize(2, 0);
        } finally {
            // Recycled in finally, so the array is given back even if a read throws.
            attributes.recycle();
        }
    }

    public void setCategories(List<MoreCategory> categories) {
        this.categories = categories;

        for (View tag : tagViews) {
            removeView(tag);
        }

        // A null list just clears the tags.
        if (this.categories == null) {
            return;
        }

        List<View> tagViews = new ArrayList<>();
        for (final MoreCategory category : categories) {
            TextView tag = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_tag_item, this, false);
            tag.setText(category.getName());
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tagClickListener != null) {
                        tagClickListener.onTagClick(category);
                    }
                }
            });

            if (tagBackground != null) {
                // Each tag gets its own drawable built from the shared constant state, so a state
                // change on one tag's background doesn't show on the others.
                tag.setBackground(tagBackground.getConstantState().newDrawable());
            }
            
            // The size is already in pixels, so the pixel unit keeps it from being scaled again.
            tag.setTextSize(TypedValue.COMPLEX_UNIT_PX, tagTextSize);
            tag.setPadding(tagPadding, tagPadding, tagPadding, tagPadding);

            tagViews.add(tag);
            addView(tag);
        }

        // The tracked list is replaced only after all the new tags have been added.
        this.tagViews = tagViews;
    }

    public void setOnTagClickListener(TagClickListener clickListener) {
        tagClickListener = clickListener;
    }

    public interface TagClickListener {
        void onTagClick(MoreCategory category);
    }
}
