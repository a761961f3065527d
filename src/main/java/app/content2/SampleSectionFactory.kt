/*
 * Builds a SectionResponse entirely from in-memory literals, with no network or storage access:
 * one list section, one series section and one topics section. Each section is a ReaderSection
 * whose SectionType matches the SectionData variant it carries, and each item wrapper's ItemType
 * matches its class (CollectionItem with COLLECTION, ListDocumentItem with LESSON). Nothing is
 * cached, so every call rebuilds all objects. The only value that is not fixed is
 * contentUpdatedAt, which takes the current time, so two responses built at different moments
 * differ only in those dates.
 */
package app.content2

import api.models.SectionType
import java.util.Date
import org.pridara.duchinese.models.api.Item
import org.pridara.duchinese.models.api.ReaderSection
import org.pridara.duchinese.models.api.SectionData
import org.pridara.duchinese.models.api.SectionResponse
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument

/**
 * Factory for creating sample SectionResponse data
 */
object SampleSectionFactory {
    
    /**
     * Creates a sample SectionResponse with all three section types
     */
    fun createSampleResponse(): SectionResponse {
        // The order here is the order of sections in the response: list, then series, then topics.
        val sections = listOf(
            createSampleListSection(),
            createSampleSeriesSection(),
            createSampleTopicsSection()
        )
        
        // The leading false is positional, so it binds to SectionResponse's first constructor
        // parameter, while sections is passed by name.
        return SectionResponse(false, sections = sections)
    }
    
    /**
     * Mixes one collection with four lessons so the list holds both item kinds. The collection is
     * subscribed and not a preview, with a lessonsListUrl that is a relative path, not a full URL.
     */
    private fun createSampleListSection(): ReaderSection {
        // Lessons 961, 9621 and 1961 are identical except for id, down to the same URLs and
        // fingerprints, so any code keyed on id sees three entries. The fifth item, id 962, varies
        // the other fields: advanced level, a notice, preview = true, an attribution and two tags.
        val listItems = listOf(
            Item.CollectionItem(
                type = Item.ItemType.COLLECTION,
                data = CRCollection(
                    id = "120",
                    title = "Test Collection",
                    description = "Test description",
                    imageUrl = "https://static.dev.reader.example/courses/48/f01ecb87660913516c88528eed8d50855e081413.jpg?1663682064",
                    smallImageUrl = "https://static.dev.reader.example/courses/48/f01ecb87660913516c88528eed8d50855e081413.jpg?1663682064",
                    tags = arrayOf("intermediate"),
                    author = null,
                    lessonsListUrl = "/api/v2/courses/48/lessons?subscribed=true",
                    collectionType = CRCollection.Type.STORY,
                    lessonsCount = 4,
                    audiosCount = 0,
                    preview = false,
                    isSubscribed = true
                )
            ),
            Item.ListDocumentItem(
                type = Item.ItemType.LESSON,
                data = ListDocument(
                    id = "961",
                    title = "We have ten dishes",
                    thumbnailUrl = "https://static.dev.reader.example/documents/961/47d4ecf5593dbad4091307659a864390cc5a87ef.jpg",
                    largeImageUrl = "https://static.dev.reader.example/documents/961/a35fde5b2c57db79b06d0807df885507bcda3434.jpg",
                    level = "newbie",
                    notice = null,
                    hasAudio = true,
                    preview = false,
                    shortDescription = "Li and Anne end up with a lot of dishes that they want to order.",
                    attribution = null,
                    contentUrl = "https://static.dev.reader.example/documents/961/8b383dae35d09f05d5533c598986193205c73c9c.crd",
                    audioUrl = "https://static.dev.reader.example/documents/961/e08552962dd06acb0a0bd06d1977644d03556736.mp3",
                    audioFingerprint = "b03f2b86388915693287c0e356f865b2",
                    latestContentFingerprint = "2322fe7f2b650a51b3718c2a1bec6da7",
                    tags = arrayOf("very_easy"),
                    contentUpdatedAt = Date(),
                    audiosCount = null,
                    imagesCount = null
                )
            ),
            Item.ListDocumentItem(
                type = Item.ItemType.LESSON,
                data = ListDocument(
                    id = "9621",
                    title = "We have ten dishes",
                    thumbnailUrl = "https://static.dev.reader.example/documents/961/47d4ecf5593dbad4091307659a864390cc5a87ef.jpg",
                    largeImageUrl = "https://static.dev.reader.example/documents/961/a35fde5b2c57db79b06d0807df885507bcda3434.jpg",
                    level = "newbie",
                    notice = null,
                    hasAudio = true,
                    preview = false,
                    shortDescription = "Li and Anne end up with a lot of dishes that they want to order.",
                    attribution = null,
                    contentUrl = "https://static.dev.reader.example/documents/961/8b383dae35d09f05d5533c598986193205c73c9c.crd",
                    audioUrl = "https://static.dev.reader.example/documents/961/e08552962dd06acb0a0bd06d1977644d03556736.mp3",
                    audioFingerprint = "b03f2b86388915693287c0e356f865b2",
                    latestContentFingerprint = "2322fe7f2b650a51b3718c2a1bec6da7",
                    tags = arrayOf("very_easy"),
                    contentUpdatedAt = Date(),
                    audiosCount = null,
                    imagesCount = null
                )
            ),
            Item.ListDocumentItem(
                type = Item.ItemType.LESSON,
                data = ListDocument(
                    id = "1961",
                    title = "We have ten dishes",
                    thumbnailUrl = "https://static.dev.reader.example/documents/961/47d4ecf5593dbad4091307659a864390cc5a87ef.jpg",
                    largeImageUrl = "https://static.dev.reader.example/documents/961/a35fde5b2c57db79b06d0807df885507bcda3434.jpg",
                    level = "newbie",
                    notice = null,
                    hasAudio = true,
                    preview = false,
                    shortDescription = "Li and Anne end up with a lot of dishes that they want to order.",
                    attribution = null,
                    contentUrl = "https://static.dev.reader.example/documents/961/8b383dae35d09f05d5533c598986193205c73c9c.crd",
                    audioUrl = "https://static.dev.reader.example/documents/961/e08552962dd06acb0a0bd06d1977644d03556736.mp3",
                    audioFingerprint = "b03f2b86388915693287c0e356f865b2",
                    latestContentFingerprint = "2322fe7f2b650a51b3718c2a1bec6da7",
                    tags = arrayOf("very_easy"),
                    contentUpdatedAt = Date(),
                    audiosCount = null,
                    imagesCount = null
                )
            ),
            Item.ListDocumentItem(
                type = Item.ItemType.LESSON,
                data = ListDocument(
                    id = "962",
                    title = "Advanced Article",
                    thumbnailUrl = "https://static.dev.reader.example/documents/962/thumb.jpg",
                    largeImageUrl = "https://static.dev.reader.example/documents/962/large.jpg",
                    level = "advanced",
                    notice = "Premium content",
                    hasAudio = true,
                    preview = true,
                    shortDescription = "An advanced article about Chinese culture",
                    attribution = "Sample Publisher",
                    contentUrl = "https://static.dev.reader.example/documents/962/content.crd",
                    audioUrl = "https://static.dev.reader.example/documents/962/audio.mp3",
                    audioFingerprint = "audio_fingerprint",
                    latestContentFingerprint = "advanced_fingerprint",
                    tags = arrayOf("culture", "advanced"),
                    contentUpdatedAt = Date(),
                    audiosCount = null,
                    imagesCount = null
                )
            )
        )
        
        // LIST pairs with ListData here. hasMore is true while nextPageUrl is null, so a reader of
        // this section gets more items announced but no next-page URL. Changing the type without
        // the data variant gives a mismatched section.
        return ReaderSection(
            title = "Test List Section",
            id = "test_list",
            type = SectionType.LIST,
            data = SectionData.ListData(
                items = listItems,
                hasMore = true,
                nextPageUrl = null
            )
        )
    }
    
    /**
     * Builds the series section with the order reversed from the list section: a lesson first,
     * then a collection.
     */
    private fun createSampleSeriesSection(): ReaderSection {
        // Lesson 963 has hasAudio = false yet still carries an audioUrl and an audioFingerprint.
        // Collection 121 is a preview while also subscribed, and its lessonsListUrl is a relative
        // path.
        val seriesItems = listOf(
            Item.ListDocumentItem(
                type = Item.ItemType.LESSON,
                data = ListDocument(
                    id = "963",
                    title = "Elementary Story",
                    thumbnailUrl = "https://static.dev.reader.example/documents/963/thumb.jpg",
                    largeImageUrl = "https://static.dev.reader.example/documents/963/large.jpg",
                    level = "elementary",
                    notice = null,
                    hasAudio = false,
                    preview = false,
                    shortDescription = "A simple story for beginners",
                    attribution = "Sample Publisher",
                    contentUrl = "https://static.dev.reader.example/documents/963/content.crd",
                    audioUrl = "https://static.dev.reader.example/documents/963/audio.mp3",
                    audioFingerprint = "audio_fingerprint",
                    latestContentFingerprint = "elementary_fingerprint",
                    tags = arrayOf("story", "elementary"),
                    contentUpdatedAt = Date(),
                    audiosCount = null,
                    imagesCount = null
                )
            ),
            Item.CollectionItem(
                type = Item.ItemType.COLLECTION,
                data = CRCollection(
                    id = "121",
                    title = "Series Collection",
                    description = "Series description",
                    imageUrl = "https://test.image.url/large.jpg",
                    smallImageUrl = "https://test.image.url/medium.jpg",
                    tags = arrayOf("intermediate"),
                    author = null,
                    lessonsListUrl = "/api/test/lessons",
                    collectionType = CRCollection.Type.STORY, // Use story collection type
                    lessonsCount = 4,
                    audiosCount = 0,
                    preview = true,
                    isSubscribed = true
                )
            )
        )
        
        // SeriesData's last argument, null, follows the named ones by position. Kotlin accepts
        // this only while every named argument before it stays in its own parameter slot, so
        // reordering those named arguments stops the call from compiling.
        return ReaderSection(
            title = "Test Series Section",
            id = "test_series",
            type = SectionType.SERIES,
            data = SectionData.SeriesData(
                title = "Series",
                items = seriesItems,
                imageUrl = "https://test.image.url/series.jpg",
                description = "Test series description",
                buttonLabel = "Start Series",
                buttonLink = "start-series",
                null
            )
        )
    }
    
    /**
     * Builds the topics section: a shared link template plus three topics, each with a count.
     */
    private fun createSampleTopicsSection(): ReaderSection {
        // In each topic, category holds the lower-case key and title the capitalised form of the
        // same word. The counts 5, 3 and 8 add up to 16 across the section.
        val topics = listOf(
            SectionData.TopicsData.Topic(
                category = "economics",
                title = "Economics",
                count = 5
            ),
            SectionData.TopicsData.Topic(
                category = "environment",
                title = "Environment", 
                count = 3
            ),
            SectionData.TopicsData.Topic(
                category = "technology",
                title = "Technology",
                count = 8
            )
        )
        
        // linkTemplate is a literal path that already has category=business_in_china and
        // format_version=3 in its query. It contains no placeholder, and its category is not one
        // of the three topic categories above.
        return ReaderSection(
            title = "Test Topics Section",
            id = "test_topics",
            type = SectionType.TOPICS,
            data = SectionData.TopicsData(
                linkTemplate = "/documents?category=business_in_china&format_version=3",
                topics = topics
            )
        )
    }
}
