/*
 * Loads one document chosen by a word id from the launching intent and hands its lesson to the
 * host activity. onCreate finds the DocumentSummary in ContentDatabase, onCreateView starts the
 * document request, and onDocumentResponse parses a JsonLesson. loadLessonCrd then takes the
 * lesson's CRD text from ThumbnailCache, then CrdCache, and downloads it only when both miss.
 * loadMarqueeContent parses that text with ReadingDocument and asks the host to open the lesson,
 * finishing the activity when the host accepts. Load failures show a dialog whose OK action
 * finishes the activity, with separate texts for network errors and invalid content.
 */
package org.pridara.duchinese.fragments.lesson;

import a5.p_2;
import a5.u_2;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import auth.TokenStore;

import com.fasterxml.jackson.databind.JsonNode;

import data.AppPrefs;
import data.DocumentSummary;
import data.UserSession;

import interaction.InteractionHost;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import network.ApiClient;
import network.ApiRequest;

import org.pridara.duchinese.R;
import org.pridara.duchinese.marquee.MarqueeControlBar;
import org.pridara.duchinese.marquee.ReadingDocument;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.views.dictionary.DictionaryActivity;

import storage.ContentDatabase;
import storage.CrdCache;

import util.Analytics;
import util.JsonMapperHolder;
import util.ReadingState;
import util.ThumbnailCache;

public final class DocumentLoadingDetailFragment extends Fragment {
    public static final Companion Companion = new Companion();

    /**
     * Set in onCreate from the intent's word id; while it is null, onCreateView starts no request.
     */
    private DocumentSummary document;
    /**
     * Holds the most recent callback handed to ReadingDocument.load.
     */
    private ReadingDocument.MarqueeCallback marqueeCallback;
    private OnFragmentInteractionListener listener;
    /**
     * The document request in flight, cleared by both of its callbacks and passed to i() in
     * onDestroy; the CRD download is not tracked here.
     */
    private ApiRequest pendingRequest;

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, a marquee callback arriving after detach gets false from its
        // listener check and opens nothing.
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener because loadMarqueeContent opens the lesson through
        // it as an InteractionCallback.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }

        listener = (OnFragmentInteractionListener)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks a missing extra; with it, or with no context, document stays null and nothing
        // loads.
        int matchingWordId = this.requireActivity().getIntent().getIntExtra(DictionaryActivity.Companion.getMatchingWordExtra(), -1);

        Context context = this.getContext();
        if(context != null && matchingWordId != -1) {
            document = ContentDatabase.getInstance(context).getDocumentSummary(matchingWordId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_document_loading_detail, container, false);

        {
            // The request needs only the document id, so it starts before the control bar is
            // configured.
            DocumentSummary summary = this.document;
            if(summary != null) {
                String documentId = summary.getDocumentId();
                this.loadDocument(documentId);
            }
        }

        MarqueeControlBar controlBar = null;
        View barView = view.findViewById(R.id.marquee_control_bar);
        if(barView instanceof MarqueeControlBar) {
            controlBar = (MarqueeControlBar)barView;
        }

        if(controlBar != null) {
            // The bar is set to four pages, starts on the first and shows its speed button.
            controlBar.setPageCount(4);
        }

        if(controlBar != null) {
            controlBar.setCurrentPage(0);
        }

        if(controlBar != null) {
            controlBar.setSpeedButtonVisible(true);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the document request reaches i() here; the CRD download callbacks rely on a weak
        // reference instead.
        if(this.pendingRequest != null) {
            this.pendingRequest.i();
        }

    }

    private final void loadDocument(String documentId) {
        ApiClient apiClient = ApiClient.getInstance(this.getContext());
        String documentsPath = this.getString(R.string.server_documents_path);
        Uri.Builder builder = apiClient.getBaseUriBuilder();
        // Joins the path resource and the id with a slash, e.g. path P and id 42 give P/42;
        // appendEncodedPath adds this without percent-encoding, so the id is used as given.
        String format = String.format("%s/%s", Arrays.copyOf(new Object[]{documentsPath, documentId}, 2));
        builder = builder.appendEncodedPath(format);
        String token = TokenStore.getToken(this.getContext());
        // The t token and the user uuid/token pair are each added only when available, the pair
        // only for a logged-in session.
        if(token != null) {
            builder.appendQueryParameter("t", token);
        }

        UserSession userSession = UserSession.getInstance(this.getContext());
        if(userSession != null && userSession.isLoggedIn()) {
            builder.appendQueryParameter("user[uuid]", userSession.getUuid());
            builder.appendQueryParameter("user[token]", userSession.getToken());
        }

        String url = builder.toString();
        p_2.b_2<JsonNode> listener = node -> DocumentLoadingDetailFragment.this.onDocumentResponse(node);
        p_2.a_2 errorListener = error -> DocumentLoadingDetailFragment.this.onDocumentRequestError(error);
        DocumentRequest request = new DocumentRequest(url, listener, errorListener);
        // Stored before add so onDestroy can reach it while no response has arrived.
        pendingRequest = request;
        apiClient.add(request);
    }

    private final void showNetworkFailure() {
        Context context = DocumentLoadingDetailFragment.this.getContext();
        if(context == null) {
            return;
        }

        showLoadError(context, true);
    }

    private final void requestCrdDownload(final JsonLesson lesson) {
        Context context = DocumentLoadingDetailFragment.this.getContext();
        if(context == null) {
            return;
        }

        ApiClient apiClient = ApiClient.getInstance(context);
        // The callbacks hold the fragment weakly, so the download does not keep it alive and a
        // result arriving after it is collected is dropped.
        final WeakReference<DocumentLoadingDetailFragment> weakThis = new WeakReference<>(DocumentLoadingDetailFragment.this);

        String remotePath = lesson.getCrdUrl();
        p_2.b_2<String> listener = crd -> {
            DocumentLoadingDetailFragment fragment = weakThis.get();
            if(fragment != null) {
                fragment.onCrdResolved(lesson, crd);
            }
        };

        // Any download error shows the network-failure dialog.
        p_2.a_2 errorListener = error -> {
            DocumentLoadingDetailFragment fragment = weakThis.get();
            if(fragment != null) {
                fragment.showNetworkFailure();
            }
        };

        CrdDownloadRequest request = new CrdDownloadRequest(remotePath, listener, errorListener);

        apiClient.add(request);
    }

    private final void loadLessonCrd(JsonLesson lesson) {
        Context context = this.getContext();
        if(context == null) {
            return;
        }

        ThumbnailCache thumbnailCache = ThumbnailCache.getInstance(context);
        // The thumbnail cache is tried first, keyed only by lesson identifier; a contained entry
        // whose value is null falls through to the CRD cache.
        if(thumbnailCache.contains(lesson.getIdentifier(), false)) {
            String cached = thumbnailCache.get(lesson.getIdentifier());
            if(cached != null) {
                this.loadMarqueeContent(lesson, cached);
                return;
            }
        }

        CrdCache crdCache = CrdCache.getInstance(context);
        if(crdCache != null) {
            // CRD entries are keyed by identifier plus fingerprint, so a lesson with a changed
            // fingerprint misses and is downloaded again.
            String cached = crdCache.get(lesson.getIdentifier(), lesson.getCrdFingerprint());
            if(cached != null) {
                this.loadMarqueeContent(lesson, cached);
                return;
            }
        }

        this.requestCrdDownload(lesson);
    }

    private final void onCrdResolved(JsonLesson lesson, String crd) {
        Context context = DocumentLoadingDetailFragment.this.getContext();
        if(context == null) {
            return;
        }

        CrdCache crdCache = CrdCache.getInstance(context);
        // A null body, or no CrdCache instance, shows the invalid-content dialog; otherwise the
        // body is cached before loading, so the next open with the same identifier and fingerprint
        // skips the network.
        if(crd != null && crdCache != null) {
            crdCache.put(lesson.getIdentifier(), lesson.getCrdFingerprint(), crd);
            this.loadMarqueeContent(lesson, crd);
        } else {
            this.showLoadError(context, false);
        }

    }

    private final void showLoadError(Context context, boolean isNetworkError) {
        // isNetworkError selects between the network-failure and invalid-content title and message
        // pairs.
        int titleId = isNetworkError ? R.string.title_dialog_crd_failed_network : R.string.title_dialog_crd_failed_invalid;
        int messageId = isNetworkError ? R.string.message_dialog_crd_failed_network : R.string.message_dialog_crd_failed_invalid;
        AlertDialog.Builder builder = (new AlertDialog.Builder(context)).s(titleId).g(messageId);
        builder.d(false);

        // The listener given with the OK label finishes the host activity, so dismissing any load
        // error ends the screen.
        builder.o(android.R.string.ok, (di, which) -> {
            Activity activity = this.getActivity();
            if(activity != null) {
                activity.finish();
            }

        });

        builder.v();
    }

    private final void loadMarqueeContent(final JsonLesson lesson, String crd) {
        Context context = this.getContext();
        if(context == null) {
            return;
        }

        ReadingDocument.MarqueeCallback callback = readingDocument -> {
            DocumentSummary document = this.document;
            // A null parsed document or a missing summary counts as invalid content.
            if(readingDocument != null && document != null) {
                Analytics.BrowseSection section = Analytics.BrowseSection.DEFAULT;
                // Reading state is looked up by the summary's id, not by the lesson identifier.
                ReadingState readingState = readingDocument.getReadingState(document.getId());
                InteractionHost.InteractionCallback listener = this.listener;
                // The host decides whether the lesson opens; the activity finishes only on true,
                // and a detached fragment (null listener) gets false and shows no dialog.
                boolean result = listener != null && listener.openLesson(lesson, section, readingState, false);
                if(result) {
                    Activity activity = this.getActivity();
                    if(activity != null) {
                        activity.finish();
                    }
                }
            } else {
                this.showLoadError(context, false);
            }
        };

        AppPrefs prefs = AppPrefs.getInstance(context);
        marqueeCallback = callback;
        // The CRD text and preferences go to ReadingDocument.load, which reports its result
        // through the callback above.
        ReadingDocument.load(crd, prefs, callback);
    }

    private final void onDocumentRequestError(u_2 error) {
        // Cleared first so onDestroy does not pass a finished request to i().
        pendingRequest = null;
        Context context = DocumentLoadingDetailFragment.this.getContext();
        if(context == null) {
            return;
        }

        showLoadError(context, true);
    }

    private final void onDocumentResponse(JsonNode node) {
        pendingRequest = null;

        Context context = this.getContext();
        if(context == null) {
            return;
        }

        JsonLesson lesson = null;

        // A parse error, a null node or a body that yields no lesson shows the invalid-content
        // dialog.
        if(node != null) {
            try {
                // The JSON tree is mapped into JsonLesson with the shared mapper; an IOException
                // ends handling right after the dialog.
                lesson = JsonMapperHolder.getMapper().treeAsTokens(node).readValueAs(JsonLesson.class);
            } catch (IOException e) {
                this.showLoadError(context, false);
                return;
            }
        }

        if(lesson != null) {
            // A parsed lesson moves on to the cache-then-download lookup for its CRD text.
            this.loadLessonCrd(lesson);
        } else {
            this.showLoadError(context, false);
        }

    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Marker the host activity must implement; it adds nothing to
     * InteractionHost.InteractionCallback, whose openLesson the marquee callback calls.
     */
    public interface OnFragmentInteractionListener extends InteractionHost.InteractionCallback {
    }
}
