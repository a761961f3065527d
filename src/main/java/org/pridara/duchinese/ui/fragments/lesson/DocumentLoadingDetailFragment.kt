/*
 * Loads the lesson document that contains a dictionary word and asks the hosting activity to open
 * it at that word's example sentence. onCreate looks up the word from the activity intent, and
 * onCreateView requests the document. A parsed document goes to loadLessonCrd, which takes CRD
 * text from the media cache, then the lesson cache, then the network, and hands it to
 * startMarquee. Each failure path shows a dialog whose only button finishes the activity. The
 * document request in flight is cancelled in onStop and sent again in onStart.
 */
package org.pridara.duchinese.ui.fragments.lesson

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.cache.LessonCache
import app.cache.WordRepository
import app.content2.MediaCache
import app.content2.Source
import db.MarqueeDocument
import com.android.volley.Request
import com.android.volley.Response
import java.lang.ref.WeakReference
import lesson.LessonPresentingActivity
import logging.ClientLogger
import app.net.ApiClient
import app.net.StringRequest
import org.pridara.duchinese.R
import org.pridara.duchinese.models.AppPreferences
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.ui.views.dictionary.DictionaryActivity
import org.pridara.duchinese.ui.views.marquee.MarqueeControlBar
import org.pridara.duchinese.util.Range
import app.serialization.AppSerializers

class DocumentLoadingDetailFragment : Fragment() {

    companion object

    /**
     * Set in onCreate; stays null when the intent has no word id or the repository finds nothing,
     * and then no document request is made.
     */
    private var word: CoreWord? = null
    /**
     * The pending document request. It is cleared on response or error, so onStart only resends
     * one that was cancelled before finishing. CRD requests are not kept here, so onStop does not
     * cancel them.
     */
    private var request: StringRequest? = null
    /**
     * Replaced on each startMarquee call with the callback handed to MarqueeDocument.load.
     */
    private var loadCallback: MarqueeDocument.LoadCallback? = null
    /**
     * The host activity, set in onAttach and cleared in onDetach, so it is null while detached.
     */
    private var listener: OnFragmentInteractionListener? = null

    /**
     * Downloads the CRD text from lesson.crdUrl. Success caches it and starts the marquee, and
     * failure shows the network error. Both callbacks do nothing once the fragment has been
     * garbage-collected.
     */
    private fun fetchCrd(lesson: ListDocument) {
        // Detached: no request is made.
        val context = context ?: return
        // The request only holds a weak reference so it does not keep the fragment alive
        val fragmentRef = WeakReference(this)
        ApiClient.getInstance(context).addToRequestQueue(CrdRequest(
            lesson.crdUrl,
            Response.Listener { response ->
                fragmentRef.get()?.handleCrdResponse(lesson, response)
            },
            Response.ErrorListener {
                fragmentRef.get()?.showNetworkError()
            }))
    }

    /**
     * Builds "<api base>/documents/<id>", adding the session token as "t" when one exists and the
     * user's uuid and token when the user is registered.
     */
    private fun fetchDocument(documentId: String) {
        val apiClient = ApiClient.getInstance(context)
        val uriBuilder = apiClient.buildApiUri()
            .appendEncodedPath(String.format("%s/%s", "documents", documentId))

        val sessionToken = ClientLogger.getSessionToken(context)
        if (sessionToken != null) {
            uriBuilder.appendQueryParameter("t", sessionToken)
        }

        val userManager = UserManager.getInstance(context)
        if (userManager != null && userManager.isRegistered) {
            uriBuilder.appendQueryParameter("user[uuid]", userManager.uuid)
            uriBuilder.appendQueryParameter("user[token]", userManager.token)
        }

        // Stored so onStop can cancel it and onStart can see that it was cancelled.
        request = DocumentRequest(
            uriBuilder.toString(),
            Response.Listener { response ->
                handleDocumentResponse(response)
            },
            Response.ErrorListener {
                handleDocumentError()
            })

        apiClient.addToRequestQueue(request)
    }

    private fun showNetworkError() {
        val context = context ?: return
        showErrorDialog(context, true)
    }

    /**
     * Stores the downloaded CRD under the lesson identifier and fingerprint, so a later
     * loadLessonCrd finds it without the network. A null body or no lesson cache gives the marquee
     * error rather than the network one.
     */
    private fun handleCrdResponse(lesson: ListDocument, response: String?) {
        val context = context ?: return

        val lessonCache = LessonCache.getInstance(context)

        if (response == null || lessonCache == null) {
            showErrorDialog(context, false)
            return
        }

        lessonCache.writeCrd(lesson.identifier, lesson.crdFingerprint, response)
        startMarquee(lesson, response)
    }

    private fun handleDocumentError() {
        // Cleared first so a later onStart does not resend a request that already failed.
        request = null
        val context = context ?: return

        showErrorDialog(context, true)
    }

    /**
     * Decodes the JSON body into a ListDocument. A decoding exception shows the marquee error
     * dialog.
     */
    private fun handleDocumentResponse(response: String?) {
        request = null

        val context = this.context
        if (context != null) {

            var lesson: ListDocument? = null
            if (response != null) {
                try {
                    lesson = AppSerializers.json.decodeFromString(ListDocument.serializer(), response)
                } catch (e: Exception) {
                    showErrorDialog(context, false)
                    return
                }
            }

            if (lesson != null) {
                loadLessonCrd(lesson)
            }
        }
    }

    /**
     * Reads the HSK preference and loads the CRD text into a MarqueeDocument. The callback finds
     * the range of the word's example sentence, using an empty string when the word has none, and
     * asks the listener to open the lesson with Source.WORD_INFO. A null document or word shows
     * the marquee error.
     */
    private fun startMarquee(lesson: ListDocument, crdData: String) {
        val context = context ?: return
        val isHskEnabled = AppPreferences.requireInstance().isHskEnabled()

        loadCallback = object : MarqueeDocument.LoadCallback {
            override fun onLoaded(marqueeDocument: MarqueeDocument?) {
                val word = this@DocumentLoadingDetailFragment.word

                if (marqueeDocument != null && word != null) {
                    val sentence = word.sentence ?: ""
                    val sentenceRange = marqueeDocument.findSentenceRange(sentence)

                    val listener = this@DocumentLoadingDetailFragment.listener

                    // The activity finishes only when the listener reports that it opened the
                    // document; otherwise this fragment stays on screen.
                    if (listener != null && listener.openDocument(lesson, Source.WORD_INFO, sentenceRange, false)) {
                        this@DocumentLoadingDetailFragment.activity?.finish()
                    }
                } else {
                    showErrorDialog(context, false)
                }
            }
        }

        MarqueeDocument.load(crdData, isHskEnabled, loadCallback!!)
    }

    /**
     * Lookup order: the media cache, used only when it reports the document cached and readCrd
     * returns data; then the lesson cache, which must match lesson.crdFingerprint; then a network
     * fetch.
     */
    private fun loadLessonCrd(lesson: ListDocument) {
        val context = context ?: return
        val mediaCache = MediaCache.getInstance(context)

        if (mediaCache.isDocumentCached(lesson.identifier, false)) {
            val crdData = mediaCache.readCrd(lesson.identifier)
            if (crdData != null) {
                startMarquee(lesson, crdData)
                return
            }
        }

        val lessonCache = LessonCache.getInstance(context)
        if (lessonCache != null) {
            val crdData = lessonCache.readCrd(lesson.identifier, lesson.crdFingerprint)
            if (crdData != null) {
                startMarquee(lesson, crdData)
                return
            }
        }

        fetchCrd(lesson)
    }

    /**
     * The networkError flag selects the network or marquee strings. The dialog cannot be
     * cancelled, so OK is the only way out, and it finishes the activity.
     */
    private fun showErrorDialog(context: Context, networkError: Boolean) {
        val title = if (networkError) R.string.network_error_title else R.string.marquee_error_title
        val message = if (networkError) R.string.network_error_message else R.string.marquee_error_message

        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ ->
                this.activity?.finish()
            }.show()
    }

    override fun onStop() {
        super.onStop()
        // The cancelled request stays in the field so that onStart can detect it through
        // isCanceled.
        request?.cancel()
    }

    override fun onStart() {
        super.onStart()
        // A document request cancelled in onStop is issued again when the fragment returns.
        val documentId = this.word?.documentId
        if (request?.isCanceled() == true && documentId != null) {
            fetchDocument(documentId)
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Fails fast when the host does not implement OnFragmentInteractionListener, so listener is
     * non-null whenever the fragment is attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = this.requireActivity()
        // -1 marks a missing extra, and then word stays null.
        val wordId = activity.intent.getIntExtra(DictionaryActivity.wordIdExtra, -1)

        val context = this.context
        if (context != null && wordId != -1) {
            val repository = WordRepository.getInstance(context)
            word = repository.findById(wordId)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_document_loading_detail, container, false)

        val documentId = this.word?.documentId
        // A request is issued on every view creation when the word has a document id.
        if (documentId != null) {
            fetchDocument(documentId)
        }

        val controlBar = fragmentView.findViewById<View>(R.id.control_bar) as? MarqueeControlBar

        controlBar?.setPageCount(4)
        controlBar?.setCurrentPage(0)
        controlBar?.setSpeedButtonVisible(true)
        return fragmentView
    }

    /**
     * The host contract; it adds nothing beyond DocumentOpener.
     */
    interface OnFragmentInteractionListener : LessonPresentingActivity.DocumentOpener

    /**
     * A GET request with HIGH priority, which Volley dispatches ahead of queued requests with
     * lower priority.
     */
    private class CrdRequest(url: String?, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
        StringRequest(Request.Method.GET, url, listener, errorListener) {

        override fun getPriority() = Request.Priority.HIGH
    }

    /**
     * Same HIGH-priority GET as CrdRequest, used for the document JSON.
     */
    private class DocumentRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
        StringRequest(Request.Method.GET, url, listener, errorListener) {

        override fun getPriority() = Request.Priority.HIGH
    }
}
