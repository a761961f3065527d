/*
 * Custom Jackson serializer and deserializer for Studiable values in a {"document_type": ...,
 * "document": ...} envelope, the same shape DocumentWrapper uses. In both directions, course maps
 * to CRCollection and lesson maps to ListDocument, so writing and then reading one of those
 * returns the same class.
 */
package org.pridara.duchinese.models.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class PolymorphicDocument
{
    /**
     * {
     *     "document_type": "lesson",
     *     "document": ...
     * }
     */
    public static class Deserializer extends StdDeserializer<Studiable>
    {
        public Deserializer() {
            super(Studiable.class);
        }

        @Override
        public Studiable deserialize(
            JsonParser jp,
            DeserializationContext ctxt
        ) throws IOException {
            // The whole object is read as a tree first so that document_type can be inspected
            // before the document field is converted. Any type other than lesson or course yields
            // null.
            JsonNode node = jp.getCodec().readTree(jp);
            String type = node.get("document_type").asText();

            if (type != null) {
                if (type.equals("lesson")) {
                    return jp.getCodec().treeToValue(node.get("document"), ListDocument.class);
                } else if (type.equals("course")) {
                    return jp.getCodec().treeToValue(node.get("document"), CRCollection.class);
                }
            }

            return null;
        }
    }

    public static class Serializer extends StdSerializer<Studiable>
    {
        public Serializer() {
            super(Studiable.class);
        }

        public void serialize(
            Studiable value,
            JsonGenerator jgen,
            SerializerProvider provider
        ) throws IOException {
            // Always writes an object. A Studiable that is neither CRCollection nor ListDocument
            // comes out as an empty {}.
            jgen.writeStartObject();
            if (value instanceof CRCollection) {
                jgen.writeStringField("document_type", "course");
                jgen.writeObjectField("document", value);
            } else if (value instanceof ListDocument) {
                jgen.writeStringField("document_type", "lesson");
                jgen.writeObjectField("document", value);
            }
            jgen.writeEndObject();
        }
    }
}
