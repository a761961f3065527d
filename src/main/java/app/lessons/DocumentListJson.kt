package app.lessons

import app.content.LessonsResponse
import app.serialization.AppSerializers
import com.fasterxml.jackson.databind.JsonNode
import lessons.ListDocumentParser
import org.pridara.duchinese.models.json.ListDocument

/**
 * A collection's lesson list in the {"lessons":[...]} shape that the server sends and that
 * CourseLessonCache keeps, the same as ContentFetchServiceImpl stores. Both return null on failure.
 */
object DocumentListJson {
    @JvmStatic
    fun parseDocuments(json: JsonNode): List<ListDocument>? = ListDocumentParser.parse(json.toString())

    @JvmStatic
    fun serializeDocuments(documents: List<ListDocument>): String? = try {
        AppSerializers.json.encodeToString(LessonsResponse.serializer(), LessonsResponse(documents))
    } catch (e: Exception) {
        null
    }
}
