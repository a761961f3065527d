/*
 * Reads the next-lesson recommendation response, accepting JSON input only. The recommendation
 * object is checked in steps: it must be an object, its document_type must be lesson, and its
 * document must be an object. That document is then decoded as a ListDocument using the decoder's
 * own Json instance. A failed check or decode error is logged and gives an empty response rather
 * than throwing. Only a non-JSON decoder throws, and encoding is always refused.
 */
package org.pridara.duchinese.models.json

import android.util.Log
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Custom serializer for MyPageNextResponse.
 * Only the lesson ListDocument inside the recommendation object is read.
 */
internal object MyPageNextResponseSerializer : KSerializer<MyPageNextResponse> {
    private const val TAG = "MyPageNextResSerializer"
    
    /**
     * The descriptor names one nullable JsonElement field, but deserialize reads the whole element
     * tree instead of decoding field by field.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("MyPageNextResponse") {
        element("recommendation", JsonElement.serializer().nullable.descriptor)
    }

    override fun deserialize(decoder: Decoder): MyPageNextResponse {
        val jsonDecoder = decoder as? JsonDecoder 
            ?: throw IllegalStateException("Can only deserialize MyPageNextResponse from JSON")
        
        val jsonObject = jsonDecoder.decodeJsonElement()
        if (jsonObject !is JsonObject) {
            Log.w(TAG, "Expected JSON object but got $jsonObject")
            return MyPageNextResponse(null)
        }
        
        // A missing key and a non-object value both give null here, so both end in an empty
        // response.
        val recommendationElement = jsonObject["recommendation"] as? JsonObject
        if (recommendationElement == null) {
            Log.w(TAG, "Expected recommendation to be a JSON object but got ${jsonObject["recommendation"]}")
            return MyPageNextResponse(null)
        }

        // Bezpečné querying pro "document_type" element
        val documentTypeElement = recommendationElement["document_type"]
        // toString on a JSON string keeps its quotes, so the quotes are stripped: "lesson" with
        // quotes becomes lesson. A JSON null turns into the text null and is rejected.
        val documentType = documentTypeElement?.toString()?.replace("\"", "")
        
        if (documentType != "lesson") {
            Log.w(TAG, "document_type is not 'lesson': $documentType")
            return MyPageNextResponse(null)
        }
        
        // Bezpečné querying pro "document" element
        val documentElement = recommendationElement["document"]
        if (documentElement !is JsonObject) {
            Log.w(TAG, "Expected document to be a JSON object but got $documentElement")
            return MyPageNextResponse(null)
        }
        
        // Decoding through jsonDecoder.json reuses the outer Json configuration for the nested
        // document.
        return try {
            // Pokus o deserializaci JSON elementu do ListDocument
            val listDoc = jsonDecoder.json.decodeFromJsonElement(ListDocument.serializer(), documentElement)
            Log.d(TAG, "Successfully deserialized ListDocument: ${listDoc.title}")
            MyPageNextResponse(listDoc)
        } catch (e: Exception) {
            // Any exception from the nested decode is caught here, so a malformed lesson never
            // fails the whole response.
            Log.e(TAG, "Error deserializing ListDocument: ${e.message}", e)
            MyPageNextResponse(null)
        }
    }
    
    /**
     * Always throws, so this type can be decoded but never encoded.
     */
    override fun serialize(encoder: Encoder, value: MyPageNextResponse) {
        throw UnsupportedOperationException("Serialization is not supported for MyPageNextResponse")
    }
}
