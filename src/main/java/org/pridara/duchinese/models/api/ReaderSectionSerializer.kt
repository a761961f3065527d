/*
 * Converts ReaderSection values to and from a JSON object with name, id, type and data keys. It
 * goes through JsonElement so that the data payload is decoded only after the type is known.
 * Decoding needs all four keys and maps the type string to a SectionType. It then picks the
 * matching SectionData serializer from AppSerializers.json, and a payload that fails to decode
 * becomes UnknownData without failing the section. Encoding mirrors this, so both directions need
 * a JSON decoder or encoder.
 */
package org.pridara.duchinese.models.api

import android.util.Log
import api.models.SectionType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.serialization.AppSerializers

/**
 * Custom serializer for ReaderSection that handles polymorphic section data.
 *
 * Dispatches to the appropriate SectionData subclass based on the section type field.
 * Section data that fails to decode is kept as UnknownData with its raw JSON.
 */
object ReaderSectionSerializer : KSerializer<ReaderSection> {
    /**
     * The four elements only describe the shape; reading and writing skip them and go through
     * JsonElement directly.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ReaderSection") {
        element("name", String.serializer().descriptor)
        element("id", String.serializer().descriptor)
        element("type", SectionType.serializer().descriptor)
        element("data", JsonElement.serializer().descriptor)
    }

    override fun deserialize(decoder: Decoder): ReaderSection {
        // Deserialize as JsonObject first
        val jsonObject = decoder.decodeSerializableValue(JsonElement.serializer()).jsonObject

        // Required string fields
        val name = jsonObject["name"]?.jsonPrimitive?.content
            ?: throw SerializationException("Missing 'name' field")
        // jsonPrimitive throws on an object or array value, while a JSON null passes and yields
        // the text "null" rather than reaching the missing-field branch.
        val id = jsonObject["id"]?.jsonPrimitive?.content
            ?: throw SerializationException("Missing 'id' field")

        val typeValue = jsonObject["type"]?.jsonPrimitive?.content
            ?: throw SerializationException("Missing 'type' field")

        // Parse the type, logging and throwing for unknown values
        val type = try {
            // Uppercasing makes matching case-insensitive, so "series" or "Series" both resolve to
            // SERIES.
            SectionType.valueOf(typeValue.uppercase())
        } catch (e: IllegalArgumentException) {
            Log.w("ReaderSectionSerializer", "Unknown section type: $typeValue")
            // An unrecognised type fails the whole section, unlike a bad data payload, which is
            // tolerated below.
            throw SerializationException("Invalid section type: $typeValue")
        }

        val dataElement = jsonObject["data"]
            ?: throw SerializationException("Missing 'data' field")

        // Dispatch to the correct SectionData subclass based on type
        val sectionData = try {
            // The when is used as a value with no else branch, so adding a SectionType constant
            // will not compile until a branch is added here.
            when (type) {
                SectionType.LIST -> AppSerializers.json.decodeFromJsonElement(SectionData.ListData.serializer(), dataElement)
                SectionType.SERIES -> AppSerializers.json.decodeFromJsonElement(SectionData.SeriesData.serializer(), dataElement)
                SectionType.TOPICS -> AppSerializers.json.decodeFromJsonElement(SectionData.TopicsData.serializer(), dataElement)
                SectionType.BROWSE -> AppSerializers.json.decodeFromJsonElement(SectionData.BrowseData.serializer(), dataElement)
            }
        } catch (e: Exception) {
            Log.w("ReaderSectionSerializer", "Error deserializing section data: ${e.message}")
            // The fallback keeps the raw payload only when it is a JSON object; an array or
            // primitive payload makes jsonObject throw from inside this catch.
            SectionData.UnknownData(dataElement.jsonObject)
        }

        return ReaderSection(
            name = name,
            id = id,
            type = type,
            data = sectionData,
        )
    }

    /**
     * Each known subclass uses its own serializer, while UnknownData is written back as its stored
     * raw object, so payloads that could not be parsed survive a decode and encode round trip.
     */
    override fun serialize(encoder: Encoder, value: ReaderSection) {
        // Serialize based on the actual data type
        val dataJson = when (val data = value.data) {
            is SectionData.ListData -> AppSerializers.json.encodeToJsonElement(SectionData.ListData.serializer(), value.data)

            is SectionData.SeriesData -> AppSerializers.json.encodeToJsonElement(SectionData.SeriesData.serializer(), value.data)

            is SectionData.TopicsData -> AppSerializers.json.encodeToJsonElement(SectionData.TopicsData.serializer(), value.data)

            is SectionData.BrowseData -> AppSerializers.json.encodeToJsonElement(SectionData.BrowseData.serializer(), value.data)

            is SectionData.UnknownData -> JsonObject(data.rawJson)
        }

        // Build the JSON object manually to have full control over field values
        val sectionJson = buildJsonObject {
            put("name", JsonPrimitive(value.name))
            put("id", JsonPrimitive(value.id))
            // Written lowercased, e.g. LIST becomes "list", which deserialize uppercases again
            // before valueOf.
            put("type", JsonPrimitive(value.type.toString().lowercase()))

            put("data", dataJson)
        }

        // Writing through the JsonElement serializer means only a JSON encoder can handle this
        // output.
        encoder.encodeSerializableValue(JsonElement.serializer(), sectionJson)
    }
}
