/*
 * Converts catalog items to and from a tagged form for JSON. wrap turns each JsonCourse or
 * JsonLesson into a Course or Lesson that reports a document_type string and holds the item under
 * document, and unwrap reads that string to pull the items back out. On reading, Jackson picks the
 * subclass from the same document_type value. For course and lesson items, unwrap(wrap(list))
 * returns them in their original order.
 */
package org.pridara.duchinese.models.json;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.pridara.duchinese.catalog.CatalogItem;

public class DocumentWrapper
{
    @JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "document_type"
    )
    @JsonSubTypes({
        @JsonSubTypes.Type(value = Course.class, name = "course"),
        @JsonSubTypes.Type(value = Lesson.class, name = "lesson"),
    })
    @Keep
    public static class Document
    {
        // Package-private no-argument constructors here and in the subclasses let Jackson
        // instantiate them. The base getters return "unknown" and null, which unwrap skips.
        Document() {}

        @JsonProperty("document_type")
        public String getDocumentType() {
            return "unknown";
        }

        @JsonProperty("document")
        public Object getDocument() {
            return null;
        }
    }

    public static class Lesson extends Document
    {
        @JsonProperty("document")
        private JsonLesson mDocument;

        Lesson() {}

        @JsonProperty("document_type")
        @Override
        public String getDocumentType() {
            return "lesson";
        }

        public Lesson(JsonLesson document) {
            mDocument = document;
        }

        @JsonProperty("document")
        @Override
        public JsonLesson getDocument() {
            return mDocument;
        }
    }

    public static class Course extends Document
    {
        @JsonProperty("document")
        private JsonCourse mDocument;

        Course() {}

        @JsonProperty("document_type")
        @Override
        public String getDocumentType() {
            return "course";
        }

        public Course(JsonCourse document) {
            mDocument = document;
        }

        @JsonProperty("document")
        @Override
        public JsonCourse getDocument() {
            return mDocument;
        }
    }

    /**
     * Items that are neither JsonCourse nor JsonLesson are dropped, so the result can be
     * shorter than the input. An empty input gives an empty list.
     */
    public static List<Document> wrap(List<? extends CatalogItem> documents) {
        List<Document> wrap = new ArrayList<>();
        for (CatalogItem document : documents) {
            if (document instanceof JsonCourse) {
                wrap.add(new Course((JsonCourse) document));
            } else if (document instanceof JsonLesson) {
                wrap.add(new Lesson((JsonLesson) document));
            }
        }
        return wrap;
    }

    /**
     * Dispatches on the string from getDocumentType, so the casts hold only while Course alone
     * returns "course" and Lesson alone returns "lesson". Base Document instances are left out.
     * Adding getDocument to a CatalogItem list compiles only because JsonCourse and JsonLesson are
     * CatalogItem types.
     */
    public static List<CatalogItem> unwrap(List<Document> documents) {
        List<CatalogItem> unwrap = new ArrayList<>();
        for (Document document : documents) {
            if (Objects.equals(document.getDocumentType(), "course")) {
                unwrap.add(((Course) document).getDocument());
            } else if (Objects.equals(document.getDocumentType(), "lesson")) {
                unwrap.add(((Lesson) document).getDocument());
            }
        }
        return unwrap;
    }
}
