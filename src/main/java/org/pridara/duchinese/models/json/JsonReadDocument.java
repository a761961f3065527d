/*
 * Jackson fills the fields by their JSON keys and ignores the getters. The no-argument constructor
 * serves Jackson, and the full constructor builds a row to send.
 */
package org.pridara.duchinese.models.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * One row of read_documents as sync sends and receives it.
 */
public class JsonReadDocument
{
    private @JsonProperty("document_id") String mDocumentId;
    /**
     * A missing "is_deleted" leaves this false.
     */
    private @JsonProperty("is_deleted") boolean mIsDeleted;
    /**
     * Both dates stay null when their keys are absent.
     */
    private @JsonProperty("read_at") Date mReadAt;
    private @JsonProperty("changed_at") Date mChangedAt;

    JsonReadDocument() {}

    public JsonReadDocument(String documentId, boolean isDeleted, Date readAt, Date changedAt) {
        mDocumentId = documentId;
        mIsDeleted = isDeleted;
        mReadAt = readAt;
        mChangedAt = changedAt;
    }

    public @JsonIgnore String getDocumentId() {
        return mDocumentId;
    }

    public @JsonIgnore boolean isDeleted() {
        return mIsDeleted;
    }

    public @JsonIgnore Date getReadAt() {
        return mReadAt;
    }

    public @JsonIgnore Date getChangedAt() {
        return mChangedAt;
    }
}
