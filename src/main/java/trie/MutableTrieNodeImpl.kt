/*
 * Editable trie node: paths are walked or created one character at a time, values land on the
 * final node, and copy or toImmutable rebuild the whole subtree recursively.
 */
package trie

internal class MutableTrieNodeImpl(
    value: String?,
) : MutableTrieNode() {
    override var value: String? = value

    private val childrenLazy = lazy { mutableMapOf<Char, MutableTrieNode>() }
    private val childrenRef = childrenLazy
    override val children: MutableMap<Char, MutableTrieNode>
        get() = childrenRef.value
    /**
     * Checks isInitialized first so asking a leaf about children never allocates its map.
     */
    override val hasChildren: Boolean get() = childrenLazy.isInitialized() && children.isNotEmpty()

    override fun copy(): MutableTrieNode {
        val node = createMutableNode(value)
        for ((key, child) in children) {
            node.addChild(key, child.copy())
        }
        return node
    }

    override fun set(
        str: String,
        value: String,
    ) {
        val parentNode = getOrAddPath(str)
        parentNode.value = value
    }

    /**
     * Empty str returns this node; "ab" on a bare node creates child 'a', then gives 'a' child
     * 'b', and that 'b' node is returned.
     */
    override fun getOrAddPath(str: String): MutableTrieNode {
        return when {
            str.isEmpty() -> this

            str.length == 1 -> children.getOrPut(str.single()) {
                createMutableNode()
            }

            else -> str.fold(this) { node, char ->
                node.getChild(char)
                    ?: createMutableNode()
                        .also { node.addChild(char, it) }
            }
        }
    }

    /**
     * Reading children here allocates the map, so immutable leaves get an empty map rather than
     * null.
     */
    override fun toImmutable(): TrieNode =
        createNode(
            value,
            children.mapValues { (_, child) ->
                child.toImmutable()
            },
        )

    override fun equals(other: Any?): Boolean = nodeEquals(this, other)

    override fun hashCode(): Int = nodeHashCode(this)

    override fun toString(): String = nodeToString(this)
}
