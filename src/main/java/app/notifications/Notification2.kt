/*
 * Defines the closed set of app-wide events sent through NotificationCenter. Nearly all are
 * payload-free data objects, so a collector can match them with an exhaustive when over the sealed
 * type. NoSpaceLeft is the one data class: it carries the failed document's id and whether that
 * document is a course or a lesson.
 */
package app.notifications

sealed class Notification2 {

    data object EstimatedLevelChanged : Notification2()

    data object StudyGoalChanged : Notification2()

    data object DownloadLesson: Notification2()

    data object DownloadFinished : Notification2()

    data object UserDataSynced : Notification2()

    data object ReadLessonChanged : Notification2()

    data object ReadingSessionsChanged : Notification2()

    data object WeeklyReadingAchievementsChanged : Notification2()

    data object BookmarkedChanged : Notification2()

    data object LessonFilterChanged : Notification2()

    data object ServerDocumentsChanged : Notification2()

    data object UserChanged : Notification2()

    data object SubscriptionChanged : Notification2()

    data object ReceiptVerified : Notification2()

    data object IntroductoryOfferSynced : Notification2()

    /**
     * Equality compares both fields, so two events for the same id and kind are equal.
     */
    data class NoSpaceLeft(val documentId: String, val documentType: DocumentType) : Notification2() {

        enum class DocumentType {
            COURSE,
            LESSON
        }
    }

    data object UserRegistrationFinished : Notification2()

    data object ApplicationDidBecomeActive : Notification2()

    data object ApplicationDidEnterBackground : Notification2()

    data object NeedSync : Notification2()
}
