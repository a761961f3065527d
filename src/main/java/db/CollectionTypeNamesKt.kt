/*
 * Maps each collection type to its display words: the noun for one item inside it, a capitalised
 * short name, and the name used within a sentence.
 */
package db

import org.pridara.duchinese.models.json.CRCollection

fun CRCollection.Type.itemName(): String {
    return when (this) {
        CRCollection.Type.COURSE -> "lesson"
        CRCollection.Type.STORY -> "chapter"
        // UNKNOWN shares the "lesson" noun with COURSE.
        CRCollection.Type.UNKNOWN -> "lesson"
        CRCollection.Type.ARTICLE_COLLECTION -> "article"
    }
}

fun CRCollection.Type.shortName(): String {
    return when (this) {
        CRCollection.Type.COURSE -> "Course"
        CRCollection.Type.STORY -> "Story"
        CRCollection.Type.UNKNOWN -> "Collection"
        CRCollection.Type.ARTICLE_COLLECTION -> "Collection"
    }
}

/**
 * Every branch returns shortName(), so for all four types this gives the same text as shortName().
 */
fun CRCollection.Type.nameInSentence(): String {
    return when (this) {
        CRCollection.Type.COURSE -> shortName()
        CRCollection.Type.STORY -> shortName()
        CRCollection.Type.UNKNOWN -> shortName()
        CRCollection.Type.ARTICLE_COLLECTION -> shortName()
    }
}
