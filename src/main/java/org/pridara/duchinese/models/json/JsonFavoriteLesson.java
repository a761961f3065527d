/*
 * Lesson variant of a favorite. It reports LESSON as its document type, which Jackson also writes
 * as document_type, and keeps a ListDocument field that is excluded from the JSON.
 */
package org.pridara.duchinese.models.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class JsonFavoriteLesson extends JsonFavorite
{
    private @JsonIgnore ListDocument mLesson;

    JsonFavoriteLesson() {}

    JsonFavoriteLesson(String documentId, boolean isDeleted, Date favoritedAt, Date timestamp) {
        super(documentId, isDeleted, favoritedAt, timestamp);
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.LESSON;
    }

    public @JsonIgnore ListDocument getLesson() {
        return mLesson;
    }
}
