package base;

import java.util.Collections;
import java.util.List;

import app.content2.Source;

import lesson.LessonPresentingActivity;

import navigation.LessonNavigation;

import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.models.json.Studiable;
import org.pridara.duchinese.services.storage.SessionStore;
import org.pridara.duchinese.ui.views.course.CourseActivity;
import org.pridara.duchinese.ui.views.lesson.LessonActivity;

/**
 * The activity that the classic View screens (lesson, listen, course, favourites, marked lists,
 * document loading) extend. Through LessonPresentingActivity each of them can open a document in
 * the reader, which is what DocumentLoadingDetailFragment asks of its host; a lesson or course
 * picked from one of their lists opens on its own screen.
 */
public class BaseActivity extends LessonPresentingActivity implements LessonNavigation.Listener {

    @Override
    public void openLesson(JsonLesson lesson, Content.ListableSection section, Source source) {
        openLessonWithSearch(lesson, section, source, null);
    }

    public void openLessonWithSearch(JsonLesson lesson, Content.ListableSection section, Source source, List<String> searchTerms) {
        keepSection(section, lesson.toListDocument());
        startActivity(LessonActivity.intentForLessonWithSearch(this, lesson, source, searchTerms));
    }

    @Override
    public void openCourse(JsonCourse course, Content.ListableSection section, Source source) {
        keepSection(section, course.toCollection());
        startActivity(CourseActivity.newIntent(this, course, source));
    }

    /** The empty studied list's button: back to the screen that lists lessons. */
    public void onBrowseLessons() {
        finish();
    }

    /**
     * The player plays the section that an item was picked from; a list without sections gives a
     * section of the one item, under this screen's title.
     */
    private void keepSection(Content.ListableSection section, Studiable item) {
        SessionStore.getInstance(this).save(SessionStore.Entry.Section, section != null ? section
                : new Content.DocumentsSection(String.valueOf(getTitle()), Collections.singletonList(item)));
    }
}
