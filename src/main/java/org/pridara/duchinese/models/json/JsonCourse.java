/*
 * Holds one catalog course as Jackson reads it from JSON through the annotated constructor and
 * writes it through the annotated getters, skipping the "group" and "path" keys on input. getColor
 * turns the first level string into a color resource. toCollection and from convert to and from
 * CRCollection, mapping MULTI_LESSON to STORY and back. savedAt is the only field the constructor
 * does not set, and neither conversion carries it.
 */
package org.pridara.duchinese.models.json;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.pridara.duchinese.R;
import org.pridara.duchinese.catalog.CatalogItem;

@JsonIgnoreProperties({"group", "path"})
public class JsonCourse extends CatalogItem {
    private String mIdentifier;
    private String mTitle;
    private String mDescription;
    private String mLargeImageUrl;
    private String mMediumImageUrl;
    // The creator's array is kept as is and getLevels returns that same reference, so a change to
    // the returned array changes this course.
    private String[] mLevels;
    private String[] mDocumentIds;
    private String mLessonsPath;
    private Type mType;
    private final boolean mIsNew;
    private int mLessonCount;
    private int mPlaceholderCount;

    // No creator parameter fills it, so it reads 0 until setSavedAt is called.
    private long mSavedAt;

    @JsonProperty("description")
    public String getDescription() {
        return mDescription;
    }

    @JsonProperty("document_ids")
    public String[] getDocumentIds() {
        return mDocumentIds;
    }

    @Override
    @JsonProperty("id")
    public String getIdentifier() {
        return mIdentifier;
    }

    @JsonProperty("large_image_url")
    public String getLargeImageUrl() {
        return mLargeImageUrl;
    }

    @JsonProperty("lesson_count")
    public int getLessonCount() {
        return mLessonCount;
    }

    @JsonProperty("lessons_canonical_path")
    public String getLessonsPath() {
        return mLessonsPath;
    }

    public String[] getLevels() {
        return mLevels;
    }

    @JsonProperty("medium_image_url")
    public String getMediumImageUrl() {
        return mMediumImageUrl;
    }

    @JsonProperty("placeholder_count")
    public int getPlaceholderCount() {
        return mPlaceholderCount;
    }

    public long getSavedAt() {
        return mSavedAt;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    public Type getType() {
        return mType;
    }

    @JsonProperty("is_new")
    public boolean isNew() {
        return mIsNew;
    }

    public void setSavedAt(long savedAt) {
        mSavedAt = savedAt;
    }

    // UNKNOWN replaces an unrecognised type string only when the mapper enables reading unknown
    // enum values as the default; otherwise such a string fails to deserialize. A missing "type"
    // key leaves mType null.
    public enum Type {
        @JsonProperty("course") COURSE,
        @JsonProperty("multi_lesson") MULTI_LESSON,
        @JsonEnumDefaultValue UNKNOWN
    }

    private static final String LEVEL_NEWBIE = "newbie";
    private static final String LEVEL_ELEMENTARY = "elementary";
    private static final String LEVEL_INTERMEDIATE = "intermediate";
    private static final String LEVEL_UPPER_INTERMEDIATE = "upper intermediate";
    private static final String LEVEL_ADVANCED = "advanced";
    private static final String LEVEL_MASTER = "master";

    // Only the first level counts: ["elementary", "advanced"] gives R.color.elementary. Null or
    // empty levels, a null first entry, or a string that is not an exact, case-sensitive match,
    // such as "Elementary", all give R.color.master. Calling equals on the constant keeps a null
    // entry from throwing.
    public int getColor(Context context) {
        if (getLevels() == null || getLevels().length == 0) {
            return ContextCompat.getColor(context, R.color.master);
        }

        String level = getLevels()[0]; // just use the first level
        if (LEVEL_NEWBIE.equals(level)) {
            return ContextCompat.getColor(context, R.color.newbie);
        } else if (LEVEL_ELEMENTARY.equals(level)) {
            return ContextCompat.getColor(context, R.color.elementary);
        } else if (LEVEL_INTERMEDIATE.equals(level)) {
            return ContextCompat.getColor(context, R.color.intermediate);
        } else if (LEVEL_UPPER_INTERMEDIATE.equals(level)) {
            return ContextCompat.getColor(context, R.color.upperIntermediate);
        } else if (LEVEL_ADVANCED.equals(level)) {
            return ContextCompat.getColor(context, R.color.advanced);
        } else {
            return ContextCompat.getColor(context, R.color.master);
        }
    }

    // With Jackson's default settings a missing lesson_count or placeholder_count arrives as 0, a
    // missing is_new as false, and a missing string, array or type as null.
    @JsonCreator
    public JsonCourse(@JsonProperty("id") String identifier,
                      @JsonProperty("title") String title,
                      @JsonProperty("description") String description,
                      @JsonProperty("large_image_url") String largeImageUrl,
                      @JsonProperty("medium_image_url") String mediumImageUrl,
                      @JsonProperty("levels") String[] levels,
                      @JsonProperty("document_ids") String[] documentIds,
                      @JsonProperty("lessons_canonical_path") String lessonsPath,
                      @JsonProperty("type") Type type,
                      @JsonProperty("lesson_count") int lessonCount,
                      @JsonProperty("placeholder_count") int placeholderCount,
                      @JsonProperty("is_new") boolean isNew) {
        mIdentifier = identifier;
        mTitle = title;
        mDescription = description;
        mLargeImageUrl = largeImageUrl;
        mMediumImageUrl = mediumImageUrl;
        mLevels = levels;
        mDocumentIds = documentIds;
        mLessonsPath = lessonsPath;
        mType = type;
        mLessonCount = lessonCount;
        mPlaceholderCount = placeholderCount;
        mIsNew = isNew;
    }

    /** The same course as the player's sections hold it; the two type enums share their names but STORY. */
    public CRCollection toCollection() {
        // A null mType falls to UNKNOWN here, as does UNKNOWN itself.
        CRCollection.Type type = mType == Type.MULTI_LESSON ? CRCollection.Type.STORY
                : mType == Type.COURSE ? CRCollection.Type.COURSE : CRCollection.Type.UNKNOWN;
        return new CRCollection(mIdentifier, mTitle, mDescription, mLargeImageUrl, mMediumImageUrl,
                mLevels, mDocumentIds, mLessonsPath, type, mLessonCount, mPlaceholderCount, mIsNew, true);
    }

    /** A course of a stored section, as the course screen takes it. */
    public static JsonCourse from(CRCollection collection) {
        // STORY becomes MULTI_LESSON and anything other than STORY or COURSE becomes UNKNOWN. A
        // course whose mType was null therefore comes back from a round trip with UNKNOWN.
        Type type = collection.getType() == CRCollection.Type.STORY ? Type.MULTI_LESSON
                : collection.getType() == CRCollection.Type.COURSE ? Type.COURSE : Type.UNKNOWN;
        return new JsonCourse(collection.getIdentifier(), collection.getTitle(),
                collection.getDescription(), collection.getLargeImageUrl(),
                collection.getMediumImageUrl(), collection.getLevels(), collection.getDocumentIds(),
                collection.getLessonsPath(), type, collection.getLessonCount(),
                collection.getPlaceholderCount(), collection.isNew());
    }
}
