/*
 * Sealed base for trie nodes: optional value, optional child map, and lookup through that map.
 */
package trie

public sealed class TrieNode {
    public abstract val value: String?

    public abstract val hasChildren: Boolean

    public abstract val children: Map<Char, TrieNode>?

    public open fun getChild(key: Char): TrieNode? = children?.get(key)

    public companion object
}
