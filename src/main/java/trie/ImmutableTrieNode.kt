/*
 * Trie node with value and child map fixed at construction; null or empty maps both mean no
 * children, and equality, hashing and text use shared helpers.
 */
package trie

public class ImmutableTrieNode internal constructor(
    override val children: Map<Char, TrieNode>?,
    override val value: String?,
) : TrieNode() {
    override fun getChild(key: Char): TrieNode? = children?.get(key)

    override val hasChildren: Boolean
        get() = !children.isNullOrEmpty()

    override fun equals(other: Any?): Boolean = nodeEquals(this, other)

    override fun hashCode(): Int = nodeHashCode(this)

    override fun toString(): String = nodeToString(this)
}
