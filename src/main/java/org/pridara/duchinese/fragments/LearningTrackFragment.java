/*
 * Shows the available learning tracks and lets the user pick one. On creation the fragment fetches
 * the track list and retries failed fetches through a Handler. It parses the list into JsonCourse
 * objects and inflates one item per track, with image, levels, title, description, a completion
 * bar and a choose button. Choosing a track, or the separate single-track button, sends one
 * request with the track id; success passes a "UserLearningTrackChanged" intent to a_2 and
 * finishes i(), and failure shows a dialog that finishes i() when dismissed. Across state saves
 * the parsed list is kept in AppStorage, and only a first-load flag goes in the Bundle.
 */
package org.pridara.duchinese.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.b_2;
import androidx.fragment.app.Fragment;

import b.n.a.a_2;

import c.a.b.p;
import c.a.b.u;

import com.android.volley.toolbox.k;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.auth.AuthTokens;
import org.pridara.duchinese.data.CatalogItem;
import org.pridara.duchinese.data.UserAccount;
import org.pridara.duchinese.models.json.DocumentWrapper;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.LessonsResponse;
import org.pridara.duchinese.network.ApiRequest;
import org.pridara.duchinese.network.NetworkManager;
import org.pridara.duchinese.storage.AppStorage;
import org.pridara.duchinese.storage.DocumentProgressStore;
import org.pridara.duchinese.util.CourseFormatter;
import org.pridara.duchinese.util.ErrorLogger;
import org.pridara.duchinese.util.JsonMapper;
import org.pridara.duchinese.views.ProgressBar;

public class LearningTrackFragment extends Fragment {

    /**
     * Parsed tracks; null until the first successful load or restore, and a(...) fetches again
     * while it stays null.
     */
    private List<JsonCourse> lessons;
    /**
     * True until a track list has been parsed; saved under "IsFirstLoad" so a recreated fragment
     * knows whether the cached list is usable.
     */
    private boolean firstLoad = true;

    DocumentProgressStore progressStore;

    private ViewGroup trackContainer;
    private View loadingView;
    private View singleTrackContainer;

    /**
     * Counts failures of the track-list fetch and is passed to NetworkManager.retryDelay; nothing
     * in this class resets it, so each later failure passes a larger count.
     */
    private int retryCount = 0;
    /**
     * The most recently submitted request, resubmitted as-is by RetryRunnable and handed to a() in
     * Y(); the track-choice request overwrites it.
     */
    private ApiRequest pendingRequest;
    /**
     * Set by the first track choice so that each fragment sends at most one choice request; later
     * taps return early.
     */
    private boolean requestInFlight = false;

    /**
     * Every choose button, plus the single-track button, so a choice can turn off clicks on all of
     * them at once.
     */
    private final List<View> chooseButtons = new ArrayList<>();
    /**
     * Runs delayed retries on the thread that created the fragment; its queued callbacks are
     * dropped in Y().
     */
    private final Handler handler = new Handler();

    /**
     * Chooses the default track by sending null as the track id.
     */
    private void requestDefaultTrack() {
        requestLearningTrack(null);
    }

    private void loadTracks() {
        // Returns before any request when i() is null, because the token and account lookups below
        // read from it.
        if (i() == null) {
            return;
        }

        NetworkManager networkManager = NetworkManager.getInstance(p());
        Uri.Builder uriBuilder = networkManager.baseUrlBuilder().appendEncodedPath(a(R.string.server_courses_tracks_path));
        // The "t" token and the user's uuid and token are added only when present, so an anonymous
        // user still gets the track list.
        if (AuthTokens.hasToken(i())) {
            uriBuilder.appendQueryParameter("t", AuthTokens.getToken(i()));
        }

        final UserAccount userAccount = UserAccount.fromContext(i());
        if (userAccount != null && userAccount.isLoggedIn()) {
            uriBuilder.appendQueryParameter("user[uuid]", userAccount.getUuid());
            uriBuilder.appendQueryParameter("user[token]", userAccount.getToken());
        }

        p.b_2<JsonNode> responseListener = new p.b_2<JsonNode>() {
            @Override
            public void a(JsonNode response) {
                onTracksLoaded(response);
            }
        };

        p.a_2 errorListener = new p.a_2() {
            @Override
            public void a(u error) {
                onRequestError(error);
            }
        };

        // Stored before submission so a failed or unparsable response can be resubmitted unchanged
        // by RetryRunnable.
        pendingRequest = new ApiRequest(0, uriBuilder.toString(), responseListener, errorListener) {
            @Override
            public c.a.b.n.c_2 d() {
                return c.a.b.n.c_2.HIGH;
            }
        };
        networkManager.submit(pendingRequest);
    }

    /**
     * Reports a failed track choice; any dismissal of the dialog runs the listener that finishes
     * i(), so the screen closes once the user acknowledges the failure.
     */
    private void showLoadFailedDialog() {
        if (i() == null) {
            return;
        }

        b_2.a_2 dialogBuilder = new b_2.a_2(p());
        dialogBuilder.b(R.string.title_dialog_choose_learning_track_failed);
        dialogBuilder.a(R.string.message_dialog_load_failed);
        dialogBuilder.c(android.R.string.ok, null);
        dialogBuilder.a(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // i() may already be null by the time the dialog is dismissed.
                if (i() != null) {
                    i().finish();
                }
            }
        });
        dialogBuilder.c();
    }

    /**
     * Runs after the server accepts the choice; the intent is handed to a_2 before finish() so
     * that call can still use i().
     */
    private void finishAfterTrackChange() {
        if (i() != null) {
            a_2.a(i()).a(new Intent("UserLearningTrackChanged"));
            i().finish();
        }
    }

    @Override
    public void Y() {
        super.Y();
        // Dropping queued retries first keeps a RetryRunnable from resubmitting after this point;
        // the pending request is then handed to a().
        handler.removeCallbacksAndMessages(null);
        if (pendingRequest != null) {
            pendingRequest.a();
        }
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        // Only the lessons go to the AppStorage LessonList slot, and the Bundle carries just the
        // flag; with no lessons yet nothing is cached and a recreated fragment fetches again.
        if (lessons != null) {
            AppStorage.getInstance().put(AppStorage.CacheKey.LessonList, DocumentWrapper.wrap(lessons));
        }
        outState.putBoolean("IsFirstLoad", firstLoad);
    }

    private void requestLearningTrack(String trackId) {
        // Guard against double taps: the flag is set before the request is built, so only the
        // first choice is sent.
        if (requestInFlight) return;
        requestInFlight = true;

        NetworkManager networkManager = NetworkManager.getInstance(p());
        // The track id goes in the "id" query parameter; the default choice passes null here.
        Uri.Builder uriBuilder = networkManager.baseUrlBuilder().
                appendEncodedPath(a(R.string.server_users_learning_track_path)).
                appendQueryParameter("id", trackId);
        final UserAccount userAccount = UserAccount.fromContext(i());
        if (userAccount != null && userAccount.isLoggedIn()) {
            uriBuilder.appendQueryParameter("user[uuid]", userAccount.getUuid());
            uriBuilder.appendQueryParameter("user[token]", userAccount.getToken());
        }

        p.b_2<JsonNode> responseListener = new p.b_2<JsonNode>() {
            @Override
            public void a(JsonNode response) {
                finishAfterTrackChange();
            }
        };

        p.a_2 errorListener = new p.a_2() {
            @Override
            public void a(u error) {
                showLoadFailedDialog();
            }
        };

        // Success closes the screen through finishAfterTrackChange; failure goes to the dialog,
        // not to the retry path used for the track list.
        pendingRequest = new ApiRequest(2, uriBuilder.toString(), responseListener, errorListener) {
            @Override
            public c.a.b.n.c_2 d() {
                return c.a.b.n.c_2.HIGH;
            }
        };
        networkManager.submit(pendingRequest);

        // Clicks are turned off right after submission, so neither the tapped button nor any other
        // can start a second choice while the server answers.
        for (View button : chooseButtons) {
            button.setClickable(false);
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_learning_track, container, false);
        trackContainer = (ViewGroup) view.findViewById(R.id.track_container);
        loadingView = view.findViewById(R.id.loading);
        singleTrackContainer = view.findViewById(R.id.learning_track_single_container);
        // Hidden until showTracks runs, so the single-track choice appears together with the list.
        singleTrackContainer.setVisibility(View.GONE);

        final View singleTrackButton = view.findViewById(R.id.learning_track_single_button);
        singleTrackButton.findViewById(R.id.learning_track_single_button).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestDefaultTrack();
                }
            }
        );
        // Registered with the track buttons so that a choice disables it too.
        chooseButtons.add(singleTrackButton);

        // Must be set before restoreState, which may call showTracks and read completion from this
        // store.
        progressStore = DocumentProgressStore.getInstance(p());

        // A restore with firstLoad false but nothing cached leaves lessons null, so the check
        // below still fetches the list.
        if (savedInstanceState != null) {
            restoreState(p(), savedInstanceState);
        }

        if (firstLoad || lessons == null) {
            loadTracks();
        }

        return view;
    }

    @SuppressWarnings("unchecked")
    private void restoreState(Context context, Bundle savedInstanceState) {
        firstLoad = savedInstanceState.getBoolean("IsFirstLoad");

        if (!firstLoad) {
            List catalogItems = (List) AppStorage.getInstance().get(AppStorage.CacheKey.LessonList);
            if (catalogItems == null) {
                return;
            }

            // Cached entries are unwrapped and cast back to JsonCourse, rebuilding the list that
            // showTracks needs.
            List<CatalogItem> unwrapped = DocumentWrapper.unwrap(catalogItems);
            List<JsonCourse> tracks = new ArrayList<>(catalogItems.size());
            for (CatalogItem item : unwrapped) {
                tracks.add((JsonCourse) item);
            }

            lessons = tracks;
            showTracks(tracks);
        }
    }

    /**
     * Parses the response; on failure the error is logged and the retry path runs with
     * pendingRequest still set, so the same request is resubmitted later.
     */
    private void onTracksLoaded(JsonNode response) {
        LessonsResponse.CourseList courseList;
        try {
            courseList = JsonMapper.reader().forType(LessonsResponse.Response.class).readValue(response);
        } catch (IOException e) {
            ErrorLogger.logError(e);
            onRequestError(null);
            return;
        }

        // Cleared once parsed so a retry still queued finds nothing to resubmit.
        pendingRequest = null;

        List<JsonCourse> tracks = courseList.getLessons();
        // After this, a state save caches the tracks and records firstLoad false, so a recreated
        // fragment rebuilds from the cache without fetching.
        showTracks(tracks);
        lessons = tracks;
        firstLoad = false;
    }

    /**
     * Each failure bumps retryCount and schedules one RetryRunnable after
     * NetworkManager.retryDelay of the new count; the first failure passes 1.
     */
    private void onRequestError(u error) {
        retryCount++;
        long delay = NetworkManager.retryDelay(retryCount);
        handler.postDelayed(new RetryRunnable(), delay);
    }

    private class RetryRunnable implements Runnable {

        @Override
        public void run() {
            // Skips the resubmit when i() is null or when a successful parse has already cleared
            // pendingRequest.
            if (i() == null || pendingRequest == null) {
                return;
            }

            NetworkManager networkManager = NetworkManager.getInstance(p());
            networkManager.submit(pendingRequest);
        }
    }

    /**
     * Appends one inflated item per track to trackContainer without removing earlier children.
     */
    private void showTracks(List<JsonCourse> tracks) {
        loadingView.setVisibility(View.GONE);
        singleTrackContainer.setVisibility(View.VISIBLE);

        for (final JsonCourse course : tracks) {
            View item = w().inflate(R.layout.view_learning_track_item, trackContainer, false);
            final ImageView imageView = (ImageView) item.findViewById(R.id.course_image);

            // Tracks without an image URL, and image callbacks whose response.b() is null, show
            // the placeholder centered; a real bitmap is center-cropped.
            String imageUrl = course.getLargeImageUrl();
            if (imageUrl != null) {
                NetworkManager.getInstance(p()).imageLoader().a(imageUrl, new k.g() {
                    @Override
                    public void a(k.f response, boolean isImmediate) {
                        if (response.b() == null) {
                            imageView.setScaleType(ImageView.ScaleType.CENTER);
                            imageView.setImageResource(R.drawable.thumbnail_loading);
                        } else {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageView.setImageBitmap(response.b());
                        }
                    }

                    @Override
                    public void a(u error) {

                    }
                });
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageResource(R.drawable.thumbnail_loading);
            }

            TextView levelText = (TextView) item.findViewById(R.id.course_levels);
            levelText.setText(CourseFormatter.formatLevels(p(), course.getLevels()));

            TextView titleText = (TextView) item.findViewById(R.id.course_title);
            titleText.setText(course.getTitle());

            ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.course_progress);
            // 0.05 is used only when the track has no document id array at all.
            float progress = 0.05f;
            if (course.getDocumentIds() != null) {
                int completed = 0;
                for (String documentId : course.getDocumentIds()) {
                    if (progressStore.isDocumentCompleted(documentId)) {
                        completed++;
                    }
                }

                // Maps the completed ratio r into 0.1..1.0 as 1 - (1 - r) * 0.9, so even an
                // untouched track shows some fill: 0 of 10 gives 0.1, 5 of 10 gives 0.55, 10 of 10
                // gives 1.0; an empty array counts as r = 0, also giving 0.1.
                progress = 1 - (1 - (course.getDocumentIds().length == 0 ? 0f : (float) completed / (float) course.getDocumentIds().length)) * 0.90f;
            }
            progressBar.setProgress(progress);

            TextView descriptionText = (TextView) item.findViewById(R.id.course_description);
            descriptionText.setText(course.getDescription());

            final View chooseButton = item.findViewById(R.id.course_choose_button);
            chooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the tapped button before the request turns off clicks on all buttons.
                    chooseButton.setActivated(true);
                    requestLearningTrack(course.getIdentifier());
                }
            });
            chooseButtons.add(chooseButton);

            trackContainer.addView(item);
        }
    }
}
