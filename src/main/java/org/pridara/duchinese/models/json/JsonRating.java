/*
 * Jackson reads and writes the rating through the annotated fields, by their JSON keys. The
 * getters are marked JsonIgnore so they add no JSON properties of their own. The package-private
 * no-argument constructor is for Jackson, and the public one builds a row to send.
 */
package org.pridara.duchinese.models.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * One row of ratings as sync sends and receives it.
 */
public class JsonRating
{
    private @JsonProperty("identifier") String mIdentifier;
    private @JsonProperty("type") String mType;
    private @JsonProperty("rated_at") Date mRatedAt;
    /**
     * A primitive int, so a row without "rating" reads as 0.
     */
    private @JsonProperty("rating") int mRating;
    /**
     * A row without "is_deleted" reads as false.
     */
    private @JsonProperty("is_deleted") boolean mIsDeleted;
    private @JsonProperty("changed_at") Date mChangedAt;

    JsonRating() {}

    public JsonRating(String identifier, String type, Date ratedAt, int rating, boolean isDeleted, Date changedAt) {
        mIdentifier = identifier;
        mType = type;
        mRatedAt = ratedAt;
        mRating = rating;
        mIsDeleted = isDeleted;
        mChangedAt = changedAt;
    }

    /**
     * The JSON key is "identifier", handed out here as the document id.
     */
    public @JsonIgnore String getDocumentId() {
        return mIdentifier;
    }

    /**
     * An unknown or missing type gives UNKNOWN.
     */
    public @JsonIgnore JsonFavorite.DocumentType getDocumentType() {
        return JsonFavorite.DocumentType.fromString(mType);
    }

    public @JsonIgnore Date getRatedAt() {
        return mRatedAt;
    }

    public @JsonIgnore int getRating() {
        return mRating;
    }

    public @JsonIgnore boolean isDeleted() {
        return mIsDeleted;
    }

    public @JsonIgnore Date getChangedAt() {
        return mChangedAt;
    }
}
