/*
 * Shows one course in a CourseFragment inside R.id.fragment_container. The course comes either
 * from intent extras written by newIntent/newIntentWithSearchTerms and read back by
 * courseFromIntent, or from a network fetch when the activity is launched through newIntentForUrl.
 * During a fetch a LoadingFragment fills the container. A successful response is parsed,
 * multi-lesson courses are written to the SessionStore section, and the course fragment replaces
 * the loader. A failed fetch shows a dialog that closes the activity. pendingRequest tracks the
 * in-flight fetch so onDestroy can cancel it, and results from ListenActivity can either swap the
 * shown course or close this activity.
 */
package org.pridara.duchinese.ui.views.course;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import logging.ClientLogger;

import base.BaseActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.fasterxml.jackson.databind.JsonNode;

import courses.CourseFragment;

import app.richtext.LoadingFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.net.JsonNodeRequest;
import app.net.ApiClient;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.UserManager;
import org.pridara.duchinese.services.storage.SessionStore;
import org.pridara.duchinese.ui.views.lesson.ListenActivity;

import app.content2.Analytics;
import app.content2.JsonMapper;
import app.content2.Logger;
import app.content2.Source;

public class CourseActivity extends BaseActivity
        implements CourseFragment.Listener,
        CourseFragment.Host {
    /**
     * Starts as UNKNOWN and is replaced in onCreate only when the intent carries a SOURCE extra.
     * It is passed on to every CourseFragment and to the course-opened analytics event.
     */
    private Source source = Source.UNKNOWN;
    /**
     * Set when a fetch is queued and cleared in both callbacks, so onDestroy cancels only a
     * request that has not yet answered.
     */
    private JsonNodeRequest pendingRequest;
    /**
     * Null when the launching intent had no SEARCH_TERMS extra; it is handed to CourseFragment as
     * is.
     */
    private List<String> searchTerms;

    /**
     * Reverses the extras written by newIntentWithSearchTerms using the same keys. It also reads
     * ListenActivity result intents. Missing strings come back null, missing counts come back 0
     * and isNew false, and the seventh constructor argument is always null here.
     */
    public static JsonCourse courseFromIntent(Intent intent) {
        String identifier = intent.getStringExtra("org.pridara.duchinese.COURSE_ID");
        String title = intent.getStringExtra("org.pridara.duchinese.COURSE_TITLE");
        String description = intent.getStringExtra("org.pridara.duchinese.COURSE_DESCRIPTION");
        String largeImageUrl = intent.getStringExtra("org.pridara.duchinese.COURSE_LARGE_IMAGE_URL");
        String mediumImageUrl = intent.getStringExtra("org.pridara.duchinese.COURSE_MEDIUM_IMAGE_URL");
        // A serializable extra; when the key is absent the cast yields null rather than failing.
        String[] levels = (String[]) intent.getSerializableExtra("org.pridara.duchinese.COURSE_LEVELS");
        String lessonsPath = intent.getStringExtra("org.pridara.duchinese.COURSE_LESSONS_PATH");

        JsonCourse.Type type = (JsonCourse.Type) intent.getSerializableExtra("org.pridara.duchinese.COURSE_LESSONS_TYPE");

        int lessonCount = intent.getIntExtra("org.pridara.duchinese.COURSE_LESSON_COUNT", 0);
        int placeholderCount = intent.getIntExtra("org.pridara.duchinese.COURSE_PLACEHOLDER_COUNT", 0);
        boolean isNew = intent.getBooleanExtra("org.pridara.duchinese.COURSE_IS_NEW", false);

        return new JsonCourse(identifier, title, description, largeImageUrl, mediumImageUrl, levels, null, lessonsPath, type, lessonCount, placeholderCount, isNew);
    }

    /**
     * Passes null search terms, so the intent gets no SEARCH_TERMS extra and the activity later
     * sees null.
     */
    public static Intent newIntent(Context launchingContext, JsonCourse course, Source source) {
        return newIntentWithSearchTerms(launchingContext, course, source, null);
    }

    public static Intent newIntentWithSearchTerms(Context launchingContext, JsonCourse course, Source source, List<String> searchTerms) {
        Intent i = new Intent(launchingContext, CourseActivity.class);
        i.putExtra("org.pridara.duchinese.COURSE_ID", course.getIdentifier());
        i.putExtra("org.pridara.duchinese.COURSE_TITLE", course.getTitle());
        i.putExtra("org.pridara.duchinese.COURSE_DESCRIPTION", course.getDescription());
        i.putExtra("org.pridara.duchinese.COURSE_LARGE_IMAGE_URL", course.getLargeImageUrl());
        i.putExtra("org.pridara.duchinese.COURSE_MEDIUM_IMAGE_URL", course.getMediumImageUrl());
        i.putExtra("org.pridara.duchinese.COURSE_LEVELS", course.getLevels());
        i.putExtra("org.pridara.duchinese.COURSE_LESSONS_PATH", course.getLessonsPath());
        i.putExtra("org.pridara.duchinese.COURSE_LESSONS_TYPE", course.getType());
        i.putExtra("org.pridara.duchinese.COURSE_LESSON_COUNT", course.getLessonCount());
        i.putExtra("org.pridara.duchinese.COURSE_PLACEHOLDER_COUNT", course.getPlaceholderCount());
        i.putExtra("org.pridara.duchinese.COURSE_IS_NEW", course.isNew());
        i.putExtra("org.pridara.duchinese.SOURCE", source);
        if (searchTerms != null) {
            // Copied into an ArrayList because putStringArrayListExtra accepts only that type,
            // whatever List the caller passed.
            i.putStringArrayListExtra("org.pridara.duchinese.SEARCH_TERMS", new ArrayList<>(searchTerms));
        }
        return i;
    }

    /**
     * Carries only title, URL and source. The presence of COURSE_URL is what makes onCreate fetch
     * instead of reading course extras.
     */
    public static Intent newIntentForUrl(Context launchingContext, String courseTitle, String url, Source source) {
        Intent i = new Intent(launchingContext, CourseActivity.class);
        i.putExtra("org.pridara.duchinese.COURSE_TITLE", courseTitle);
        i.putExtra("org.pridara.duchinese.COURSE_URL", url);
        i.putExtra("org.pridara.duchinese.SOURCE", source);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_course);

        Intent intent = getIntent();

        String title = intent.getStringExtra("org.pridara.duchinese.COURSE_TITLE");
        // The title from the intent is shown at once; onCourseFetched overwrites it with the
        // fetched course's title.
        setTitle(title);

        // Read as a Parcelable under the same key the intent builders use with putExtra.
        Source tmpSource = (Source) intent.getParcelableExtra("org.pridara.duchinese.SOURCE");
        if (tmpSource != null) {
            this.source = tmpSource;
        }

        this.searchTerms = getIntent().getStringArrayListExtra("org.pridara.duchinese.SEARCH_TERMS");

        // A URL launch refetches on every creation, including after rotation, because the parsed
        // course is not kept in saved state.
        String url = intent.getStringExtra("org.pridara.duchinese.COURSE_URL");
        if (url != null) {
            fetchCourse(url);
            // The loader is added only on first creation; on recreation the fragment manager
            // restores whatever fragment was already in the container.
            if (savedInstanceState == null) {
                LoadingFragment loadingFrag = LoadingFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, loadingFrag).commit();
            }
        } else if (savedInstanceState == null) {
            JsonCourse course = courseFromIntent(intent);
            showCourseFragment(course, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button simply closes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void fetchCourse(String url) {
        ApiClient requestFactory = ApiClient.getInstance(this);

        // ApiClient turns the given URL into a builder so query parameters can be appended before
        // the request is made.
        Uri.Builder builder = requestFactory.buildUri(url);

        // The tracking id and the logged-in user's uuid and token are added only when present;
        // otherwise the fetch goes out without them.
        String trackingId = ClientLogger.getTrackingId(this);
        if (trackingId != null) {
            builder.appendQueryParameter("t", trackingId);
        }

        UserManager userManager = UserManager.getInstance(this);
        if ((userManager != null) && (userManager.isRegistered())) {
            builder.appendQueryParameter("user[uuid]", userManager.getUuid());
            builder.appendQueryParameter("user[token]", userManager.getToken());
        }

        Logger.logDebug(
                new StringBuilder().append("CourseActivity fetchCourse: ")
                        .append(url)
                        .toString()
        );

        // An anonymous subclass raises the priority to HIGH so Volley serves this fetch ahead of
        // normal-priority requests in the same queue.
        pendingRequest =
                new JsonNodeRequest(
                        Request.Method.GET,
                        builder.toString(),
                        this::onCourseFetched,
                        this::onFetchError)

                {
                    @Override
                    public Request.Priority getPriority() {
                        return Request.Priority.HIGH;
                    }
                };
        // Queued asynchronously; onCourseFetched or onFetchError runs later on the response thread
        // Volley delivers to.
        requestFactory.addToRequestQueue(pendingRequest);
    }

    private void onFetchError(VolleyError error) {
        pendingRequest = null;
        showFetchFailedDialog();
    }

    /**
     * A null result leaves course null, so neither a fragment nor a dialog appears and the loader
     * stays. A parse IOException shows the failure dialog instead.
     */
    private void onCourseFetched(JsonNode result) {
        pendingRequest = null;
        JsonCourse course = null;
        try {
            if (result != null) {
                // Jackson converts the already-parsed tree into a JsonCourse by replaying it as a
                // token stream.
                course = JsonMapper.get().treeAsTokens(result).readValueAs(JsonCourse.class);
            }
        } catch (IOException e) {
            showFetchFailedDialog();
            return;
        }
        if (course != null) {
            setTitle(course.getTitle());
            if (course.getType() == JsonCourse.Type.MULTI_LESSON) {
                // Save the course to the documents section for multi-lesson courses
                Content.ListableSection cachedSection =
                        SessionStore.getInstance(this).load(SessionStore.Entry.Section);
                Logger.logDebug("ListenActivity entered from: " + this.source +" course: " + course.getIdentifier());
                // The course is wrapped as a single-element collection under the cached section's
                // name, and the result overwrites the stored Section entry.
                Content.DocumentsSection documentsSection =
                        new Content.DocumentsSection(cachedSection.getSectionName(), Collections.singletonList(course.toCollection()));

                SessionStore.getInstance(this).save(SessionStore.Entry.Section, documentsSection);
            }
            // Replace is needed because the loader already occupies the container. Allowing state
            // loss covers a response that arrives after the activity saved its state.
            showCourseFragment(course, true);
            // Logged only when a course was parsed, so a null result or a parse failure records no
            // open event.
            Analytics.logCourseOpened(this, course.getIdentifier(), this.source);
        }
    }

    /**
     * backStack is true after a fetch or when a course comes back from ListenActivity, since the
     * container is already filled then. It is false when the container starts empty.
     */
    private void showCourseFragment(JsonCourse course, boolean backStack) {
        // Each call builds a new fragment with the activity's current source and search terms.
        CourseFragment fragment = CourseFragment.newInstance(course, this.source, this.searchTerms);
        if (backStack) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    /**
     * Any dismissal, whether by the OK button or otherwise, finishes the activity through the
     * dismiss listener.
     */
    private void showFetchFailedDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.title_lesson_fetch_failed))
                .setMessage(getString(R.string.message_lesson_fetch_failed))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                CourseActivity.this.finish();
                            }
                        }
                )
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 5675 is the code startListenActivity uses. A force-close flag propagates RESULT_OK to
        // this activity's caller and finishes. Otherwise a returned COURSE_ID swaps in that course
        // via courseFromIntent.
        if ((requestCode == 5675) && (resultCode == RESULT_OK)) {
            if (data == null) return;
            // hasExtra plus a false default means a missing flag and an explicit false are both
            // treated as no force close.
            if (data.hasExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE") &&
                    data.getBooleanExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE", false)) {

                setResult(resultCode);

                finish();
            } else if (data.hasExtra("org.pridara.duchinese.COURSE_ID")) {
                JsonCourse course = courseFromIntent(data);
                showCourseFragment(course, true);
            }
        }

        // For request codes 5674 and 5677 only the force-close flag is honoured; any course extras
        // in the result are ignored.
        if ((requestCode == 5674) && (resultCode == RESULT_OK)) {
            if (data == null) return;
            if (data.hasExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE") &&
                    data.getBooleanExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE", false)) {

                setResult(resultCode);

                finish();
            }
        }

        if ((requestCode == 5677) && (resultCode == RESULT_OK)) {
            if (data == null) return;
            if (data.hasExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE") &&
                    data.getBooleanExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE", false)) {

                setResult(resultCode);

                finish();
            }
        }
    }

    @Override
    public void startListenActivity(JsonCourse course, Source source) {
        // Called by CourseFragment through the Host interface, using code 5675 so the result lands
        // in the first branch of onActivityResult.
        Intent intent = ListenActivity.intentForCourse(this, course, source);
        startActivityForResult(intent, 5675);
    }
}
