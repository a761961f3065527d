/*
 * Follows a lesson's CRD from the server into LessonCache and from there into a MarqueeDocument.
 * The lesson is loaded, and its CRD is shown to be absent from both MediaCache and LessonCache.
 * The body is then fetched from crdUrl through the app's request queue and written under the
 * lesson's CRD fingerprint, then read back and parsed. The parsed document is compared field by
 * field with the lesson's JSON file.
 */
package app.cache

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.content.LessonRepository
import app.content2.MediaCache
import app.net.ApiClient
import app.net.StringRequest
import com.android.volley.Request
import com.android.volley.Response
import com.fasterxml.jackson.databind.ObjectMapper
import db.MarqueeDocument
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.models.marquee.MarqueeWord2
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class LessonCrdLoadTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun lessonCrdFromTheServerLoadsThroughTheLessonCache() {
        StandIn.use()
        // The lesson as the app fetches it (documents/<id>).
        val doc: ListDocument = StandIn.firstSuccess(LessonRepository.getInstance(context).loadLesson("101"))
        val lessonCache = LessonCache.getInstance(context)!!
        // Nothing downloaded or cached yet, so the CRD comes from the lesson's crd_url.
        assertFalse(MediaCache.getInstance(context).isDocumentCached(doc.identifier, false))
        assertNull(lessonCache.readCrd(doc.identifier, doc.crdFingerprint))
        var body: String? = null
        // The error listener rethrows the Volley error, so a failed request surfaces instead of
        // leaving awaitMain waiting for a body.
        ApiClient.getInstance(context).addToRequestQueue(StringRequest(Request.Method.GET, doc.crdUrl,
            Response.Listener { body = it }, Response.ErrorListener { throw it }))
        StandIn.awaitMain { body != null }
        // Written under the same identifier and fingerprint that readCrd uses below.
        lessonCache.writeCrd(doc.identifier, doc.crdFingerprint, body)

        // The next open reads it from the lesson cache under the same fingerprint.
        val crd = lessonCache.readCrd(doc.identifier, doc.crdFingerprint)
        assertNotNull(crd)
        var loaded: MarqueeDocument? = null
        var done = false
        val callback = object : MarqueeDocument.LoadCallback {
            override fun onLoaded(marqueeDocument: MarqueeDocument?) { loaded = marqueeDocument; done = true }
        }
        // Loading reports through the callback. done is set even when the document is null, so a
        // parse failure reaches assertNotNull instead of a wait that never ends.
        MarqueeDocument.load(crd!!, false, callback)
        StandIn.awaitMain { done }
        assertNotNull(loaded)

        val expected = ObjectMapper().readTree(File("stubs/server/data/lessons/101.crd.json"))
        val document = loaded!!
        assertEquals(expected["sentence_translations"].map { it.asText() }, document.sentenceTranslations)
        // sentenceIndices has an extra leading 0 ahead of the file's sentence_indices, so the
        // first sentence starts at word 0.
        assertEquals(listOf(0) + expected["sentence_indices"].map { it.asInt() }, document.sentenceIndices)
        assertEquals(expected["words"].map { it["hanzi"].asText() }, document.marqueeWords.map { it.text })
        // path(...).asText(null) gives null where a word has no pinyin, which must match a null
        // pinyin on the MarqueeWord2.
        assertEquals(expected["words"].map { it.path("pinyin").asText(null) },
            document.marqueeWords.map { (it as MarqueeWord2).pinyin })
        // Word 4 (小明) opens the second sentence.
        assertEquals("My name is Xiaoming.", document.getSentenceTranslation(4))
    }
}
