/*
 * Holds a screen's lesson list as Compose state, which is either a loading state or a content
 * state with one FavoriteActionViewModel per document. showDocuments replaces or appends
 * documents. It rebuilds the section given to the DocumentViewModel helper and the item list. A
 * job started at construction collects NotificationCenter events, re-marks the documents through
 * the DownloadManager and refreshes the items. The documents list feeds the marking calls, while
 * stateHolder backs items, isEmpty and isBusy.
 */
package app.viewmodels

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.pridara.duchinese.models.CRSection
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.json.Content
import org.pridara.duchinese.models.json.Studiable
import app.notifications.NotificationCenter
import app.notifications.Notification2
import app.content2.Source
import app.study.FavoriteActionViewModel
import app.study.LessonProgressViewModel
import app.downloads.DownloadManager
import app.downloads.LessonFilterMode

open class LessonListViewModel2(
	val title: String,
	sectionName: String,
	source: Source,
	protected val userLessonService: DownloadManager
) : ViewModel() {
	var section by mutableStateOf(Content.DocumentsSection(sectionName, listOf()))
	/**
	 * Backing state; items yields an empty list unless this is Content.
	 */
	private var stateHolder by mutableStateOf<LessonListState>(LessonListState.Content(listOf()))
	var crSection by mutableStateOf(CRSection(sectionName, null))
	private var watchJob: Job? = null
	val helper = DocumentViewModel(source)
	val items: List<FavoriteActionViewModel>
		get() = (stateHolder as? LessonListState.Content)?.lessons ?: listOf()
	protected var documents: MutableList<Studiable> = mutableListOf()
	var state: LessonListState
		get() = stateHolder
		protected set(value) { stateHolder = value }

	private fun createItems(documents: List<Studiable>): List<FavoriteActionViewModel> {
		return documents.map {
			// Each item captures the crSection current at creation, so showDocuments replaces
			// crSection before calling createItems.
			FavoriteActionViewModel(it, section = crSection, progressViewModel = LessonProgressViewModel.fromCollection(it, userLessonService), analyticsSource = helper.getSource(), onBookmark = ::toggleFavorite)
		}
	}

	private fun toggleFavorite(favorite: Studiable) {
		this.userLessonService.toggleBookmark(favorite)
	}

	/**
	 * Marks documents for the mode, then refreshes every item. On a MARKED_READ source after a
	 * READ change, items no longer read are dropped and documents is rebuilt from the rest. With
	 * three items shown and one unmarked, two items remain and documents holds those two.
	 */
	open fun updateLesson(mode: LessonFilterMode) {
		viewModelScope.launch {
			userLessonService.markLessons(this@LessonListViewModel2.documents, mode)
			items.forEach {
				if (mode == LessonFilterMode.READ) it.updateProgress(userLessonService)
				it.updateItem(null, null)
			}
			if (mode == LessonFilterMode.READ && helper.getSource() == Source.MARKED_READ) {
				val state = stateHolder as? LessonListState.Content
				if (state != null) {
					// Only lessons that are still marked as read stay in this list
					val updatedLessons = state.lessons.filter { it.hasRead() }
					documents = updatedLessons.map { it.getItemState().item }.toMutableList()
					stateHolder = state.copy(lessons = updatedLessons)
				}
			}
		}
	}

	fun watchLessonUpdates() {
		// Cancelling first keeps a repeated call from collecting each event twice.
		watchJob?.cancel()
		watchJob = viewModelScope.launch { NotificationCenter.events.collect { when (it) {
			is Notification2.BookmarkedChanged -> updateLesson(LessonFilterMode.BOOKMARKED)
			is Notification2.ReadLessonChanged -> updateLesson(LessonFilterMode.READ)
			is Notification2.DownloadLesson -> updateLesson(LessonFilterMode.DOWNLOAD)
			else -> {}
		} } }
	}

	override fun onCleared() {
		super.onCleared()
		watchJob?.cancel()
	}

	fun isEmpty(): Boolean = items.isEmpty()
	/**
	 * Busy while Loading, or while Content reports it is loading more.
	 */
	fun isBusy(): Boolean = stateHolder.let {
		if (it is LessonListState.Loading) true
		else if (it is LessonListState.Content) it.isLoadingMore
		else false
	}

	init {
		watchLessonUpdates()
	}

	fun showDocuments(documents: ArrayList<Studiable>, add: Boolean = false) {
		// Each incoming batch is marked before any items are built from it.
		userLessonService.markLessons(documents, LessonFilterMode.ALL)

		if (add) {
			// When appending, the section gets a copy of all accumulated documents. Only the new
			// batch becomes items, and they are concatenated only if the state is Content.
			this.documents.addAll(documents)
			this.section = Content.DocumentsSection(this.section.sectionName, ArrayList(this.documents))
		} else
			this.section = Content.DocumentsSection(this.section.sectionName, documents)

		this.crSection = CRSection(this.section.sectionName, arrayListOf())
		this.helper.setSection(this.section)

		val newItems = createItems(documents)
		if (add) {
			val currentState = stateHolder as? LessonListState.Content
			if (currentState != null) stateHolder = currentState.copy(lessons = currentState.lessons + newItems)
		} else {
			// Replacing the list carries over the previous resultCount, or 0 if the state was not
			// Content.
			val prevResultCount = (stateHolder as? LessonListState.Content)?.resultCount ?: 0
			stateHolder = LessonListState.Content(newItems, resultCount = prevResultCount)
			this.documents = documents.toMutableList()
		}
	}

	fun openItem(itemModel: ItemModel, navController: NavController, context: Context) = helper.onItemClicked(itemModel, navController, context)
	fun clearDocuments() {
		this.documents.clear()
		this.stateHolder = LessonListState.Content(listOf())
	}

	fun setLoading(loading: Boolean) {
		if (loading) {
			this.stateHolder = LessonListState.Loading
		} else if (stateHolder is LessonListState.Loading) {
			this.stateHolder = LessonListState.Content(listOf())
		}
	}

	fun filterByTerms(terms: List<String>) {
		this.helper.setSelectedItems(terms)
	}
}
