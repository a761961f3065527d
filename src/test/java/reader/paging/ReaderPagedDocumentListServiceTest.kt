package reader.paging

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.net.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.models.json.Studiable
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class ReaderPagedDocumentListServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun firstOf(flow: Flow<List<Studiable>>): List<String> {
        var page: List<Studiable>? = null
        // Collected as the view model collects it (the flow stays open for later answers).
        val job = CoroutineScope(Dispatchers.IO).launch { flow.collect { if (page == null) page = it } }
        StandIn.awaitMain { page != null }
        // Its clean-up (which cancels the fetch service's request) ends before the next fetch starts.
        runBlocking { job.cancelAndJoin() }
        return page!!.map { it.identifier }
    }

    @Test
    fun pageOneThenTheNextPageOfAFilteredList() {
        StandIn.use()
        // Built as LessonPagedListViewModel builds it.
        val service = ReaderPagedDocumentListService(context, ApiClient.baseUrl)
        // "daily life" lessons (101, 102, 103), oldest first, two a page.
        val filter = mapOf("tag" to "daily life", "order" to "oldest", "per_page" to "2")
        assertEquals(listOf("101", "102"), firstOf(service.fetch("documents", false, filter)))
        assertEquals(3, service.totalCount)
        // The next page comes from the answer's next_page_url, which carries the filter.
        assertEquals(listOf("103"), firstOf(service.fetch(null, true, emptyMap())))
        assertEquals(3, service.totalCount)
    }
}
