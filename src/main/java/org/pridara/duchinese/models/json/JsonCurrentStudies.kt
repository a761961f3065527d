/*
 * kotlinx-serializable current-study state: an optional lesson, an optional course and its
 * documents, a document index and a start time. Every field has a default, so absent keys decode
 * as null or 0.
 */
package org.pridara.duchinese.models.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JsonCurrentStudies(
        @SerialName("lesson")
        val lesson: ListDocument? = null,
        @SerialName("course")
        val course: CRCollection? = null,
        @SerialName("course_documents")
        val courseDocuments: List<ListDocument>? = null,
        @SerialName("course_document_index")
        val courseDocumentIndex: Int = 0,
        @SerialName("start_time")
        val startTime: Long = 0)
