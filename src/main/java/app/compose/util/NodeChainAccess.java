/*
 * Returns the head node of a renderer's node chain to outside callers.
 */
package app.compose.util;

import chain.NodeChain;

public final class NodeChainAccess {
    public static NodeChain.Node getChain(HighlightRenderer renderer) {
        return renderer.head;
    }
}
