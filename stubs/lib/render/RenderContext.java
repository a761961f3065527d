// Stand-in for the Android context of Contentful's rich-text renderer for Android (not served by
// any registry here); written for this app from its callers, not the real library.
package render;

import android.content.Context;
import android.view.LayoutInflater;

import com.contentful.java.cda.rich.CDARichBlock;
import com.contentful.java.cda.rich.CDARichNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Carries the Android context and an inflater to the renderers, and the path of blocks being
 * rendered (outermost first, the block being rendered last), kept by ViewProcessor.
 */
public class RenderContext {
    private final Context context;
    private final LayoutInflater inflater;
    private final List<CDARichNode> path = new ArrayList<>();

    public RenderContext(Context context) {
        this.context = context;
        this.inflater = context == null ? null : LayoutInflater.from(context);
    }

    public Context androidContext() {
        return context;
    }

    public LayoutInflater inflater() {
        return inflater;
    }

    /** The blocks from the document down to the node being rendered; a read-only view. */
    public List<CDARichNode> path() {
        return Collections.unmodifiableList(path);
    }

    void enter(CDARichBlock block) {
        path.add(block);
    }

    void exit() {
        path.remove(path.size() - 1);
    }
}
