/*
 * A frame layout that inflates view_grammar_translation into itself and shows a translation string
 * in its translation text view. It also keeps that string, so getTranslation returns the last
 * value given even when the text view is absent.
 */
package org.pridara.duchinese.fragments.grammar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.pridara.duchinese.R;

public final class GrammarTranslationView extends FrameLayout {

    /**
     * Starts empty rather than null, though setTranslation can still store null.
     */
    private String translation = "";

    private TextView translationView;

    public GrammarTranslationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both constructors inflate the same child layout, with or without a style attribute.
        this.initView();
    }

    public GrammarTranslationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    private void initView() {
        View.inflate(this.getContext(), R.layout.view_grammar_translation, this);
        this.translationView = (TextView) this.findViewById(R.id.translation);
    }

    public String getTranslation() {
        return this.translation;
    }

    public void setTranslation(String value) {
        // findViewById yields null when the layout has no translation child.
        if (this.translationView != null) {
            this.translationView.setText(value);
        }

        // Stored whether or not a text view was found.
        this.translation = value;
    }

}
