/*
 * Builds a blank collection with empty strings, null optional fields, zero counts and the UNKNOWN
 * type, while complete keeps its default of true.
 */
package org.pridara.duchinese.models.json

object CRCollectionExtensions {

    fun empty() = CRCollection(
        identifier = "",
        title = "",
        description = "",
        largeImageUrl = null,
        mediumImageUrl = null,
        levels = null,
        documentIds = null,
        lessonsPath = "",
        type = CRCollection.Type.UNKNOWN,
        lessonCount = 0,
        placeholderCount = 0,
        isNew = false 
    )
    
}
