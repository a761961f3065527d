package navigation;

import app.content2.Source;

import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;

/**
 * What a list screen asks of its host when a row is picked; every BaseActivity answers it.
 */
public class LessonNavigation {
    public interface Listener {
        void openLesson(JsonLesson lesson, Content.ListableSection section, Source source);
        void openCourse(JsonCourse course, Content.ListableSection section, Source source);
    }
}
