package base;

import lesson.LessonPresentingActivity;

/**
 * The activity that the classic View screens (lesson, listen, course, favourites, marked lists,
 * document loading) extend. Through LessonPresentingActivity each of them can open a document in
 * the reader, which is what DocumentLoadingDetailFragment asks of its host.
 */
public class BaseActivity extends LessonPresentingActivity {
}
