/*
 * Card view that shows one translation string in a text view inflated from its layout.
 */
package org.pridara.duchinese.ui.fragments.grammar

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import org.pridara.duchinese.R

class GrammarTranslationView : FrameLayout {
    private var translationView: TextView? = null

    /**
     * Setting the value updates the text view right away and keeps the string in the field.
     */
    var translation: String = ""
        set(value) {
            // translationView is null only before inflateLayout runs, and both constructors run it
            // first. So any later assignment reaches the text view, while the empty default is
            // never pushed to it.
            translationView?.text = value
            field = value
        }

    private fun inflateLayout() {
        inflate(context, R.layout.layout_card_translation, this)
        translationView = findViewById(R.id.card_view_translation_text)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        inflateLayout()
    }
}
