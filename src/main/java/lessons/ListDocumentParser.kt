package lessons

import app.content.LessonsResponse
import app.serialization.AppSerializers
import org.pridara.duchinese.models.json.ListDocument

/**
 * Reads a cached course lesson list, stored in the {"lessons":[...]} shape that
 * ContentFetchServiceImpl.storeLessons writes. Unreadable JSON counts as a cache miss (null).
 */
object ListDocumentParser {
    @JvmStatic
    fun parse(json: String): List<ListDocument>? = try {
        AppSerializers.json.decodeFromString(LessonsResponse.serializer(), json).lessons
    } catch (e: Exception) {
        null
    }
}
