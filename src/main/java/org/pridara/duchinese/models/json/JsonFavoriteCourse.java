/*
 * Course variant of a favorite. It reports COURSE as its document type, which Jackson also writes
 * as document_type, and keeps a CRCollection field that is excluded from the JSON.
 */
package org.pridara.duchinese.models.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class JsonFavoriteCourse extends JsonFavorite
{
    private @JsonIgnore CRCollection mDocument;

    JsonFavoriteCourse() {}

    JsonFavoriteCourse(String documentId, boolean isDeleted, Date favoritedAt, Date timestamp) {
        super(documentId, isDeleted, favoritedAt, timestamp);
    }

    public @JsonIgnore CRCollection getCourse() {
        return mDocument;
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.COURSE;
    }
}
