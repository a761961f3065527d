package markup;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

/**
 * Shows a piece of HTML (headings, paragraphs, lists, links) in a TextView, with its links
 * clickable.
 */
public final class HtmlRenderer {

    private HtmlRenderer() {
    }

    public static HtmlRenderer create(Context context) {
        return new HtmlRenderer();
    }

    public void render(TextView view, String html) {
        view.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
