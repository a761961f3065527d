/*
 * Opens the lesson that holds a saved word at that word's position. l1 looks the word up in
 * WordIndex, p1 requests the lesson metadata as JSON, onDocumentResponse maps it to a JsonLesson,
 * and loadCachedOrFetch takes the CRD text from the lesson database, then CrdCache, then the
 * network, caching what it downloads. MarqueeDocument.load parses the text, and onDocumentLoaded
 * hands the word's ReadingPosition to the host listener, finishing the activity from a0() if the
 * listener accepts. Failures that still have a context show a dialog whose only exit, OK, finishes
 * that activity.
 */
package org.pridara.duchinese.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.pridara.duchinese.R;
import org.pridara.duchinese.marquee.MarqueeControlBar;
import org.pridara.duchinese.marquee.MarqueeDocument;
import org.pridara.duchinese.models.json.JsonLesson;

import auth.QueryToken;
import data.ReaderSettings;
import data.UserSettings;
import data.WordRecord;
import network.ApiClient;
import network.JacksonRequest;
import storage.CrdCache;
import storage.WordIndex;
import ui.LessonLauncher;
import utils.LessonDatabase;
import utils.Mappers;
import utils.ReadingPosition;
import utils.Tracking;

/**
 * Loads the lesson that contains a saved word and opens it at the word's position.
 */
public final class DocumentLoadingDetailFragment extends Fragment {

    @SuppressWarnings("unused")
    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion companion = new Companion();

    /**
     * Saved word record read in l1; stays null when the intent has no WORD_ID extra (default -1)
     * or there is no context, and then p1 starts no request.
     */
    private WordRecord document;
    /**
     * Metadata request not yet answered; both of its callbacks clear it, so a non-null value means
     * q1 still has a request to call c() on.
     */
    private JacksonRequest documentRequest;
    /**
     * Host cast in i1 and cleared in t1, which is why onDocumentLoaded checks it for null before
     * opening the lesson.
     */
    private DocumentLoadingDetailFragment.Listener listener;
    /**
     * Last callback passed to MarqueeDocument.load; each call to loadDocument replaces it.
     */
    private MarqueeDocument.LoadListener documentCallback;

    /**
     * Hosts must implement this, because i1 throws otherwise; openLesson returning true is the
     * only case in which a successful load finishes the activity.
     */
    public interface Listener extends LessonLauncher.Listener {

    }

    /**
     * Downloads the CRD text from the lesson's CRD URL. The callbacks reach the fragment only
     * through a WeakReference, so once the fragment has been garbage collected a late response or
     * error is dropped.
     */
    private void fetchCrd(final JsonLesson lesson) {
        Context context = h0();
        if (context == null) {
            return;
        }
        ApiClient client = ApiClient.getInstance(context);
        final WeakReference<DocumentLoadingDetailFragment> weakThis = new WeakReference<>(this);

        CrdStringRequest request = new CrdStringRequest(
                lesson.getCrdUrl(),
                formatContent -> onCrdFetched(weakThis, lesson, formatContent),
                error -> onCrdFetchError(weakThis, error)
        );
        client.enqueue(request);
    }

    /**
     * Static, so the lambda in fetchCrd captures the WeakReference and the lesson but not the
     * fragment itself.
     */
    private static void onCrdFetched(WeakReference<DocumentLoadingDetailFragment> weakThis,
                                     JsonLesson lesson, String formatContent) {
        DocumentLoadingDetailFragment thisFragment = weakThis.get();
        if (thisFragment != null) {
            thisFragment.onCrdStored(lesson, formatContent);
        }
    }

    /**
     * A failed CRD download shows the network variant of the failure dialog, or nothing if the
     * fragment has been collected.
     */
    private static void onCrdFetchError(WeakReference<DocumentLoadingDetailFragment> weakThis, VolleyError error) {
        DocumentLoadingDetailFragment thisFragment = weakThis.get();
        if (thisFragment != null) {
            thisFragment.showNetworkError();
        }
    }

    /**
     * Builds base/documentsPath/documentId, adds the query token as t and, for a logged-in user,
     * user[uuid] and user[token], then enqueues the request; with a documents path of docs and id
     * 42 the appended path is docs/42.
     */
    private void fetchDocumentJson(String documentId) {
        ApiClient client = ApiClient.getInstance(h0());
        String documentsPath = getString(R.string.server_documents_path);

        Uri.Builder builder = client.baseUri();
        final String path = String.format("%s/%s", documentsPath, documentId);
        // appendEncodedPath adds the text without escaping it, so a slash inside documentsPath
        // stays a path separator.
        builder = builder.appendEncodedPath(path);

        String token = QueryToken.get(h0());
        if (token != null) {
            builder.appendQueryParameter("t", token);
        }

        UserSettings user = UserSettings.get(h0());
        if (user != null && user.isLoggedIn()) {
            builder.appendQueryParameter("user[uuid]", user.getUuid());
            builder.appendQueryParameter("user[token]", user.getToken());
        }

        final String url = builder.toString();

        // Unlike fetchCrd, these lambdas hold the fragment directly; the request is kept in
        // documentRequest so q1 can reach it.
        documentRequest = new CrdJsonRequest(url,
                root -> DocumentLoadingDetailFragment.this.onDocumentResponse(root),
                error -> onDocumentRequestError(error));

        client.enqueue(documentRequest);
    }

    private void showNetworkError() {
        Context context = h0();
        if (context == null) {
            return;
        }

        showLoadFailure(context, true);
    }

    /**
     * Stores downloaded CRD text under the same identifier and fingerprint that loadCachedOrFetch
     * looks up, and only then parses it. A null body or a missing cache counts as invalid content,
     * not as a network failure.
     */
    private void onCrdStored(JsonLesson lesson, String formatContent) {
        Context context = h0();
        if (context == null) {
            return;
        }

        CrdCache store = CrdCache.getInstance(context);

        if (formatContent != null && store != null) {
            store.put(lesson.getIdentifier(), lesson.getCrdFingerprint(), formatContent);
            loadDocument(lesson, formatContent);
        } else {
            showLoadFailure(context, false);
        }
    }

    private void onDocumentRequestError(VolleyError error) {
        // Cleared before the context check, so the field is reset even when no dialog can be
        // shown.
        documentRequest = null;

        Context context = h0();
        if (context == null) {
            return;
        }

        showLoadFailure(context, true);
    }

    /**
     * Parses the metadata into a lesson, then resolves its CRD content. A parse error shows the
     * invalid-content dialog, and so does a null root or null lesson.
     */
    private void onDocumentResponse(JsonNode root) {
        documentRequest = null;

        JsonLesson lesson = null;
        Context context = h0();
        if (context == null) {
            return;
        }

        try {
            if (root != null) {
                // Maps the JsonNode tree into JsonLesson through the shared ObjectMapper; a
                // mapping failure surfaces as the IOException caught below.
                lesson = Mappers.getObjectMapper().treeAsTokens(root).readValueAs(
                        JsonLesson.class);
            }
        } catch (IOException e) {
            showLoadFailure(context, false);
            return;
        }

        if (lesson != null) {
            loadCachedOrFetch(lesson);
        } else {
            showLoadFailure(context, false);
        }
    }

    /**
     * Parses the CRD text with the reader settings of the current context; the lesson and this
     * context travel to onDocumentLoaded together with the parsed result.
     */
    private void loadDocument(JsonLesson lesson, String crd) {
        final Context context = h0();
        if (context == null) {
            return;
        }

        documentCallback = loaded -> onDocumentLoaded(DocumentLoadingDetailFragment.this, lesson, context, loaded);

        MarqueeDocument.load(crd, ReaderSettings.fromContext(context), documentCallback);
    }

    /**
     * Maps the saved word's position into a ReadingPosition of the parsed document and asks the
     * listener to open the lesson with origin SAVED_WORD. If the listener is null or openLesson
     * returns false, the fragment stays as it is and no dialog appears. A null parse result or
     * null word record shows the invalid-content dialog.
     */
    private static void onDocumentLoaded(DocumentLoadingDetailFragment thisFragment, JsonLesson lesson, Context context, MarqueeDocument loaded) {
        WordRecord document = thisFragment.document;
        boolean handled = false;
        if (loaded != null && document != null) {
            Tracking.Origin sort = Tracking.Origin.SAVED_WORD;
            ReadingPosition result = loaded.positionAt(document.getPosition());
            DocumentLoadingDetailFragment.Listener listener = thisFragment.listener;
            if ((listener != null) && listener.openLesson(lesson, sort, result, false)) {
                handled = true;
            }

            if (handled) {
                Activity activity = thisFragment.a0();
                if (activity != null) {
                    activity.finish();
                }
            }
        } else {
            thisFragment.showLoadFailure(context, false);
        }
    }

    /**
     * Looks for CRD text in order: the lesson database when it marks the lesson downloaded, then
     * CrdCache keyed by identifier and fingerprint, then the network. A downloaded lesson whose
     * stored CRD is null falls through to the cache instead of failing.
     */
    private void loadCachedOrFetch(final JsonLesson lesson) {
        Context context = h0();
        if (context == null) {
            return;
        }

        LessonDatabase db = LessonDatabase.getInstance(context);

        if (db.isDownloaded(lesson.getIdentifier(), false)) {
            String content = db.getCrd(lesson.getIdentifier());
            if (content != null) {
                loadDocument(lesson, content);
                return;
            }
        }

        CrdCache store = CrdCache.getInstance(context);
        String formatContent = (store != null) ? store.get(lesson.getIdentifier(), lesson.getCrdFingerprint()) : null;
        if (formatContent != null) {
            loadDocument(lesson, formatContent);
            return;
        }

        fetchCrd(lesson);
    }

    /**
     * true selects the network title and message, false the invalid-content ones.
     * setCancelable(false) stops back presses and outside touches from dismissing the dialog, so
     * OK, which finishes the activity from a0() when it is non-null, is the only way out.
     */
    private void showLoadFailure(Context context, boolean isInternetError) {
        int titleRes = isInternetError
                ? R.string.title_dialog_crd_failed_network
                : R.string.title_dialog_crd_failed_invalid;
        int messageRes = isInternetError
                ? R.string.message_dialog_crd_failed_network
                : R.string.message_dialog_crd_failed_invalid;

        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (di, which) -> {
                    Activity activity = DocumentLoadingDetailFragment.this.a0();
                    if (activity != null) {
                        activity.finish();
                    }
                }).show();
    }

    /**
     * Throws RuntimeException for any context that is not a Listener, so listener is always set
     * once this returns normally.
     */
    @Override
    public void i1(Context context) {
        super.i1(context);

        if (context instanceof DocumentLoadingDetailFragment.Listener) {
            listener = (DocumentLoadingDetailFragment.Listener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void l1(Bundle savedInstanceState) {
        // Reads the word id from the WORD_ID intent extra, with -1 standing for a missing extra,
        // and resolves it through WordIndex only when a context exists.
        super.l1(savedInstanceState);

        int documentId = k2().getIntent().getIntExtra(
                "org.pridara.duchinese.WORD_ID", -1);

        Context context = h0();
        if (context != null && documentId != -1) {
            WordIndex index = WordIndex.getInstance(context);
            document = index.getWord(documentId);
        }
    }

    @Override
    public View p1(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // The metadata request starts as soon as the view is built, and only when l1 found a word.
        View rootView = inflater.inflate(R.layout.fragment_document_loading_detail, container, false);

        if (document != null) {
            fetchDocumentJson(document.getDocumentId());
        }

        View view = rootView.findViewById(R.id.marquee_control_bar);
        // Any other view type leaves controlBar null, and each setter below is then skipped.
        MarqueeControlBar controlBar = (view instanceof MarqueeControlBar) ? (MarqueeControlBar) view : null;

        if (controlBar != null) {
            controlBar.setPageCount(4);
        }
        if (controlBar != null) {
            controlBar.setCurrentPage(0);
        }
        if (controlBar != null) {
            controlBar.setSpeedButtonVisible(true);
        }

        return rootView;
    }

    @Override
    public void q1() {
        super.q1();

        j1.m_2 pending = documentRequest;
        if (pending != null) {
            pending.c();
        }
    }

    @Override
    public void t1() {
        super.t1();
        // Drops the host, so a load that finishes afterwards sees a null listener and opens
        // nothing.
        listener = null;
    }
}
