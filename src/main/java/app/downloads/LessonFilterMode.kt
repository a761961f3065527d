/*
 * Names the lesson filters that markLessons accepts as its mode.
 */
package app.downloads

enum class LessonFilterMode {
    BOOKMARKED, READ, DOWNLOAD, ALL
}
