/*
 * buildTrie applies an init lambda to a new TrieBuilder and returns its build() result;
 * createMutableNode attaches any given subtrees by reference rather than copying them.
 */
package trie

public fun buildTrie(init: TrieBuilder.() -> Unit): MutableTrieNode {
    val builder = TrieBuilder()
    builder.init()
    return builder.build()
}

public fun createNode(
    value: String?,
    subTrees: Map<Char, TrieNode>?,
): TrieNode = ImmutableTrieNode(subTrees, value)

public fun createMutableNode(
    value: String? = null,
    subTrees: Map<Char, MutableTrieNode>? = null,
): MutableTrieNode =
    MutableTrieNodeImpl(value).apply {
        subTrees?.forEach { (key, tree) ->
            addChild(key, tree)
        }
    }
