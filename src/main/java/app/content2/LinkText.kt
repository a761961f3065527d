/*
 * Turns the first occurrence of a substring inside a TextView's text into a tappable link that
 * opens a URL through an ACTION_VIEW intent. The single method builds a SpannableString, attaches
 * a ClickableSpan that draws in a resolved color, then installs LinkMovementMethod and sets the
 * spanned text.
 */
package app.content2

import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

object LinkText {
    @JvmStatic
    fun setClickableLink(textView: TextView, fullText: String, linkText: String, url: String) {
        val spannableString = SpannableString(fullText)
        // Only the first match is linked; if linkText is absent, indexOf gives -1 and setSpan
        // rejects the negative start.
        val startIndex = fullText.indexOf(linkText)
        val endIndex = startIndex + linkText.length

        val linkColor = 2131099701.resolveColorInt(textView.context)

        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val context = textView.context
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                // The base call applies the default link styling, and only the color is then
                // replaced, so the underline is kept.
                super.updateDrawState(ds)
                ds.color = linkColor // Custom link color
            }
        }

        spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Without this movement method, taps on the text never reach the ClickableSpan's onClick.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.text = spannableString
    }
}
