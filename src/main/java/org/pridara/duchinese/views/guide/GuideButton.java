/*
 * A LinearLayout that inflates view_guide_button into itself and shows a title and a description
 * given as XML attributes. The constructor inflates the layout and reads both strings. When the
 * view is built from XML, the layout inflater then calls onFinishInflate, which looks up the two
 * text views and puts the stored strings into them.
 */
package org.pridara.duchinese.views.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class GuideButton extends LinearLayout {
    private String title;
    private String description;
    private TextView titleView;
    private TextView descriptionView;

    private final void bindAttributes(Context context, AttributeSet attrs) {
        View.inflate(context, org.pridara.duchinese.R.layout.view_guide_button, this);

        var attributes = context.obtainStyledAttributes(attrs, org.pridara.duchinese.R.styleable.GuideButton);
        // During construction the view fields are still null, so the null checks skip setText and
        // the strings are only stored for onFinishInflate.
        try {
            this.title = attributes.getString(1);
            this.description = attributes.getString(0);
            var titleView = this.titleView;
            if (titleView != null) {
                titleView.setText(this.title);
            }
            var descriptionView = this.descriptionView;
            if (descriptionView != null) {
                descriptionView.setText(this.description);
            }
        } finally {
            // Recycling in finally releases the TypedArray even if reading an attribute throws.
            attributes.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.titleView = (TextView) findViewById(org.pridara.duchinese.R.id.title);
        this.descriptionView = (TextView) findViewById(org.pridara.duchinese.R.id.description);

        var titleView = this.titleView;
        if (titleView != null) {
            titleView.setText(this.title);
        }
        var descriptionView = this.descriptionView;
        if (descriptionView != null) {
            descriptionView.setText(this.description);
        }
    }

    public GuideButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindAttributes(context, attrs);
    }
}
