/*
 * Turns one ContinueStudyingItem into display values for a continue-studying card. Most values are
 * computed once, in declaration order, when the view model is built. statusFor picks the status
 * first, and that status then chooses both the title and the image source. The badges, the story
 * check and the two ItemModel getters rebuild their results on every access. Each ItemModel gets a
 * "Continue Studying" section that holds only its own item.
 */
package app.study

import androidx.lifecycle.ViewModel
import app.compose.PremiumFeature
import app.content2.Source
import db.shortName
import org.pridara.duchinese.models.CRSection
import org.pridara.duchinese.models.ContinueStudyingItem
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.ItemImageSource
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.json.CRCollection

class ContinueStudyingViewModel(item: ContinueStudyingItem) : ViewModel() {

    val studyItem: ContinueStudyingItem = item

    enum class ContinueStudyingStatus {
        NEXT, CONTINUE_READING, SOON
    }

    /**
     * Must stay above displayTitle and imageSource, because property initializers run in order and
     * both of those read status.
     */
    val status: ContinueStudyingStatus = statusFor(studyItem)

    val sessionId: String = studyItem.session.id
    val isMultiLesson: Boolean = studyItem.session.isMultiLesson
    val level: CoreWord.Level = CoreWord.Level.parse(studyItem.session.level)
    val isSuggestedNew: Boolean = studyItem.suggestedLesson.isNew
    val synopsis: String? = studyItem.suggestedLesson.synopsis
    /**
     * Falls back to the title of the list document's collection when the session has no collection
     * title.
     */
    val collectionTitle: String? = studyItem.session.collection?.title
        ?: studyItem.session.listDocument?.collection?.title

    val displayTitle: String =
        studyItem.title(status == ContinueStudyingStatus.SOON)

    val imageSource: ItemImageSource =
        if (status == ContinueStudyingStatus.SOON) studyItem.collectionImageSource
        else studyItem.imageSource

    val isLocked: Boolean = studyItem.suggestedLesson.isLocked
    /**
     * With no collection the lesson count is 0, while lessonsRead still comes from studiedCount.
     */
    val progress: LessonProgressViewModel = LessonProgressViewModel.create(
        lessonCount = studyItem.session.collection?.totalLessonsCount ?: 0,
        lessonsRead = studyItem.studiedCount,
        lessonLevel = level,
        itemName = studyItem.itemName
    )
    val lessonType: PremiumFeature? = if (isLocked) PremiumFeature.LESSON else null
    /**
     * With no collection or no type the label reads "Open Collection".
     */
    val openLabel: String = "Open " + (studyItem.session.collection?.type?.shortName() ?: "Collection")
    /**
     * Single-lesson items show "See Overview" instead of the collection label.
     */
    val overviewLabel: String = if (isMultiLesson) openLabel else "See Overview"

    val badges: List<WordBadge>
        get() = buildList {
            // Only locked single-lesson items get the PREMIUM badge, so the list is empty or holds
            // one entry.
            if (isLocked && !isMultiLesson) add(WordBadge.PREMIUM)
        }

    /**
     * Also true when the session has no collection, because null never equals STORY.
     */
    val isNonStory: Boolean
        get() = studyItem.session.collection?.type != CRCollection.Type.STORY

    val collectionItemModel: ItemModel?
        get() {
            val collection = studyItem.session.collection ?: return null
            val itemModel = ItemModel(
                item = collection,
                type = ItemModel.ItemType.COLLECTION,
                collectionType = collection.type,
                source = Source.CONTINUE_STUDYING
            )
            itemModel.section = CRSection(
                "Continue Studying",
                arrayListOf(studyItem.session.collection)
            )
            return itemModel
        }

    val suggestedLessonModel: ItemModel?
        get() {
            // When the suggested lesson is itself a collection, this returns null; otherwise the
            // lesson is wrapped with the session's collection as its parent.
            if (studyItem.suggestedLesson.itemType == ItemModel.ItemType.COLLECTION) return null
            val itemModel = ItemModel(
                item = studyItem.suggestedLesson,
                type = studyItem.suggestedLesson.itemType,
                collectionType = studyItem.session.collection?.type,
                parentCollection = studyItem.session.collection,
                source = Source.CONTINUE_STUDYING
            )
            itemModel.section = CRSection(
                "Continue Studying",
                arrayListOf(studyItem.suggestedLesson)
            )
            return itemModel
        }

    companion object {
        private fun statusFor(studyItem: ContinueStudyingItem): ContinueStudyingStatus {
            // Only multi-lesson sessions can be SOON or NEXT. For example, a multi-lesson session
            // with unreleased content that is not fully read and has an advanced suggestion gives
            // NEXT. The same session with everything available read gives SOON instead.
            return when {
                studyItem.session.isMultiLesson -> when {
                    studyItem.hasUnreleasedContent && studyItem.readAllAvailable -> ContinueStudyingStatus.SOON
                    studyItem.isSuggestedLessonAdvanced -> ContinueStudyingStatus.NEXT
                    else -> ContinueStudyingStatus.CONTINUE_READING
                }
                else -> ContinueStudyingStatus.CONTINUE_READING
            }
        }
    }
}
