package app.richtext

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.provider.Browser
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.text.style.TextAppearanceSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import app.content2.LinkedEntry
import app.content2.resolveColorInt
import com.contentful.java.cda.rich.CDARichHeading
import com.contentful.java.cda.rich.CDARichHyperLink
import com.contentful.java.cda.rich.CDARichMark.CDARichMarkBold
import com.contentful.java.cda.rich.CDARichMark.CDARichMarkCode
import com.contentful.java.cda.rich.CDARichMark.CDARichMarkCustom
import com.contentful.java.cda.rich.CDARichMark.CDARichMarkItalic
import com.contentful.java.cda.rich.CDARichMark.CDARichMarkUnderline
import com.contentful.java.cda.rich.CDARichNode
import com.contentful.java.cda.rich.CDARichText
import org.pridara.duchinese.R
import render.RenderContext
import renderer.NodeRenderer

/**
 * Renders a CDARichText node as a styled TextView. It returns null without a context or for other
 * node types, and a blank View for empty text.
 */
class TextRenderer(
    private var applicationContext: Context?,
    private val linkedEntries: Map<String, LinkedEntry>,
) : NodeRenderer<RenderContext, View> {
    override fun render(
        context: RenderContext,
        node: CDARichNode,
    ): View? {
        val c = applicationContext ?: return null

        val t = node as? CDARichText ?: return null

        // The text view is inflated from a layout, so spans are applied to a builder first
        val text = SpannableStringBuilder(t.text)
        if (text.isEmpty()) {
            // Empty text still yields a view, so the caller always gets something to add for this
            // node.
            return View(c)
        }

        // R.bool.large picks the base size of 21sp or 17sp. Marks and headings are all sized from
        // this base.
        val isTablet = c.resources.getBoolean(R.bool.large)
        val textSize = if (isTablet) 21 else 17 // 21sp on tablet, 17sp on mobile
        // Inflate TextView
        val response = context.inflater().inflate(R.layout.rich_text_view, null)
        val textView = response.findViewById<TextView>(R.id.list_container)

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())

        // Every mark spans the whole text, so several marks combine. Each adds its own
        // AbsoluteSizeSpan in dip units.
        for (mark in t.marks) {
            if (mark is CDARichMarkUnderline) {
                // need to do this otherwise underlined text will be smaller than regular text
                text.setSpan(AbsoluteSizeSpan(textSize, true), 0, text.length, 0) // 0 for default flags
                text.setSpan(UnderlineSpan(), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (mark is CDARichMarkBold) {
                // need to do this otherwise bold text will be smaller than regular text
                text.setSpan(AbsoluteSizeSpan(textSize, true), 0, text.length, 0) // 0 for default flags
                text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            if (mark is CDARichMarkItalic) {
                // need to do this otherwise italic text will be smaller than regular text
                text.setSpan(AbsoluteSizeSpan(textSize, true), 0, text.length, 0) // 0 for default flags
                text.setSpan(StyleSpan(Typeface.ITALIC), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            if (mark is CDARichMarkCode) {
                // code text is drawn 2sp smaller than regular text
                text.setSpan(AbsoluteSizeSpan(textSize - 2, true), 0, text.length, 0) // 0 for default flags

                text.setSpan(
                    TextAppearanceSpan("monospace", Typeface.NORMAL, 0, null, null),
                    0,
                    text.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }

            if (mark is CDARichMarkCustom) {
                // need to do this otherwise custom marked text will be smaller than regular text
                text.setSpan(AbsoluteSizeSpan(textSize, true), 0, text.length, 0)

                val highlight = 0x80FFFF00.toInt() // Yellow with 50% opacity (80 in hex alpha)
                text.setSpan(
                    BackgroundColorSpan(highlight),
                    0,
                    text.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }

        val path = context.path()
        if (path != null) {
            // the following checks for a heading and works out its size, then applies it to the current text
            var heading: CDARichHeading? = null
            // Path nodes are walked in order, so the last heading found sets the size. Every
            // hyperlink on the path adds its own ClickableSpan over the whole text.
            path.forEach { pathNode ->
                if (pathNode is CDARichHeading) {
                    heading = pathNode
                }
                if (pathNode is CDARichHyperLink) {
                    // reset font size to the base size for links
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())

                    text.setSpan(
                        object : ClickableSpan() {
                            override fun onClick(view: View) {
                                openLink(context, pathNode)
                            }
                        },
                        0,
                        text.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
            }
            if (heading != null) {
                // Level 1 gives 17 + 4 = 21sp on a phone and 21 + 4 = 25sp on a tablet. Level 6 on
                // a phone gives 17 - 4 = 13sp. Level 3 and any unlisted level keep the base size.
                val sizeOffset =
                    when ((heading as CDARichHeading).level) {
                        1 -> 4
                        2 -> 2
                        4 -> -2
                        5 -> -3
                        6 -> -4
                        else -> 0
                    }

                val headingSize = textSize + sizeOffset
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, headingSize.toFloat())
                text.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    text.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                // Only top padding changes; the other sides keep the layout's values.
                val paddingTop = 16.dpToPx(c) // 16dp gap above headings
                textView.setPadding(
                    textView.paddingLeft,
                    paddingTop,
                    textView.paddingRight,
                    textView.paddingBottom,
                )
            }
        }

        // Configure TextView
        textView.setLinksClickable(true)
        textView.setClickable(true)
        // LinkMovementMethod dispatches taps to the ClickableSpans. Without it, onClick never
        // fires.
        textView.setMovementMethod(LinkMovementMethod.getInstance())
        // Text is set only after every span is attached. SPANNABLE keeps the spans in the view's
        // buffer.
        textView.setText(text, TextView.BufferType.SPANNABLE)
        textView.setTextColor(2131100478.resolveColorInt(c))

        return response
    }

    /**
     * Opens the link in any app that handles ACTION_VIEW. If no such app exists, the exception is
     * swallowed and nothing happens.
     */
    fun openLink(
        context: RenderContext,
        node: CDARichNode,
    ) {
        val c = context.androidContext()
        // Only render calls this, and only with hyperlink nodes. Any other node would throw
        // ClassCastException on this cast.
        val uri = (node as CDARichHyperLink).resolveUri(linkedEntries)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Lets a browser reuse one window for all links opened from this package.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, c.packageName)
        // androidContext may not be an Activity. Starting an activity from a non-activity context
        // without NEW_TASK throws.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            c.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // no app can open the link
        }
    }
}
