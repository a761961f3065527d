package util;

import java.util.List;

import org.pridara.duchinese.models.json.CRCollection;
import org.pridara.duchinese.models.json.ListDocument;
import org.pridara.duchinese.models.json.Studiable;

/**
 * Finds the lessons and courses of a section's items by their position or identifier.
 */
public class LessonUtils {

    /** The item at index, or null when index is outside the list. */
    public static Studiable findItem(List<? extends Studiable> items, int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /** The first course with that identifier, or the first lesson of it; -1 when none. */
    public static int indexOfCourse(List<? extends Studiable> items, String courseId) {
        for (int i = 0; i < items.size(); i++) {
            Studiable item = items.get(i);
            CRCollection course = item instanceof CRCollection ? (CRCollection) item
                    : ((ListDocument) item).getCollection();
            if (course != null && courseId.equals(course.getIdentifier())) {
                return i;
            }
        }
        return -1;
    }

    /** The first lesson with that identifier; -1 when none. */
    public static int indexOfLesson(List<? extends Studiable> items, String lessonId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof ListDocument && lessonId.equals(items.get(i).getIdentifier())) {
                return i;
            }
        }
        return -1;
    }
}
