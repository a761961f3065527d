/*
 * Fetches a section response from one of four fixed endpoints and keeps the latest one in a cache
 * tied to that endpoint. fetchSection starts a network fetch in the background and returns at once
 * with whatever the cache holds at that moment, or null. The fresh response arrives later through
 * the callback. Each response is written to the cache before the callback runs, and a failure
 * reaches the callback as Result.failure. clear empties the same cache that fetchSection reads.
 */
package org.pridara.duchinese.services.lessons

import android.content.Context
import app.cache.SectionResponseCache
import app.net.ApiClient
import app.net.VolleyFetchService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.pridara.duchinese.models.api.SectionResponse
import reader.paging.SectionFetcher
import reader.paging.SectionStore

/**
 * Fetches the section response of an endpoint and caches it.
 */
class ReadContentCachedFetchService(
  private val context: Context,
  private val endpoint: Endpoint,
) : VolleyFetchService<SectionResponse>(context, SectionResponse(false, emptyList())),
  SectionFetcher {
  /**
   * A SupervisorJob keeps one failed fetch from cancelling the scope, so later fetches can still
   * be launched on it.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val repository: SectionStore = SectionResponseCache(context, endpoint)

  private fun fetchData(
    parameters: Map<String, String>,
    url: String,
    onFetch: (Result<SectionResponse>) -> Unit
  ) {
    fetch(parameters, url)
      .onEach { response ->
        repository.setSection(response)
        onFetch(Result.success(response))
      }
      .catch { onFetch(Result.failure(it)) }
      .launchIn(scope)
  }

  override fun clear() = repository.clear()

  override fun fetchSection(
    params: Map<String, String>, onFetch: (Result<SectionResponse>) -> Unit
  ): SectionResponse? {
    fetchData(params, endpoint.urlString, onFetch)
    // The fetch above only launches, so this read may not include its result yet.
    return repository.getSection()
  }

  enum class Endpoint {
    READ, STORIES, COURSES, ARTICLES;

    val urlString: String
      get() = when (this) {
        READ -> ApiClient.baseUrl + "api/v2/documents/home"
        STORIES -> ApiClient.baseUrl + "api/v2/documents/stories"
        COURSES -> ApiClient.baseUrl + "api/v2/documents/courses"
        ARTICLES -> ApiClient.baseUrl + "api/v2/documents/articles"
      }
  }
}
