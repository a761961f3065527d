package org.pridara.duchinese.models.json;

import java.util.Date;

/**
 * A favorite whose document_type is missing or not known; its reported type is always UNKNOWN.
 */
public class JsonFavoriteUnknown extends JsonFavorite
{
    JsonFavoriteUnknown() {}

    JsonFavoriteUnknown(String documentId, boolean isDeleted, Date favoritedAt, Date timestamp) {
        super(documentId, isDeleted, favoritedAt, timestamp);
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.UNKNOWN;
    }
}
