/*
 * Enumerates four premium features: listen, download, dictionary and lesson.
 */
package app.compose

enum class PremiumFeature {
    LISTEN,
    DOWNLOAD,
    DICTIONARY,
    LESSON,
}
