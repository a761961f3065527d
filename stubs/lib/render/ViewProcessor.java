// Stand-in for the processor of Contentful's rich-text renderer for Android (not served by any
// registry here); written for this app from its callers, not the real library.
package render;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.contentful.java.cda.rich.CDARichBlock;
import com.contentful.java.cda.rich.CDARichHorizontalRule;
import com.contentful.java.cda.rich.CDARichNode;
import com.contentful.java.cda.rich.CDARichOrderedList;
import com.contentful.java.cda.rich.CDARichText;

import java.util.ArrayList;
import java.util.List;

import renderer.NodeMatcher;
import renderer.NodeRenderer;

/**
 * Walks a rich-text tree: each node goes to the most recently added renderer whose matcher accepts
 * it (a null result falls through to the next one). Blocks are put on the context's path while
 * their renderer runs, so renderers can see their ancestors.
 */
public class ViewProcessor<T> {
    private final List<NodeMatcher<RenderContext>> matchers = new ArrayList<>();
    private final List<NodeRenderer<RenderContext, T>> renderers = new ArrayList<>();

    private ViewProcessor() {
    }

    /**
     * A processor building native views, with default renderers: a text node becomes a TextView,
     * a horizontal rule a 1 px line, and any other block a vertical LinearLayout of its children
     * (consecutive text views merged into one; the items of an ordered list numbered).
     */
    public static ViewProcessor<View> creatingNativeViews() {
        ViewProcessor<View> processor = new ViewProcessor<>();
        processor.addRenderer((context, node) -> node instanceof CDARichBlock,
                (context, node) -> processor.renderBlock(context, (CDARichBlock) node));
        processor.addRenderer((context, node) -> node instanceof CDARichHorizontalRule,
                (context, node) -> {
                    View line = new View(context.androidContext());
                    line.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    line.setBackgroundColor(0x1F000000);
                    return line;
                });
        processor.addRenderer((context, node) -> node instanceof CDARichText,
                (context, node) -> {
                    TextView text = new TextView(context.androidContext());
                    text.setText(((CDARichText) node).getText());
                    return text;
                });
        return processor;
    }

    /** Registers a renderer; it is tried before every renderer added earlier. */
    public void addRenderer(NodeMatcher<RenderContext> matcher, NodeRenderer<RenderContext, T> renderer) {
        matchers.add(0, matcher);
        renderers.add(0, renderer);
    }

    /** Renders the node (and, through the renderers, its children); null if nothing renders it. */
    public T process(RenderContext context, CDARichNode node) {
        boolean block = node instanceof CDARichBlock;
        if (block) {
            context.enter((CDARichBlock) node);
        }
        try {
            for (int i = 0; i < renderers.size(); i++) {
                if (matchers.get(i).matches(context, node)) {
                    T result = renderers.get(i).render(context, node);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        } finally {
            if (block) {
                context.exit();
            }
        }
    }

    private View renderBlock(RenderContext context, CDARichBlock block) {
        Context androidContext = context.androidContext();
        LinearLayout layout = new LinearLayout(androidContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView lastText = null;
        int number = 1;
        for (CDARichNode child : block.getContent()) {
            Object output = process(context, child);
            if (!(output instanceof View)) {
                continue;
            }
            View view = (View) output;
            if (view instanceof TextView && lastText != null) {
                // Consecutive runs of text (a heading's marked words) make one paragraph.
                lastText.setText(new SpannableStringBuilder(lastText.getText()).append(((TextView) view).getText()));
                continue;
            }
            lastText = view instanceof TextView ? (TextView) view : null;
            if (block instanceof CDARichOrderedList) {
                // Ordered list items are numbered here; bullets of unordered lists are left to the
                // app's paragraph renderer.
                LinearLayout row = new LinearLayout(androidContext);
                row.setOrientation(LinearLayout.HORIZONTAL);
                TextView label = new TextView(androidContext);
                label.setText(number++ + ".");
                label.setMinEms(2);
                row.addView(label);
                row.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                view = row;
            }
            layout.addView(view);
        }
        return layout;
    }
}
