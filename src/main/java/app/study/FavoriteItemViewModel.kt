/*
 * Turns a collection or a list document into fixed display values and two pieces of Compose state,
 * the read flag and the current ItemModel. The init block picks each value's source by concrete
 * type and throws for any other Studiable. Badges, the log key and the story check read the
 * ItemModel state, so they follow updateItem, which swaps in a freshly built model. The display
 * values set in init keep their original values after updateItem.
 */
package app.study

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import app.content2.MediaCache
import app.content2.Source
import app.text.freeUntilLabel
import levels.CollectionLevelMapper
import java.util.Date
import org.pridara.duchinese.models.CRSection
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.models.json.Studiable

open class FavoriteItemViewModel(
    favorite: Studiable,
    private val section: CRSection? = null,
    parentCollection: CRCollection? = null,
    isLocked: Boolean = false,
    private val analyticsSource: Source? = null
) : ViewModel() {

    /**
     * The C- and L- prefixes keep a collection and a document with the same identifier apart, so
     * identifier 42 becomes C-42 or L-42.
     */
    private val identifier: String
    /**
     * Collections prefer the medium image and documents the thumbnail, and both fall back to the
     * large image, so this stays null only if both are null.
     */
    private val imageUrl: String?
    private val title: String
    private val level: CoreWord.Level
    /**
     * Always false for collections and drives the PREMIUM badge.
     */
    private val locked: Boolean
    private val isNew: Boolean
    private val collectionTitle: String?
    private val freeUntil: Date?
    private val hasRead = mutableStateOf(false)
    /**
     * updateItem replaces this state with a new model instead of editing it, so readers of the
     * state see each update, while setParentDocuments writes into the current model in place.
     */
    private val itemState: MutableState<ItemModel>

    init {

        val listDoc = favorite.asListDocument()
        // Only list documents carry a read flag, so collections start unread.
        hasRead.value = listDoc?.hasRead ?: false
        when(favorite) {
            is CRCollection -> {
                identifier = "C-${favorite.identifier}"
                imageUrl = favorite.mediumImageUrl ?: favorite.largeImageUrl
                title = favorite.title
                level = CollectionLevelMapper.toLevel(favorite)
                locked = false
                isNew = favorite.isNew
                collectionTitle = null
                freeUntil = null
                itemState = mutableStateOf(
                    ItemModel(
                        favorite,
                        favorite.itemType,
                        favorite.type,
                        parentCollection,
                        analyticsSource
                    ).also { it.section = section }
                )
            }
            is ListDocument -> {
                identifier = "L-${favorite.identifier}"
                imageUrl = favorite.thumbImageUrl ?: favorite.largeImageUrl
                title = favorite.title
                level = CoreWord.Level.parse(favorite.level)
                locked = favorite.isLocked
                isNew = favorite.isNew
                collectionTitle = favorite.collection?.title
                freeUntil = favorite.freeUntil
                itemState = mutableStateOf(
                    ItemModel(
                        favorite,
                        favorite.itemType,
                        favorite.collection?.type,
                        parentCollection,
                        analyticsSource
                    ).also { it.section = section }
                )
            }
            else -> throw IllegalArgumentException("Unsupported favorite type")
        }

    }

    /**
     * Badges come in a fixed order: PREMIUM, READ, then one collection badge for multi item types
     * and story collection items. For example, a locked, read story item in an unfinished
     * collection yields PREMIUM, READ, ONGOING_COLLECTION.
     */
    open fun getBadges(): List<WordBadge> {
        val badges = mutableListOf<WordBadge>()
        // Show premium badge for locked lessons
        if (locked) {
            badges.add(WordBadge.PREMIUM)
        }
        if (hasRead()) {
            badges.add(WordBadge.READ)
        }
        if(itemState.value.type.multi || isStoryItem()) {
            badges.add(if(itemState.value.collectionComplete) WordBadge.COLLECTION else WordBadge.ONGOING_COLLECTION)
        }
        return badges
    }

    fun getCollectionTitle(): String? = collectionTitle

    fun getFreeUntilText(): String? {
        return freeUntil?.freeUntilLabel()
    }

    fun getIdentifier(): String = identifier

    /**
     * Collections and collection items are logged under a collection key (for items, that of their
     * parent collection), and single lessons under the document key. The as? casts give null when
     * the item is not of the expected class.
     */
    fun getLogName(): String {
        return when(itemState.value.type) {
            ItemModel.ItemType.COLLECTION -> MediaCache.collectionKey(itemState.value.item as? CRCollection)
            ItemModel.ItemType.COLLECTION_ITEM -> MediaCache.collectionKey((itemState.value.item as? ListDocument)?.collection)
            ItemModel.ItemType.SINGLE_LESSON -> MediaCache.documentKey(itemState.value.item as? ListDocument)
        }
    }

    fun getImageUrl(): String? = imageUrl

    fun getItemState(): ItemModel = itemState.value

    fun getLevel(): CoreWord.Level = level

    /**
     * A story collection itself does not count, only a collection item whose collection is a
     * story.
     */
    protected fun isStoryItem(): Boolean {
        val item = itemState.value.item
        return itemState.value.type == ItemModel.ItemType.COLLECTION_ITEM &&
               (item as? ListDocument)?.collection?.type == CRCollection.Type.STORY
    }

    fun getTitle(): String = title

    fun isNew(): Boolean = isNew

    fun hasRead(): Boolean = hasRead.value

    /**
     * updateItem copies these documents into the model it builds, so they survive rebuilds.
     */
    fun setParentDocuments(documents: ArrayList<ListDocument>) {
        itemState.value.parentCollectionDocuments = documents
    }

    fun setHasRead(isRead: Boolean) {
        hasRead.value = isRead
    }

    /**
     * Null arguments keep the current item and the constructor's section. The parent collection,
     * the source and the parent documents are copied from the old model, and the read flag is read
     * again from the item, so a collection resets it to false.
     */
    open fun updateItem(favorite: Studiable?, section: CRSection?) {
        val item = favorite ?: itemState.value.item
        val currentSection = section ?: this.section
        val parentCollectionDocuments = itemState.value.parentCollectionDocuments
        
        // Create an ItemModel but use the current section instead of the existing one
        val itemModel = when (item) {
            is CRCollection -> ItemModel(
                item,
                item.itemType,
                item.type,
                itemState.value.parentCollection,
                itemState.value.source
            )
            is ListDocument -> ItemModel(
                item,
                item.itemType,
                item.collection?.type,
                itemState.value.parentCollection,
                itemState.value.source
            )
        }
        
        // Preserve the parent collection documents and apply the current section
        itemModel.parentCollectionDocuments = parentCollectionDocuments
        itemModel.section = currentSection
        // The section is set before publishing, so readers of the new model already see it.
        itemState.value = itemModel
        val listDoc = item.asListDocument()
        setHasRead(listDoc?.hasRead ?: false)
    }

}
