/*
 * Keeps a reader section's topic list and topic data in Compose state for the UI. The section
 * supplies no studiable lessons of its own.
 */
package app.sections

import androidx.compose.runtime.mutableStateOf
import app.viewmodels.SectionItem
import org.pridara.duchinese.models.api.ReaderSection
import org.pridara.duchinese.models.api.SectionData
import org.pridara.duchinese.models.json.Studiable

class TopicsSection(section: ReaderSection) : SectionItem(section) {
    private val topicList = mutableStateOf<List<SectionData.TopicsData.Topic>>(emptyList())
    private val data = mutableStateOf<SectionData.TopicsData?>(null)
    private val selection = mutableStateOf<Any?>(null)

    init {
        (section.data as? SectionData.TopicsData)?.let { data ->
            val topics = ArrayList<SectionData.TopicsData.Topic>()
            for (topic in data.topics) {
                // Topics with a count of zero or less are dropped, so only topics with content are
                // listed.
                if (topic.count > 0) {
                    topics.add(topic)
                }
            }
            setTopicList(topics)
            setData(data)
        }
    }

    override fun getStudiables(): List<Studiable> {
        return emptyList()
    }

    val url: String
        get() = getData()?.url ?: ""

    fun getTopics(): List<SectionData.TopicsData.Topic> {
        return topicList.value
    }

    fun getData(): SectionData.TopicsData? {
        return data.value
    }

    private fun setTopicList(topicList: List<SectionData.TopicsData.Topic>) {
        this.topicList.value = topicList
    }

    /**
     * Replacing the data here does not refilter the topic list, which keeps the topics chosen at
     * construction.
     */
    fun setData(data: SectionData.TopicsData?) {
        this.data.value = data
    }

    companion object
}
