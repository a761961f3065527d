/*
 * Extends the list item view model with a bookmark flag held in Compose state, an optional lesson
 * progress model and a bookmark toggle. The flag starts from the item's isFavorite, and it is
 * reset from that value whenever updateItem rebuilds the item. toggleBookmark and canBookmark
 * follow the same rule: story collections, single lessons and items of non-story collections can
 * be bookmarked. For those items, toggleBookmark calls onBookmark and then flips the item's
 * isFavorite. updateProgress hands the current item to the progress model, which recounts the read
 * lessons.
 */
package app.study

import androidx.compose.runtime.mutableStateOf
import app.content2.Analytics
import app.content2.Source
import app.downloads.DownloadManager
import org.pridara.duchinese.models.CRSection
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.Studiable

class FavoriteActionViewModel(
    favorite: Studiable,
    section: CRSection? = null,
    private val progressViewModel: LessonProgressViewModel? = null,
    isBookmarked: Boolean = false,
    analyticsSource: Source? = null,
    private val onBookmark: (Studiable) -> Unit
) : FavoriteItemViewModel(favorite, section, null, false, analyticsSource) {

    private val isBookmarked = mutableStateOf(favorite.isFavorite)

    /**
     * True only when a progress model was supplied and the item is a collection or a collection
     * item, so single lessons never show progress.
     */
    fun hasProgress() = getItemState().type != ItemModel.ItemType.SINGLE_LESSON && progressViewModel != null

    fun isBookmarked(): Boolean = isBookmarked.value

    fun setBookmarked(isBookmarked: Boolean) {
        this.isBookmarked.value = isBookmarked
    }

    fun updateProgress(userLessonService: DownloadManager) {
        progressViewModel?.loadProgress(userLessonService, getItemState().item)
    }

    /**
     * For story items the base class adds either COLLECTION or ONGOING_COLLECTION, and this drops
     * only COLLECTION, so an ongoing story item keeps its badge while a completed one shows none.
     */
    override fun getBadges(): List<WordBadge> {
        return super.getBadges().toMutableList().apply {
            if(isStoryItem()) {
                removeAll { it.isCollectionBadge() }
            }
        }
    }

    /**
     * The base rebuild runs first, so when favorite is null, getItemState().item is already the
     * current item whose isFavorite seeds the flag.
     */
    override fun updateItem(favorite: Studiable?, section: CRSection?) {
        super.updateItem(favorite, section)
        setBookmarked((favorite ?: getItemState().item).isFavorite)
    }

    fun toggleBookmark() {
        Analytics.logBookmarkedOnList()
        when(getItemState().type) {
            ItemModel.ItemType.COLLECTION -> {
                if(getItemState().item.asCollection()?.type == CRCollection.Type.STORY) {
                    onBookmark(getItemState().item)
                    getItemState().item.isFavorite = !getItemState().item.isFavorite
                }
            }
            ItemModel.ItemType.COLLECTION_ITEM -> {
                if(getItemState().item.asListDocument()?.collection?.type != CRCollection.Type.STORY) {
                    onBookmark(getItemState().item)
                    getItemState().item.isFavorite = !getItemState().item.isFavorite
                }
            }
            ItemModel.ItemType.SINGLE_LESSON -> {
                onBookmark(getItemState().item)
                getItemState().item.isFavorite = !getItemState().item.isFavorite
            }
        }
    }

    fun canBookmark() = getItemState().type == ItemModel.ItemType.COLLECTION && getItemState().collectionType == CRCollection.Type.STORY ||
                        getItemState().type == ItemModel.ItemType.COLLECTION_ITEM && getItemState().collectionType != CRCollection.Type.STORY ||
                        getItemState().type == ItemModel.ItemType.SINGLE_LESSON

    fun getProgressViewModel(): LessonProgressViewModel? = progressViewModel

    private fun WordBadge.isCollectionBadge(): Boolean {
        return this == WordBadge.COLLECTION
    }



}
