/*
 * Holds the selection state behind a list of search or browse results and decides where a tapped
 * item leads. A tapped collection item of type STORY is stored and the chooser is expanded. From
 * there, openCurrentItem reads it as a story and openCollection opens its parent collection, and
 * both then reset the state. Multi items open as item screens, and everything else goes to the
 * marquee or lesson detail, carrying the selected search terms. The current section is saved to
 * SessionStore before each navigation except the marquee.
 */
package app.viewmodels

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.navigation.NavController
import app.content2.Source
import app.navigation.navigateToItem
import app.navigation.navigateToLessonDetail
import app.navigation2.navigateToMarquee
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.SerializableDocumentOpenSettings
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.Content
import app.study.asListDocument
import org.pridara.duchinese.services.storage.SessionStore

class DocumentViewModel(
    private val source: Source = Source.SEARCH,
) : ViewModel() {
    /**
     * These are Compose states so that UI reading them recomposes when they change, while section
     * is a plain field that nothing observes.
     */
    private val expanded = mutableStateOf(false)
    private val itemModel = mutableStateOf<ItemModel?>(null)
    private val selectedItems = mutableStateOf<List<String>>(emptyList())
    private var section: Content.ListableSection? = null

    val readLabel = "Read & Listen"
    val storyLabel = "Open Story"

    fun getSelectedItems(): List<String> {
        return selectedItems.value
    }

    fun getItemModel(): ItemModel? {
        return itemModel.value
    }

    fun getSource(): Source {
        return source
    }

    fun isExpanded(): Boolean {
        return expanded.value
    }

    fun isStoryCollection(): Boolean {
        // Reads the stored model, not the argument passed to openItem.
        return getItemModel()?.item?.asListDocument()?.collection?.type == CRCollection.Type.STORY
    }

    fun onItemClicked(itemModel: ItemModel?, navController: NavController, context: Context) {
        if (itemModel?.type == ItemModel.ItemType.COLLECTION_ITEM) {
            val collectionType = itemModel.item.asListDocument()?.collection?.type
            if (collectionType == CRCollection.Type.STORY) {
                // let the user choose between the story and the collection
                setItemModel(itemModel)
                setExpanded(true)
                return
            }
        }

        // This is reached for non-story items, or for any item when a null was tapped. A null
        // model skips this branch and ends in openItem as a no-op.
        if (itemModel?.type?.multi == true) {
            SessionStore.getInstance(context).save(SessionStore.Entry.Section, section)
            navController.navigateToItem(itemModel)
            return
        }

        openItem(itemModel, navController, context)
    }

    private fun openItem(itemModel: ItemModel?, navController: NavController, context: Context) {
        itemModel?.let {
            // The check uses the stored model, so a story reaches the marquee through
            // openCurrentItem after the chooser has stored it.
            if (isStoryCollection()) {
                navController.navigateToMarquee(
                    itemModel = it,
                    openSettings = SerializableDocumentOpenSettings.create(
                        searchTerms = getSelectedItems().toTypedArray<String>(),
                    ),
                )
                return
            }

            SessionStore.getInstance(context).save(SessionStore.Entry.Section, section)
            navController.navigateToLessonDetail(
                itemModel = it,
                searchTerms = getSelectedItems().toTypedArray<String>(),
                showParentCollection = true,
            )
        }
    }

    fun openCollection(navController: NavController, context: Context) {
        // With no stored model or no collection to open, nothing navigates, but the state is still
        // reset.
        getItemModel()?.collectionToOpen?.let { collection ->
            val collectionModel = ItemModel(
                item = collection,
                type = ItemModel.ItemType.COLLECTION,
                collectionType = collection.type,
                null,
                source = source,
            )

            SessionStore.getInstance(context).save(SessionStore.Entry.Section, section)
            navController.navigateToItem(collectionModel)
        }

        reset()
    }

    fun openCurrentItem(navController: NavController, context: Context) {
        getItemModel()?.let { openItem(it, navController, context) }
        // Resetting after navigation collapses the chooser and clears the stored item even when
        // nothing was stored.
        reset()
    }

    fun reset() {
        setItemModel(null)
        setExpanded(false)
    }

    fun setExpanded(expanded: Boolean) {
        this.expanded.value = expanded
    }

    fun setSection(section: Content.ListableSection?) {
        this.section = section
    }

    fun setSelectedItems(selectedItems: List<String>) {
        this.selectedItems.value = selectedItems
    }

    fun setItemModel(itemModel: ItemModel?) {
        this.itemModel.value = itemModel
    }
}
