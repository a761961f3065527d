package app.serialization

import app.content2.JsonMapper
import app.content2.Logger2
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.JsonFavorite
import org.pridara.duchinese.models.json.JsonFavoriteCourse
import org.pridara.duchinese.models.json.JsonFavoriteLesson
import org.pridara.duchinese.models.json.JsonFavoriteUnknown
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.models.json.MyPageNextResponse

/**
 * Decoders for model classes that combine Jackson and Kotlin Serialization.
 */
object ModelDecoders {

    /**
     * Decodes a JsonFavorite from a JSON string, or returns null on failure
     */
    @JvmStatic
    fun decodeJsonFavorite(jsonString: String): JsonFavorite? {
        try {
            // Decode with a mix of Jackson and Kotlin Serialization
            android.util.Log.d("ModelSerializers", "Decoding JsonFavorite using hybrid approach")
            
            // First parse the basic structure using kotlinx serialization
            val jsonObject = AppSerializers.json.parseToJsonElement(jsonString).jsonObject
            // A missing document_type gives null and falls to the unknown branch.
            val documentType = jsonObject["document_type"]?.jsonPrimitive?.content
            
            // Based on the document type, we need to handle the inner document differently
            return when (documentType) {
                "course" -> {
                    // For course document type, use Jackson directly
                    val favorite = JsonMapper.mapper().forType(JsonFavoriteCourse::class.java).readValue(jsonString) as JsonFavoriteCourse
                    
                    // Parse the document part using kotlinx serialization
                    val documentObj = jsonObject["document"]?.toString()
                    if (documentObj != null) {
                        val document = AppSerializers.json.decodeFromString<CRCollection>(CRCollection.serializer(), documentObj)
                        // Set the document field using reflection
                        val documentField = JsonFavoriteCourse::class.java.getDeclaredField("mDocument")
                        documentField.isAccessible = true
                        documentField.set(favorite, document)
                    }
                    
                    favorite
                }
                "lesson" -> {
                    // For lesson document type, use Jackson
                    val favorite = JsonMapper.mapper().forType(JsonFavoriteLesson::class.java).readValue(jsonString) as JsonFavoriteLesson
                    
                    // Get the document part
                    val documentObj = jsonObject["document"]?.toString()
                    // If the document key is absent, mLesson keeps whatever Jackson assigned to
                    // it.
                    if (documentObj != null) {
                        val document = AppSerializers.json.decodeFromString<ListDocument>(ListDocument.serializer(), documentObj)
                        // Set the document field using reflection
                        val lessonField = JsonFavoriteLesson::class.java.getDeclaredField("mLesson")
                        lessonField.isAccessible = true
                        lessonField.set(favorite, document)
                    }
                    
                    favorite
                }
                else -> {
                    // For unknown types, use Jackson
                    JsonMapper.mapper().forType(JsonFavoriteUnknown::class.java).readValue(jsonString) as JsonFavoriteUnknown
                }
            }
        } catch (e: Exception) {
            // Any failure, including malformed JSON or a reflection error, ends in a null result,
            // not an exception.
            android.util.Log.e("ModelSerializers", "Error decoding JsonFavorite: ${e.message}")
            e.printStackTrace()
            return null
        }
    }

    /**
     * Decodes a MyPageNextResponse; returns an empty response on failure
     */
    @JvmStatic
    fun decodeMyPageNextResponse(jsonString: String): MyPageNextResponse {
        try {
            android.util.Log.d("ModelSerializers", "Starting to decode MyPageNextResponse. JSON length: ${jsonString.length}")
            val response = AppSerializers.json.decodeFromString<MyPageNextResponse>(MyPageNextResponse.serializer(), jsonString)
            
            // Log detailed information about the decoded response
            if (response.recommendation != null) {
                val recommendation = response.recommendation!!
                if (recommendation is ListDocument) {
                    // If it's already a ListDocument
                    android.util.Log.d("ModelSerializers", "Successfully decoded with direct ListDocument. Title: ${recommendation.title}")
                    // No need for special handling
                } else {
                    android.util.Log.d("ModelSerializers", "Successfully decoded with recommendation type: ${recommendation.javaClass.simpleName}")
                }
            } else {
                android.util.Log.d("ModelSerializers", "Decoded response but recommendation is null")
            }
            
            return response
        } catch (e: Exception) {
            android.util.Log.e("ModelSerializers", "Error decoding MyPageNextResponse: ${e.message}")
            e.printStackTrace()
            Logger2.logException(e)
            // The fallback looks the same as a successful response with no recommendation.
            return MyPageNextResponse(null)
        }
    }
}
