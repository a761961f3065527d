package app.study

// Lines starting with "CL:" list classifiers; all other lines are meanings.
internal fun splitMeaning(meaning: String): Pair<List<String>, String> {
    // For example, "cat\nCL:a\nCL:b" gives (["cat"], "a, b"), and empty input gives ([""], "").
    val parts = meaning.split("\n")
    val nonClassifierParts = parts.filterNot { it.startsWith("CL:") }
    val classifierParts = parts.filter { it.startsWith("CL:") }.map { it.removePrefix("CL:").trim() }
    val classifiers = classifierParts.joinToString(", ")

    return Pair(nonClassifierParts, classifiers)
}
