/*
 * Stands in for the networked search. It ignores the query, waits two seconds and then emits one
 * SearchResponse decoded from a fixed JSON literal. The literal holds a single lesson item whose
 * fields include image, text and audio links, a level, tags and a nested course record. Because it
 * implements SearchApi, callers can swap it for SearchService without other changes.
 */
package app.search

import app.serialization.AppSerializers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.pridara.duchinese.models.json.responses.SearchResponse

class DummySearchService: SearchApi {
    override fun search(query: String): Flow<SearchResponse> = flow {
        // The two-second delay suspends the flow's collector before anything is emitted.
        delay(2000)
        // Decoded with the app's shared AppSerializers.json settings, so its keys must match the
        // SearchResponse serializers. A key or type mismatch throws into the collector instead of
        // emitting.
        val res = AppSerializers.json.decodeFromString<SearchResponse>(
        """
            {
                "items": [
                    {
                        "item_type": "lesson",
                        "item": {
                            "id": "961",
                            "published_at": "2020-05-11T15:08:28.000+02:00",
                            "title": "We have ten dishes",
                            "large_image_url": "https://static.dev.content.example/documents/961/47d4ecf5593dbad4091307659a864390cc5a87ef.jpg?1715760919",
                            "thumb_image_url": "https://static.dev.content.example/documents/961/a35fde5b2c57db79b06d0807df885507bcda3434.jpg?1715760919",
                            "level": "newbie",
                            "note": null,
                            "is_new": false,
                            "locked": false,
                            "synopsis": "Li and Anne end up with a lot of dishes that they want to order.",
                            "author": null,
                            "crd_fingerprint": "2322fe7f2b650a51b3718c2a1bec6da7",
                            "crd_url": "https://static.dev.content.example/documents/961/8b383dae35d09f05d5533c598986193205c73c9c.crd?1715760919",
                            "audio_fingerprint": "b03f2b86388915693287c0e356f865b2",
                            "audio_url": "https://static.dev.content.example/documents/961/e08552962dd06acb0a0bd06d1977644d03556736.mp3?1589202518",
                            "tag_list": [
                                "very_easy"
                            ],
                            "course": {
                                "id": "18",
                                "title": "Newbie Course 2: Lunch Date with Li",
                                "description": "This course picks up where part 1 left off...",
                                "group": "courses",
                                "path": "/lessons/courses/18-newbie-course-2-lunch-date-with-li",
                                "levels": [
                                    "newbie"
                                ],
                                "medium_image_url": "https://static.dev.content.example/courses/18/cea61f2bc7b462c61a0a2c90aabafe3a661da831.jpg?1663682119",
                                "large_image_url": "https://static.dev.content.example/courses/18/20471c064cb4c6b9ba86ee08b4619ab425450e77.jpg?1663682119",
                                "lesson_count": 17,
                                "lessons_url": "/api/v2/courses/18/lessons",
                                "lessons_canonical_path": "/api/v2/courses/18/lessons",
                                "type": "course",
                                "placeholder_count": 0,
                                "is_new": false,
                                "document_ids": [
                                    2161,
                                    2162,
                                    2163,
                                    2164,
                                    2165
                                ],
                                "release_at": "2020-05-11T15:08:28.000+02:00",
                                "complete": false
                            },
                            "tagline": null
                        }
                    }
                ]
            }
            """
        )
        // Emits exactly once, then the flow completes.
        emit(res)
    }
}
