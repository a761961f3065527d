/*
 * Fetches guide articles, grammar articles and guides from a Contentful space and turns them into
 * app models, reporting each outcome through a completion callback. Each public getter hands the
 * work to a cached thread pool, where a query runs on the shared client with a callback object.
 * That callback picks one entry from the response and builds the model from it and from the linked
 * entries and assets in the same response. It then calls completion with Success, or with Error
 * carrying ContentError.NotFoundError when nothing matched, or the request's own Throwable on
 * failure. The client is shared state that setEnvironment swaps.
 */
package org.pridara.duchinese.util

import app.content2.Article
import app.content2.GrammarArticle
import app.content2.GrammarArticleHeader
import app.content2.GrammarArticlePanel
import app.content2.Guide
import app.content2.LinkedEntry
import app.content2.title
import app.content2.toGuide
import com.contentful.java.cda.CDAArray
import com.contentful.java.cda.CDACallback
import com.contentful.java.cda.CDAAsset
import com.contentful.java.cda.CDAClient
import com.contentful.java.cda.CDAEntry
import com.contentful.java.cda.FetchQuery
import app.net.ApiClient
import org.pridara.duchinese.models.ExampleGroup
import java.util.concurrent.Executors

class ContentfulRepository {

    companion object {
        /**
         * One client shared by every fetch, built for the "master" environment until the debug menu
         * sets another.
         */
        private var client: CDAClient =
            createClient("master")

        /**
         * Each request runs on a pool thread; idle threads are reused and new ones are made when
         * all are busy, so concurrent requests don't wait on one another.
         */
        private val fetchExecutor = Executors.newCachedThreadPool()

        /**
         * Builds a client for the given environment against ApiClient.baseUrl; used both for the
         * initial client and by setEnvironment.
         */
        fun createClient(environment: String): CDAClient {
            return CDAClient.builder()
                .setSpace("YOUR_CONTENTFUL_SPACE_ID")
                .setEnvironment(environment)
                .setToken("YOUR_CONTENTFUL_ACCESS_TOKEN")
                .setEndpoint(ApiClient.baseUrl)
                .build()
        }

        /**
         * Returns at once; the lookup by entry id runs on fetchExecutor and the result arrives
         * only through completion.
         */
        fun getArticleById(id: String, completion: (result: Result<Article, Throwable>) -> Unit) {
            fetchExecutor.execute {
                fetchById(id, completion)
            }
        }

        private fun fetchById(id: String, completion: (result: Result<Article, Throwable>) -> Unit) {
            // include(1) resolves links one level deep, so the response also carries the entries
            // and assets the article points to, which buildArticle reads.
            client.fetch(CDAEntry::class.java)
                .where("sys.id", id)
                .withContentType("guideArticle")
                .include(1)
                .all(ByIdCallback(completion))
        }

        /**
         * Works like getArticleById but matches the slug field, so more than one entry may come
         * back.
         */
        fun getArticleBySlug(
            slug: String,
            completion: (result: Result<Article, Throwable>) -> Unit
        ) {
            fetchExecutor.execute {
                fetchBySlug(slug, completion)
            }
        }

        private fun fetchBySlug(
            slug: String,
            completion: (result: Result<Article, Throwable>) -> Unit
        ) {
            client.fetch(CDAEntry::class.java)
                .where("fields.slug", slug)
                .withContentType("guideArticle")
                .include(1)
                .all(BySlugCallback(completion))
        }

        fun getGrammarArticle(
            slug: String,
            useTraditionalHanzi: Boolean,
            completion: (result: Result<GrammarArticle, Throwable>) -> Unit
        ) {
            // The query is built here on the caller's thread, so it binds the client in place at
            // call time, whereas the other getters read client later on the pool thread.
            var query = client.fetch(CDAEntry::class.java)
                .where("fields.slug", slug)
                .withContentType("grammarArticle")

            // Simplified hanzi asks for the "zh-Hans" locale. Traditional keeps the default
            // locale, whose body key is "en-US" (see buildGrammarArticle).
            if (!useTraditionalHanzi) query = query.withLocale("zh-Hans")

            fetchExecutor.execute {
                runGrammarFetch(query, completion, useTraditionalHanzi)
            }
        }

        private fun runGrammarFetch(
            query: FetchQuery<CDAEntry>,
            completion: (result: Result<GrammarArticle, Throwable>) -> Unit,
            useTraditionalHanzi: Boolean
        ) {
            // include(1) brings in the linked header, panel and example entries that
            // buildGrammarArticle turns into items.
            query
                .include(1)
                .all(GrammarArticleCallback(completion, useTraditionalHanzi))
        }

        fun getGuideBySlug(slug: String, completion: (result: Result<Guide, Throwable>) -> Unit) {
            fetchExecutor.execute {
                fetchGuideBySlug(slug, completion)
            }
        }

        private fun fetchGuideBySlug(slug: String, completion: (result: Result<Guide, Throwable>) -> Unit) {
            // observeAndTransform maps each matching entry onto ContentfulGuide, whose annotation
            // names the content type; include(2) resolves the guide's sections and the entries
            // those sections link to.
            client.observeAndTransform(ContentfulGuide::class.java)
                .where("fields.slug", slug)
                .include(2)
                .all(GuideCallback(completion))
        }

        /**
         * Queries already built, including a grammar query still waiting on the pool, keep the old
         * client.
         */
        fun setEnvironment(newEnvironment: String) {
            // Later fetches read the new environment.
            client = createClient(newEnvironment)
        }

        class BySlugCallback(private val completion: (result: Result<Article, Throwable>) -> Unit): CDACallback<CDAArray>() {
            /**
             * If several entries share the slug, the last item in the response is used; an empty
             * response gives NotFoundError.
             */
            override fun onSuccess(result: CDAArray) {
                (result.items().lastOrNull() as? CDAEntry)?.let { entry ->
                    val article = buildArticle(result, entry)
                    completion(Result.Success(article))
                } ?: run {
                    completion(Result.Error(ContentError.NotFoundError))
                }
            }

            /**
             * Network or API failures reach completion unchanged, so callers can tell them apart
             * from NotFoundError.
             */
            override fun onFailure(error: Throwable) {
                completion(Result.Error(error))
            }
        }

        class ByIdCallback(private val completion: (result: Result<Article, Throwable>) -> Unit): CDACallback<CDAArray>() {
            /**
             * Uses the first item, since an id matches at most one entry; an empty response gives
             * NotFoundError.
             */
            override fun onSuccess(result: CDAArray) {
                (result.items().firstOrNull() as? CDAEntry)?.let { entry ->
                    val article = buildArticle(result, entry)
                    completion(Result.Success(article))
                } ?: run {
                    completion(Result.Error(ContentError.NotFoundError))
                }
            }

            override fun onFailure(error: Throwable) {
                completion(Result.Error(error))
            }
        }

        /**
         * Builds an Article from the chosen entry plus everything else in the response: all
         * resolved assets, and every other entry as a LinkedEntry keyed by its id.
         */
        private fun buildArticle(
            array: CDAArray,
            entry: CDAEntry
        ): Article {
            val assets = array.assets()

            // The article itself is dropped so it is not listed as a link to itself.
            val entries = array.entries()
                .filterNot { it.key == entry.id() }
                .map {
                    val englishEntry = it.value
                    it.key to LinkedEntry(
                        englishEntry.title(),
                        englishEntry.getField<String>("slug"),
                        englishEntry.contentType().id()
                    )
                }.toMap()

            // The body is read from raw fields, which are keyed by locale; the map under "en-US"
            // is taken, and a missing or non-map body becomes an empty map instead of failing.
            val body = (entry.rawFields()["body"] as? Map<*, *>)?.get("en-US") as? Map<*,*> ?: mapOf<String, Any?>()

            return Article(
                entry.getField("title"),
                entry.getField("slug"),
                entry.getField("icon"),
                entry.getField("image"),
                try {
                    // Numbers arrive as Double and are truncated, so 412.0 becomes 412; a missing
                    // field gives null, and any exception while reading it is turned into null as
                    // well.
                    entry.getField<Double?>("minimumBuildAndroid")?.toInt()
                } catch (e: Exception) {
                    null
                },
                body,
                assets,
                entries
            )
        }

        /**
         * Same shape as buildArticle, but it splits the other entries into links and typed content
         * items and picks the body by script.
         */
        private fun buildGrammarArticle(
            array: CDAArray,
            useTraditionalHanzi: Boolean,
            entry: CDAEntry
        ): GrammarArticle {
            val assets = array.assets()

            // Only entries that have a slug become links.
            val rawEntries =  array.entries()
                .filterNot { it.key == entry.id() }
                .filter { it.value.getField<Any>("slug") != null }
            val linkedEntries = rawEntries.map {
                val englishEntry = it.value
                it.key to LinkedEntry(
                    englishEntry.title(),
                    englishEntry.getField("slug"),
                    englishEntry.contentType().id()
                )
            }.toMap()

            // Every other entry is also tried as a content item keyed by id, so one entry can
            // appear in both linkedEntries and items.
            val items = array.entries()
                .filterNot { it.key == entry.id() }
                .map {
                    val item = it.value
                    // The content type id picks the model; any other type maps to null and is
                    // dropped by mapNotNull below, so unknown blocks leave items without an error.
                    val newValue = when (item.contentType().id()) {
                        "grammarArticleExample" -> {
                            val data = (item.getField<Any>("data") as Map<String, *>)
                            ExampleGroup.fromMap(data)
                        }
                        "grammarArticleHeader" -> {
                            // A missing or unknown header type falls back to PRIMARY.
                            val type = GrammarHeaderType.fromString(item.getField("type"))

                            val icon = item.getField<CDAAsset?>("icon")

                            GrammarArticleHeader(
                                item.getField("text"),
                                type,
                                icon
                            )
                        }
                        "grammarArticlePanel" -> {
                            GrammarArticlePanel(
                                item.getField("text"),
                                item.getField("type")
                            )
                        }
                        else -> null
                    }
                    it.key to newValue
                }.mapNotNull { (id, value) -> value?.let { id to it } }
                .toMap()

            // Has to agree with the locale chosen in getGrammarArticle; a key the response lacks
            // yields an empty body.
            val bodyKey = if (useTraditionalHanzi) "en-US" else "zh-Hans"

            val body = (entry.rawFields()["body"] as? Map<*, *>)?.get(bodyKey) as? Map<*,*> ?: mapOf<String, Any?>()
            
            // level arrives as a Double and is truncated to Int, or is null when unset.
            return GrammarArticle(
                entry.getField("title"),
                entry.getField("slug"),
                entry.getField<Double?>("level")?.toInt(),
                body,
                assets,
                linkedEntries,
                items
            )
        }

        class GrammarArticleCallback(
            private val completion: (result: Result<GrammarArticle, Throwable>) -> Unit,
            private val useTraditionalHanzi: Boolean
        ): CDACallback<CDAArray>() {
            override fun onSuccess(result: CDAArray) {
                // An empty response ends here with NotFoundError; otherwise the first item is
                // used, and a first item that is not an entry also gives NotFoundError.
                if (result.items().count() == 0) {
                    completion(Result.Error(ContentError.NotFoundError))
                    return
                }
                (result.items().firstOrNull() as? CDAEntry)?.let { entry ->
                    val grammarArticle = buildGrammarArticle(result, useTraditionalHanzi, entry)
                    completion(Result.Success(grammarArticle))
                } ?: run {
                    completion(Result.Error(ContentError.NotFoundError))
                }
            }

            override fun onFailure(error: Throwable) {
                completion(Result.Error(error))
            }

        }

        class GuideCallback(private val completion: (result: Result<Guide, Throwable>) -> Unit): CDACallback<Collection<ContentfulGuide>>() {
            /**
             * A null or empty collection gives NotFoundError; otherwise the first guide is
             * converted with toGuide.
             */
            override fun onSuccess(result: Collection<ContentfulGuide>?) {
                result?.firstOrNull()?.let {
                    val guide = it.toGuide()
                    completion(Result.Success(guide))
                } ?: run {
                    completion(Result.Error(ContentError.NotFoundError))
                }
            }

            override fun onFailure(error: Throwable) {
                completion(Result.Error(error))
            }
        }
    }
}
