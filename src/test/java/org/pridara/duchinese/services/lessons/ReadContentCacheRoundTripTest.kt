/*
 * Fetches the READ sections once from StandIn's server. It then points ApiClient at a port where
 * nothing listens and builds a new service. The value that service's fetchSection returns must
 * rebuild the same sections, item classes, identifiers and titles from the cache. items flattens
 * the items of list and series sections; every other section type contributes none.
 */
package org.pridara.duchinese.services.lessons

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.net.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.models.api.Item
import org.pridara.duchinese.models.api.SectionData
import org.pridara.duchinese.models.api.SectionResponse
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class ReadContentCacheRoundTripTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun items(response: SectionResponse) = response.sections.flatMap {
        when (val data = it.data) {
            is SectionData.ListData -> data.items
            is SectionData.SeriesData -> data.items
            else -> emptyList()
        }
    }

    @Test
    fun readSectionsComeBackFromTheCacheWithTheirItems() {
        StandIn.use()
        val service = ReadContentCachedFetchService(context, ReadContentCachedFetchService.Endpoint.READ)
        // Starting from an empty cache means the cached copy read later can only be the one this
        // fetch wrote.
        service.clear()
        var fetched: Result<SectionResponse>? = null
        // The callback receives the network result; awaitMain polls until it has run.
        service.fetchSection(emptyMap()) { fetched = it }
        StandIn.awaitMain { fetched != null }
        val network = fetched!!.getOrThrow()
        // The server's section order is list, series, topics, browse; the index 2 comparison at
        // the end relies on topics being third.
        assertEquals(listOf("list", "series", "topics", "browse"), network.sections.map { it.type.toString().lowercase() })
        assertTrue(items(network).any { it is Item.ListDocumentItem })
        assertTrue(items(network).any { it is Item.CollectionItem })

        // A new service with the server out of reach answers from the cache alone.
        ApiClient.baseUrl = "http://127.0.0.1:1/"
        val cached = ReadContentCachedFetchService(context, ReadContentCachedFetchService.Endpoint.READ)
            .fetchSection(emptyMap()) {}
        assertNotNull(cached)
        assertEquals(network.sections.map { it.name to it.type }, cached!!.sections.map { it.name to it.type })
        val cachedItems = items(cached)
        // Items read back must not fall back to UnknownItem, and each must keep its class,
        // identifier and title in order.
        assertTrue(cachedItems.none { it is Item.UnknownItem })
        assertEquals(items(network).map { it::class to it.document.identifier }, cachedItems.map { it::class to it.document.identifier })
        assertEquals(items(network).map { it.listDocument?.title ?: it.collection?.title }, cachedItems.map { it.listDocument?.title ?: it.collection?.title })
        // The topics section yields nothing through items(), so its data is compared whole.
        assertEquals(network.sections[2].data, cached.sections[2].data)
    }
}
