package org.pridara.duchinese.models.json;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Wraps studiable items in {"document_type": ..., "document": ...} envelopes so that a mixed list
 * of courses and lessons keeps each item's type.
 */
public class DocumentWrapper
{
    /**
     * There is no default subtype here, unlike the Content sections.
     */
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
        // The base returns "unknown" and null, and both subclasses override these.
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
        private ListDocument mDocument;

        Lesson() {}

        @JsonProperty("document_type")
        @Override
        public String getDocumentType() {
            return "lesson";
        }

        public Lesson(ListDocument document) {
            mDocument = document;
        }

        @JsonProperty("document")
        @Override
        public ListDocument getDocument() {
            return mDocument;
        }
    }

    public static class Course extends Document
    {
        @JsonProperty("document")
        private CRCollection mDocument;

        Course() {}

        @JsonProperty("document_type")
        @Override
        public String getDocumentType() {
            return "course";
        }

        public Course(CRCollection document) {
            mDocument = document;
        }

        @JsonProperty("document")
        @Override
        public CRCollection getDocument() {
            return mDocument;
        }
    }

    /**
     * Items that are neither CRCollection nor ListDocument are dropped, so the result can be
     * shorter than the input. An empty input gives an empty list.
     */
    public static List<Document> wrap(List<? extends Studiable> documents) {
        List<Document> wrap = new ArrayList<>();
        for (Studiable document : documents) {
            if (document instanceof CRCollection) {
                wrap.add(new Course((CRCollection) document));
            } else if (document instanceof ListDocument) {
                wrap.add(new Lesson((ListDocument) document));
            }
        }
        return wrap;
    }

    /**
     * Dispatches on the type string, not instanceof. Base entries reporting "unknown" are skipped.
     * The casts hold because only Course returns "course" and only Lesson returns "lesson".
     */
    public static List<Studiable> unwrap(List<Document> documents) {
        List<Studiable> unwrap = new ArrayList<>();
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
