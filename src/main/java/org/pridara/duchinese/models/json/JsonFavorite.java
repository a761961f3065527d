/*
 * Represents one favorite entry: a document id, a deleted flag and two timestamps, with the
 * concrete subclass fixed by the document type. On reading, Jackson chooses JsonFavoriteCourse,
 * JsonFavoriteLesson or JsonFavoriteUnknown from document_type. On writing, it takes that value
 * from getDocumentType instead of adding a separate type property. DocumentType converts between
 * the enum and the lesson and course strings, and create builds the matching subclass from values
 * held in code.
 */
package org.pridara.duchinese.models.json;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Date;

/**
 * EXISTING_PROPERTY means the type id is the getDocumentType property itself. Unmatched or missing
 * ids fall back to JsonFavoriteUnknown.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "document_type",
    defaultImpl = JsonFavoriteUnknown.class
)
@JsonSubTypes({
    @JsonSubTypes.Type(value = JsonFavoriteCourse.class, name = JsonFavorite.TYPE_COURSE),
    @JsonSubTypes.Type(value = JsonFavoriteLesson.class, name = JsonFavorite.TYPE_LESSON),
})
abstract public class JsonFavorite
{
    static public final String TYPE_LESSON = "lesson";
    static public final String TYPE_COURSE = "course";

    public enum DocumentType
    {
        @JsonProperty("lesson")
        LESSON,

        @JsonProperty("course")
        COURSE,

        @JsonEnumDefaultValue
        UNKNOWN;

        /**
         * Comparing against the constant first makes a null string give UNKNOWN instead of
         * throwing. Matching is exact and case-sensitive, so "Lesson" also gives UNKNOWN.
         */
        public static DocumentType fromString(String str) {
            if (JsonFavorite.TYPE_LESSON.equals(str)) {
                return LESSON;
            }
            if (JsonFavorite.TYPE_COURSE.equals(str)) {
                return COURSE;
            }
            return UNKNOWN;
        }

        /**
         * UNKNOWN has no string and yields null.
         */
        public String getString() {
            switch (this) {
                case LESSON:
                    return JsonFavorite.TYPE_LESSON;
                case COURSE:
                    return JsonFavorite.TYPE_COURSE;
                case UNKNOWN:
                    break;
            }
            return null;
        }
    }

    private @JsonProperty("document_id") String mDocumentId;
    private @JsonProperty("is_deleted") boolean mIsDeleted;
    private @JsonProperty("favorited_at") Date mFavoritedAt;
    private @JsonProperty("changed_at") Date mChangedAt;

    JsonFavorite() {}

    JsonFavorite(String documentId, boolean isDeleted, Date favoritedAt, Date timestamp) {
        mDocumentId = documentId;
        mIsDeleted = isDeleted;
        mFavoritedAt = favoritedAt;
        mChangedAt = timestamp;
    }

    abstract public @JsonProperty("document_type") DocumentType getDocumentType();

    // The getters are ignored so that Jackson does not add camel-case properties such as
    // documentId next to the snake-case names bound on the fields.
    public @JsonIgnore String getDocumentId() {
        return mDocumentId;
    }

    public @JsonIgnore boolean isDeleted() {
        return mIsDeleted;
    }

    public @JsonIgnore Date getFavoritedAt() {
        return mFavoritedAt;
    }

    public @JsonIgnore Date getChangedAt() {
        return mChangedAt;
    }

    // Maps each enum value to its subclass. A null type throws NullPointerException at the switch.
    public static JsonFavorite create(
        DocumentType type,
        String id,
        boolean isDeleted,
        Date favoritedAt,
        Date changedAt
    ) {
        switch (type) {
            case COURSE:
                return new JsonFavoriteCourse(id, isDeleted, favoritedAt, changedAt);
            case LESSON:
                return new JsonFavoriteLesson(id, isDeleted, favoritedAt, changedAt);
            case UNKNOWN:
                return new JsonFavoriteUnknown(id, isDeleted, favoritedAt, changedAt);
        }
        return null;
    }
}
