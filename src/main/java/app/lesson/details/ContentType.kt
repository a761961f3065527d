/*
 * Enumerates six content kinds, including a partner banner and two premium dialogs.
 */
package app.lesson.details

enum class ContentType {
    Document,
    Audiobook,
    Collection,
    PartnerBanner,
    PremiumDialog,
    PremiumDownloadDialog,
}
