/*
 * Walks a trie one character at a time, keeping the typed text and the value of the node just left
 * so output can fall back when the path breaks.
 */
package trie

/**
 * Provides access a [tree] with methods to [advance] and [reset]
 * the current position.
 */
private class TrieCursor internal constructor(
    private val tree: TrieNode,
    public val convertEnding: Boolean,
) {
    private var currentNode: TrieNode? = tree
    private var buffer = ""
    private var lastValue: String? = null

    /**
     * With value "X" at "a" and no "ab", advancing 'a' then 'b' gives "X"; one more char clears
     * lastValue, so "abc" comes from the buffer.
     */
    public fun getOutput(rollbackOne: Boolean = false): String = currentNode?.value
        ?: lastValue
        ?: if (rollbackOne) buffer.dropLast(1) else buffer

    public val node: TrieNode? get() = currentNode

    public val isDeadEnd: Boolean get() = currentNode == null || !currentNode!!.hasChildren

    public fun advance(next: Char) {
        buffer += next

        val node = currentNode
        // Once off the trie, the cursor only grows the buffer.
        if (node == null) {
            lastValue = null
            return
        }

        currentNode = node.getChild(next)
        lastValue = node.value
    }

    public fun reset() {
        currentNode = tree
        buffer = ""
        lastValue = null
    }

    /**
     * Compares only tree and convertEnding, not the current position.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrieCursor) return false

        if (tree != other.tree) return false
        if (convertEnding != other.convertEnding) return false

        return true
    }

    override fun hashCode(): Int {
        var result = tree.hashCode()
        result = 31 * result + if (convertEnding) 1 else 0
        return result
    }

    override fun toString(): String = "State(tree=$tree, convertEnding=$convertEnding)"
}
