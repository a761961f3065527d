/*
 * Matches an embedded block when its target id resolves to an entry whose runtime class equals
 * entryClass exactly. Subclasses, unknown ids and other nodes do not match.
 */
package app.embed

import com.contentful.java.cda.rich.CDARichEmbeddedBlock
import com.contentful.java.cda.rich.CDARichNode
import render.RenderContext
import renderer.NodeMatcher

class EmbeddedEntryMatcher(private val embeddedEntries: Map<String, Any>, private val entryClass: Class<*>) : NodeMatcher<RenderContext> {
    override fun matches(context: RenderContext?, node: CDARichNode): Boolean {
        val block = node as? CDARichEmbeddedBlock ?: return false
        val targetId = block.targetId ?: return false
        val entry = embeddedEntries[targetId] ?: return false
        return entry.javaClass == entryClass
    }
}
