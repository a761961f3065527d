package app.notifications

/**
 * Being sealed, adding a subtype breaks every exhaustive when over it. All subtypes are
 * payload-free objects except NoSpaceLeft, which carries the document id and whether it is a
 * course or lesson.
 */
sealed class Notification {

    data object EstimatedLevelChanged : Notification()

    data object StudyGoalChanged : Notification()

    data object DownloadLesson: Notification()

    data object DownloadFinished : Notification()

    data object UserDataSynced : Notification()

    data object ReadLessonChanged : Notification()

    data object ReadingSessionsChanged : Notification()

    data object WeeklyReadingAchievementsChanged : Notification()

    data object BookmarkedChanged : Notification()

    data object LessonFilterChanged : Notification()

    data object ServerDocumentsChanged : Notification()

    data object UserChanged : Notification()

    data object SubscriptionChanged : Notification()

    data object ReceiptVerified : Notification()

    data object IntroductoryOfferSynced : Notification()

    data class NoSpaceLeft(val documentId: String, val documentType: DocumentType) : Notification() {

        enum class DocumentType {
            COURSE,
            LESSON
        }
    }

    data object UserRegistrationFinished : Notification()

    data object ApplicationDidBecomeActive : Notification()

    data object ApplicationDidEnterBackground : Notification()

    data object NeedSync : Notification()
}
