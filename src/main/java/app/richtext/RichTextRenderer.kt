/*
 * Renders a rich-text block node into an Android view. An embedded inline with no children gets
 * special handling: an entry payload adds an underlined, clickable title to a vertical container,
 * and a map payload whose target is found in linkedEntries returns a standalone clickable
 * TextView. Otherwise each child goes through viewProcessor. TextView results are merged into the
 * first one, which is returned alone, and other views are added to the container. A tap on a link
 * opens its URI through launchViewIntent, which sends an ACTION_VIEW intent and ignores the case
 * where no activity handles it.
 */
package app.richtext

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Browser
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.net.toUri
import app.content2.LinkedEntry
import app.content2.getDimension2
import app.content2.resolveColorInt
import com.contentful.java.cda.CDAEntry
import com.contentful.java.cda.rich.CDARichBlock
import com.contentful.java.cda.rich.CDARichEmbeddedInline
import com.contentful.java.cda.rich.CDARichHyperLink
import com.contentful.java.cda.rich.CDARichNode
import com.google.gson.internal.LinkedTreeMap
import java.io.IOException
import org.pridara.duchinese.R
import render.RenderContext
import render.ViewProcessor
import renderer.NodeRenderer

/**
 * linkedEntries maps entry ids to the linked entries that inline targets and hyperlinks resolve
 * against.
 */
class RichTextRenderer(
    applicationContext: Context?,
    private val viewProcessor: ViewProcessor<View>,
    private val linkedEntries: Map<String, LinkedEntry>
) : NodeRenderer<RenderContext, View> {

    /**
     * May be null; views are still created with it, and the size and color lookups fall back or
     * are skipped.
     */
    private val context: Context? = applicationContext

    @Throws(IOException::class)
    override fun render(context: RenderContext, node: CDARichNode): View {
        // Throws ClassCastException if the node is not a CDARichBlock.
        val block = node as CDARichBlock
        var fontSize: Int
        val container = LinearLayout(this.context)
        container.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        container.orientation = LinearLayout.VERTICAL
        container.gravity = Gravity.CENTER
        val isTablet = this.context?.resources?.getBoolean(R.bool.is_tablet) ?: false
        // Non-tablet layouts use a slightly enlarged body text size
        fontSize = if (isTablet) {
            // With no context, tablets fall back to 17 and other devices to 21.0 × 1.15 = 24.15,
            // truncated to 24.
            this.context?.getDimension2(R.dimen.text_size_body)?.toInt() ?: 17
        } else {
            ((this.context?.getDimension2(R.dimen.text_size_body) ?: 21.0f) * 1.15).toInt()
        }

        // This branch does not return. With empty content the child loop does nothing, so the
        // container holding the title view is returned with its click listener.
        if (block.content.isEmpty() && node is CDARichEmbeddedInline) {
            if (node.data is CDAEntry) {
                val data = node.data as CDAEntry
                val slug = data.getField("slug") as String?
                val title = data.getField("title") as String?
                val spannable = SpannableStringBuilder(title).apply {
                    // The size is given in pixels (dip = false).
                    setSpan(AbsoluteSizeSpan(fontSize, false), 0, this.length, 0)
                    setSpan(UnderlineSpan(), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            // Always routes to guideArticles, whatever the entry's type.
                            val uri = "duchinese://guideArticles/${slug}".toUri()
                            launchViewIntent(widget.context, uri)
                        }

                        // Overriding with an empty body stops ClickableSpan from applying its
                        // default link color and underline. The UnderlineSpan draws the underline,
                        // and the text color set below stays in effect.
                        override fun updateDrawState(ds: TextPaint) {}
                    }, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                val textView = TextView(this.context)
                textView.text = spannable
                // Without LinkMovementMethod, taps never reach the ClickableSpan.
                textView.movementMethod = LinkMovementMethod.getInstance()
                this.context?.let {
                    textView.setTextColor(R.color.default_text_color.resolveColorInt(it))
                }
                container.addView(textView)
            }
        }

        if (block.content.isEmpty() && node is CDARichEmbeddedInline) {
            if (node.data is LinkedTreeMap<*, *>) {
                val data = node.data as LinkedTreeMap<*, *>
                if (data.containsKey("target")) {
                    // Requires target and sys to be maps and id to be a string. A missing or
                    // mistyped value throws here instead of falling through.
                    val target = data["target"] as Map<*, *>
                    val sys = target["sys"] as Map<*, *>
                    val id = sys["id"] as String

                    // An unknown id returns the empty container, with no click listener attached.
                    val linkedEntry = linkedEntries[id] ?: return container
                    val title = linkedEntry.title
                    val spannable = SpannableStringBuilder(title).apply {
                        setSpan(AbsoluteSizeSpan(fontSize, false), 0, this.length, 0)
                        setSpan(UnderlineSpan(), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                        // Computed once at render time, so the click handler reuses this route
                        // string.
                        val targetRoute = node.resolveEntryLink(linkedEntries)
                        setSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                val uri = targetRoute.toUri()
                                launchViewIntent(widget.context, uri)
                            }

                            override fun updateDrawState(ds: TextPaint) {}
                        }, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    val textView = TextView(this.context)
                    textView.text = spannable
                    textView.movementMethod = LinkMovementMethod.getInstance()
                    this.context?.let {
                        textView.setTextColor(R.color.default_text_color.resolveColorInt(it))
                    }
                    // Returned directly, so no child processing happens for this node.
                    return textView
                }
            }
        }

        // The first TextView child collects the text of every later TextView child, whatever
        // non-text views come between them.
        var firstView: TextView? = null

        for (child in block.content) {
            val view = viewProcessor.process(context, child)
            if (view != null) {
                when (view) {
                    is TextView -> {
                        if (firstView != null) {
                            val firstText = firstView.text
                            // For example, children rendering "Hello " and "world" leave one
                            // TextView showing "Hello world". The spans are copied along, and the
                            // later TextView itself is dropped.
                            val newSb = SpannableStringBuilder(firstText)
                            newSb.append(view.text)
                            firstView.text = newSb
                        } else {
                            firstView = view
                        }
                    }
                    else -> {
                        // A path longer than one node means this block is nested, so the view is
                        // wrapped in the rich-image layout's viewContent group.
                        val nodes = context.path()
                        if (nodes != null && nodes.size > 1) {
                            val wrapperView = context.inflater().inflate(R.layout.layout_rich_image, null, false)
                            val contentView = wrapperView.findViewById<View>(R.id.viewContent) as ViewGroup
                            contentView.addView(view)
                            container.addView(wrapperView)
                        } else {
                            container.addView(view)
                        }
                    }
                }
            }
        }

        // Once any child produced a TextView, only that view is returned, and views already added
        // to the container are not shown.
        if (firstView != null) {
            return firstView
        }

        // Only reached when no child produced a TextView.
        container.setOnClickListener {
            handleLinkClick(context, node)
        }
        return container
    }

    /**
     * Throws if the node is not a CDARichHyperLink or if the render context has no Android
     * context. An unresolvable link does nothing.
     */
    fun handleLinkClick(context: RenderContext, node: CDARichNode) {
        val androidContext = context.androidContext()
        val resolved = (node as CDARichHyperLink).resolveUri(linkedEntries)
        if (resolved == null) return
        launchViewIntent(androidContext!!, resolved)
    }

    private fun launchViewIntent(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            // Tells a browser which app opened the URL, so it can reuse that app's window.
            putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
            // NEW_TASK is required because the context may be an application context rather than
            // an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            // If no activity handles the URI, the tap does nothing.
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Ignore
        }
    }
}
