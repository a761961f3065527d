// Stand-in for the checker role of Contentful's rich-text renderer for Android (not served by any
// registry here); written for this app from its callers, not the real library.
package renderer;

import com.contentful.java.cda.rich.CDARichNode;

/** Tells whether the renderer registered with it should handle this node. */
public interface NodeMatcher<C> {
    boolean matches(C context, CDARichNode node);
}
