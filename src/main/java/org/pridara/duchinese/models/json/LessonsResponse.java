/*
 * One page of a lesson or course listing. item_type decides whether lessons holds JsonCourse or
 * JsonLesson items, and getNextPageUrl returns the next_page_url value used to fetch the following
 * page.
 */
package org.pridara.duchinese.models.json;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import org.pridara.duchinese.catalog.CatalogItem;

@Keep
public class LessonsResponse
{
    /**
     * Callers can read getLessons as CatalogItem items without knowing the subclass. The two
     * overrides narrow the element type, which compiles only because JsonCourse and JsonLesson are
     * CatalogItem types.
     */
    @JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "item_type",
        defaultImpl = Response.class
    )
    @JsonSubTypes({
        @JsonSubTypes.Type(value = CourseList.class, name = "course"),
        @JsonSubTypes.Type(value = LessonList.class, name = "lesson"),
    })
    public static abstract class Response
    {
        private String nextPageUrl;

        @JsonProperty("next_page_url")
        public String getNextPageUrl() {
            return nextPageUrl;
        }

        public abstract List<? extends CatalogItem> getLessons();
    }

    public static class CourseList extends Response
    {
        private List<JsonCourse> lessons;

        @Override
        public List<JsonCourse> getLessons() {
            return lessons;
        }
    }

    public static class LessonList extends Response
    {
        private List<JsonLesson> lessons;

        @Override
        public List<JsonLesson> getLessons() {
            return lessons;
        }
    }
}
