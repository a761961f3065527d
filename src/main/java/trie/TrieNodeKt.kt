/*
 * Structural equality, hashing and JSON-like text shared by both node kinds, so a mutable and an
 * immutable node with the same values and children compare equal.
 */
package trie

internal fun nodeEquals(
    node: TrieNode,
    other: Any?,
): Boolean = equalsImpl(node, other)

internal fun nodeHashCode(node: TrieNode): Int = hashCodeImpl(node)

internal fun nodeToString(node: TrieNode): String = toStringImpl(node)

private fun equalsImpl(
    thisNode: TrieNode,
    other: Any?,
): Boolean {
    var result = true
    if (thisNode === other) {
        return true
    }

    if (other !is TrieNode) {
        return false
    }
    if (thisNode.hasChildren != other.hasChildren) {
        return false
    }
    // A null child map counts as size 0, matching an empty one.
    if ((thisNode.children?.size ?: 0) != (other.children?.size ?: 0)) {
        return false
    }
    if (!thisNode.children.isNullOrEmpty()) {
        for ((k, v) in thisNode.children!!) {
            // Child comparison calls equals again, recursing through the whole subtree.
            if (other.children?.get(k) != v) {
                result = false
                break
            }
        }
        if (!result) {
            return false
        }
    }

    if (thisNode.value != other.value) {
        return false
    }

    return true
}

private fun hashCodeImpl(node: TrieNode): Int {
    // Null and empty maps both hash to 0, keeping the hash consistent with equals.
    var result = node.children?.hashCode() ?: 0
    result = result * 31
    result += node.value?.hashCode() ?: 0
    return result
}

/**
 * Children print in key order; value "v" with leaf child 'a' holding "x" gives {"": "v","a": "x"}.
 */
private fun toStringImpl(node: TrieNode): String {
    var result = if (node.value != null) {
        "{\"\": \"${node.value}\","
    } else {
        "{"
    }

    val children = node.children
        ?.entries
        ?.sortedWith { a, b -> a.key.compareTo(b.key) }
        ?: emptyList()
    result += children.joinToString(
        separator = ",",
    ) { (k, v) ->
        if (!v.children.isNullOrEmpty()) {
            "\"$k\": $v"
        } else {
            "\"$k\": \"${v.value ?: ""}\""
        }
    }

    result += "}"

    return result
}
