/*
 * Editable trie node contract whose getChild and addChild act directly on a mutable child map;
 * sealed, so every implementation sits in this package and module.
 */
package trie

public sealed class MutableTrieNode : TrieNode() {
    public abstract override var value: String?
    public abstract override val children: MutableMap<Char, MutableTrieNode>

    override fun getChild(key: Char): MutableTrieNode? = children[key]

    public fun addChild(
        key: Char,
        subTree: MutableTrieNode,
    ) {
        // Overwrites any subtree under key and stores it by reference.
        children[key] = subTree
    }

    public abstract fun copy(): MutableTrieNode

    public abstract operator fun set(
        str: String,
        value: String,
    )

    public abstract fun getOrAddPath(str: String): MutableTrieNode

    public abstract fun toImmutable(): TrieNode

    public companion object
}
