/*
 * Binds a content response made of sections. Each section object becomes a Section subclass chosen
 * by its item_type: course, lesson and document sections each hold an item list, and any other or
 * missing item_type becomes an UnknownSection with only the shared fields. Section carries the
 * name, id, display style, more link and a course, and DisplayType maps the display strings. In
 * DocumentsSection each item names its own Java class in className, so one list can mix
 * CRCollection and ListDocument entries.
 */
package org.pridara.duchinese.models.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * Models for types included in the Content response.
 */
public class Content
{
    /**
     * Because of defaultImpl, an unmatched or absent item_type does not fail parsing; the section
     * is read as UnknownSection, which has no items.
     */
    @JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        defaultImpl = UnknownSection.class,
        include = JsonTypeInfo.As.PROPERTY,
        property = "item_type"
    )
    @JsonSubTypes({
        @JsonSubTypes.Type(value = CourseSection.class, name = "course"),
        @JsonSubTypes.Type(value = LessonSection.class, name = "lesson"),
        @JsonSubTypes.Type(value = DocumentsSection.class, name = "document"),
    })
    public static class Section
    {
        public enum DisplayType
        {
            @JsonProperty("course_compact")
            COURSE_COMPACT,

            @JsonProperty("course_single")
            COURSE_SINGLE,

            @JsonProperty("course_track")
            COURSE_TRACK,

            @JsonProperty("course_wide")
            COURSE_WIDE,

            @JsonProperty("lesson")
            LESSON,

            @JsonProperty("lesson_track")
            LESSON_TRACK,

            /**
             * UNKNOWN stands in for unrecognised display strings only when the ObjectMapper
             * enables reading unknown enum values as the default; otherwise such a string fails
             * deserialization.
             */
            @JsonEnumDefaultValue
            UNKNOWN;
        }

        private String sectionId;
        private String sectionName;
        private DisplayType displayType;
        private String moreUrl;
        private CRCollection course;

        @JsonProperty("section_name")
        public String getSectionName() {
            return sectionName;
        }

        @JsonProperty("section_name")
        public void setSectionName(String name) {
            sectionName = name;
        }

        @JsonProperty("section_id")
        public String getSectionId() {
            return sectionId;
        }

        @JsonProperty("display")
        public DisplayType getDisplayType() {
            return displayType;
        }

        @JsonProperty("more_url")
        public String getMoreUrl() {
            return moreUrl;
        }

        @JsonProperty("course")
        public CRCollection getCourse() {
            return course;
        }
    }

    public static class UnknownSection extends Section {}

    /**
     * Lets callers read items from any section that has a list, without knowing the subclass. The
     * covariant overrides below compile only because ListDocument and CRCollection are Studiable.
     */
    public static abstract class ListableSection extends Section
    {
        public abstract List<? extends Studiable> getItems();
    }

    public static class LessonSection extends ListableSection
    {
        private List<ListDocument> items;

        @JsonProperty("items")
        public List<ListDocument> getItems() {
            return items;
        }

        @JsonProperty("items")
        public void setItems(List<ListDocument> items) {
            this.items = items;
        }
    }

    public static class CourseSection extends ListableSection
    {
        private List<CRCollection> items;

        @JsonProperty("items")
        public List<CRCollection> getItems() {
            return items;
        }

        @JsonProperty("items")
        public void setItems(List<CRCollection> items) {
            this.items = items;
        }
    }

    public static class DocumentsSection extends ListableSection
    {
        private List<? extends Studiable> items;

        /**
         * Deserialized through this constructor: section_name goes to the inherited setter and
         * items are stored as given.
         */
        @JsonCreator
        public DocumentsSection(
            @JsonProperty("section_name") String name,
            @JsonProperty("items")
            List<? extends Studiable> items
        ) {
            this.items = items;
            this.setSectionName(name);
        }

        /**
         * Because the property is a list, the type info applies to each element. An element whose
         * className is the fully qualified name of CRCollection or ListDocument becomes that
         * class.
         */
        @JsonProperty("items")
        @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.PROPERTY,
            property = "className"
        )
        @JsonSubTypes({
            @JsonSubTypes.Type(
                value = CRCollection.class,
                name = "org.pridara.duchinese.models.json.CRCollection"
            ),
            @JsonSubTypes.Type(
                value = ListDocument.class,
                name = "org.pridara.duchinese.models.json.ListDocument"
            ),
        })
        public List<? extends Studiable> getItems() {
            return items;
        }
    }
}
