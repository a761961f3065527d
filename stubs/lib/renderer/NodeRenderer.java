// Stand-in for the renderer role of Contentful's rich-text renderer for Android (not served by any
// registry here); written for this app from its callers, not the real library.
package renderer;

import com.contentful.java.cda.rich.CDARichNode;

/**
 * Builds the output for one rich-text node. Returning null leaves the node to the next renderer
 * whose matcher accepts it.
 */
public interface NodeRenderer<C, R> {
    R render(C context, CDARichNode node);
}
