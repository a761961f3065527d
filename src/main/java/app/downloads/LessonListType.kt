package app.downloads

import app.content2.Source

/** The type of a lesson list */
enum class LessonListType {
    /** Lessons that have been downloaded */
    DOWNLOADED,
    /** Lessons that have been bookmarked */
    BOOKMARKED;

    /** A text label for the lesson list type */
    val label: String
        get() = when (this) {
            // Each when lists every constant without an else, so a new constant needs a branch in
            // all three properties.
            DOWNLOADED -> "Downloaded"
            BOOKMARKED -> "Bookmarked"
        }

    /** The source for the lesson list type */
    val source: Source
        get() = when (this) {
            DOWNLOADED -> Source.DOWNLOADS
            BOOKMARKED -> Source.FAVORITES
        }

    /** A title for the lesson list type */
    val title: String
        get() = when (this) {
            // This returns the same text as label for each constant.
            DOWNLOADED -> "Downloaded"
            BOOKMARKED -> "Bookmarked"
        }
}
