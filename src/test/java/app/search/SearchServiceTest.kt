package app.search

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.models.json.responses.SearchResponse
import org.robolectric.RobolectricTestRunner
import testing.StandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@RunWith(RobolectricTestRunner::class)
class SearchServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun search(query: String): SearchResponse {
        var answer: SearchResponse? = null
        val job = CoroutineScope(Dispatchers.IO).launch { answer = SearchService(context).search(query).first() }
        StandIn.awaitMain { answer != null }
        job.cancel()
        return answer!!
    }

    @Test
    fun aQueryAnswersWithTheLessonsWhoseWordsMatch() {
        StandIn.use()
        // 家 and kǒu (typed without tones) are words of lesson 102 alone; 猫 (māo) of the two kitten chapters.
        // (Collections holding a matching lesson come back too; only the lessons are checked.)
        assertEquals(listOf("102"), search("家").items.mapNotNull { it.listDocument?.identifier })
        assertEquals(listOf("102"), search("kou").items.mapNotNull { it.listDocument?.identifier })
        val kitten = search("māo").items.mapNotNull { it.listDocument }
        assertEquals(setOf("104", "105"), kitten.map { it.identifier }.toSet())
        assertEquals(setOf("小猫找朋友（一）", "小猫找朋友（二）"), kitten.map { it.title }.toSet())
    }
}
