/*
 * Shows one grammar example as a marquee line of hanzi and pinyin above an optional translation,
 * and sizes itself to fit both. bindContent copies the character-set mode, font, transliteration
 * mode and both text sizes into the marquee, then hands it the words. It also shows or hides the
 * translation. onMeasure stacks the children by hand: the marquee gets the full width, the
 * translation gets the width minus twice its margin, and the view's height is the marquee height
 * plus 8 plus the translation height.
 */
package org.pridara.duchinese.ui.fragments.grammar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.content2.getDimension2
import org.pridara.duchinese.R
import org.pridara.duchinese.models.AppPreferences
import org.pridara.duchinese.models.marquee.BaseMarqueeWord
import org.pridara.duchinese.ui.views.marquee.GrammarMarqueeView

/**
 * Container view for example content in grammar view's list: a marquee with hanzi and pinyin, plus an optional translation.
 */
class GrammarExampleContentView : FrameLayout {
  /**
   * Holds the height last passed to super.measure. It starts at 0, so the first measure with a
   * nonzero height always takes the super.measure branch.
   */
  private var lastMeasuredHeight = 0
  private fun inflateLayout() {
    inflate(context, R.layout.fragment_layout_grammar_example_content, this)
  }

  private fun findMarqueeView(): GrammarMarqueeView? {
    return findViewById(R.id.content_example_marquee)
  }

  private fun findTranslationView(): TextView? {
    return findViewById(R.id.content_example_translation)
  }

  fun bindContent(marqueeWords: List<BaseMarqueeWord>, translation: String?) {
    val translationView = findTranslationView()
    val marqueeView = findMarqueeView()

    marqueeView?.apply {
      val context = this@GrammarExampleContentView.context
      // Preferences and dimensions are read again on every bind, so a changed setting shows up the
      // next time content is bound.
      val tcMode = AppPreferences.requireInstance().isCharacterSetEnabled()
      val chineseFont = AppPreferences.getCharacterSet(context)
      val transliterationMode = AppPreferences.getTextDisplayMode(context)
      val hanziSize = context.getDimension2(R.dimen.grammarExample_hanziSize)
      val pinyinSize = context.getDimension2(R.dimen.grammarExample_pinyinSize)

      this.font = chineseFont
      useTcHanzi = tcMode
      this.transliterationMode = transliterationMode
      this.hanziSize = hanziSize
      this.pinyinSize = pinyinSize
      setupWithMarqueeWords(marqueeWords)
    }

    if (translation != null) {
      translationView?.text = translation
      translationView?.visibility = View.VISIBLE
    } else {
      // With no translation the view is hidden, and any earlier text stays in it until a later
      // bind sets new text.
      translationView?.visibility = View.GONE
    }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    // Children are sized from the width spec
    val widthMax = MeasureSpec.getSize(widthMeasureSpec)
    val translationView = findTranslationView()

    val marqueeView = findMarqueeView()
    var height = 0
    if (marqueeView != null) {
      // The width is forced to the full available width and the height is left unspecified, so
      // measuredHeight is the marquee's natural height.
      marqueeView.measure(
        MeasureSpec.makeMeasureSpec(widthMax, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(12, MeasureSpec.UNSPECIFIED)
      )
      height += marqueeView.measuredHeight
    }
    // The 8 is raw pixels, not scaled by density. It is added even when the marquee is missing.
    height += 8
    if (translationView != null) {
      // For example, a 400 px width and a 16 px margin give 400 - 32 = 368 px. The doubled margin
      // is truncated to an Int before it is subtracted.
      val translationWidth =
        widthMax - (context.getDimension2(R.dimen.grammarExample_translationMargin) * 2).toInt()
      translationView.measure(
        MeasureSpec.makeMeasureSpec(translationWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(12, MeasureSpec.UNSPECIFIED)
      )
      height += translationView.measuredHeight
    }

    val widthSpec = MeasureSpec.makeMeasureSpec(widthMax, MeasureSpec.EXACTLY)
    val heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
    // super.measure calls this onMeasure again. The height check stops the second pass. For
    // example, 60 + 8 + 40 = 108 is measured once. When the height is unchanged, the computed
    // width and height are applied directly.
    if (lastMeasuredHeight != height) {
      lastMeasuredHeight = height
      super.measure(widthSpec, heightSpec)
    } else {
      super.onMeasure(widthSpec, heightSpec)
    }
  }

  /**
   * Each constructor inflates the layout, so the find methods can return the marquee and
   * translation children.
   */
  constructor(context: Context) : super(context) {
    inflateLayout()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
    context, attrs,
    defStyle
  ) {
    inflateLayout()
  }
}
