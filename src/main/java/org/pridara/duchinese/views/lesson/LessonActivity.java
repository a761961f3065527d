/*
 * Shows one lesson in a reader fragment, either from lesson fields packed into the launching
 * intent or by fetching it from the server by document id. The static builders write lesson fields
 * as intent extras and lessonFromIntent reads them back under the same keys, which is also how a
 * lesson switch from the listen screen returns through onActivityResult. onCreate fills source,
 * search terms and course context before any fragment is made, because showLessonFragment passes
 * those fields on. On the fetch path a loading fragment shows first, then onLessonFetched shows
 * the lesson and rewrites the cached section; a failed fetch shows a dialog whose dismissal
 * finishes the activity.
 */
package org.pridara.duchinese.views.lesson;

import a5.n_2;
import a5.u_2;

import activities.InteractionHost;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import cache.DataCache;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import loading.LoadingFragment;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.views.course.CourseActivity;

import reader.LessonFragment;

import user.UserSession;

import util.Analytics;
import util.JsonMapperHolder;

public class LessonActivity extends InteractionHost implements
        LessonFragment.Listener {
    /**
     * The course's lesson list, taken from DataCache only when the intent carries course context;
     * null otherwise.
     */
    private List<JsonLesson> lessons;
    /**
     * Search terms from the intent; null when the lesson was not opened from a search.
     */
    private List<String> searchTerms;
    private JsonCourse course;
    /**
     * Stays DEFAULT unless the intent carries a SOURCE extra.
     */
    private Analytics.BrowseSection source = Analytics.BrowseSection.DEFAULT;

    /**
     * Non-null only while a fetch has not yet reported back, because both fetch callbacks clear
     * it.
     */
    private api.ApiRequest pendingRequest;

    /**
     * Carries only the document id and source, so onCreate takes the fetch path instead of reading
     * lesson fields from the extras.
     */
    public static Intent createDocumentIntent(Context context, String documentId, Analytics.BrowseSection source) {
        Intent intent = new Intent(context, LessonActivity.class);
        intent.putExtra("org.pridara.duchinese.SOURCE", source);
        intent.putExtra("org.pridara.duchinese.LESSON_DOCUMENT_ID", documentId);
        return intent;
    }

    public static Intent createIntent(Context context, JsonLesson lesson, Analytics.BrowseSection source) {
        return buildIntent(context, lesson, source, null, null);
    }

    public static Intent createIntentWithSearchTerms(Context context, JsonLesson lesson, Analytics.BrowseSection source,
                                                     List<String> searchTerms) {
        return buildIntent(context, lesson, source, null, searchTerms);
    }

    /**
     * Each key written here must match the key lessonFromIntent reads, spelling included.
     */
    public static Intent buildIntent(Context context, JsonLesson lesson, Analytics.BrowseSection source,
                                     JsonCourse course, List<String> searchTerms) {
        Intent intent = new Intent(context, LessonActivity.class);
        intent.putExtra("org.pridara.duchinese.LESSON_ID", lesson.getIdentifier());
        intent.putExtra("org.pridara.duchinese.LESSON_TITLE", lesson.getTitle());
        intent.putExtra("org.pridara.duchinese.LESSON_COLOR_ID", lesson.getColorId());
        intent.putExtra("org.pridara.duchinese.LESSON_LARGE_IMAGE_URL", lesson.getLargeImageUrl());
        intent.putExtra("org.pridara.duchinese.LESSON_THUMB_IMAGE_URL", lesson.getThumbImageUrl());
        intent.putExtra("org.pridara.duchinese.LESSON_LEVEL", lesson.getLevel());
        intent.putExtra("org.pridara.duchinese.LESSON_NOTE", lesson.getNote());
        intent.putExtra("org.pridara.duchinese.LESSON_IS_NEW", lesson.isNew());
        intent.putExtra("org.pridara.duchinese.LESSON_IS_LOCKED", lesson.isLocked());
        intent.putExtra("org.pridara.duchinese.LESSON_SYNOPSIS", lesson.getSynopsis());
        intent.putExtra("org.pridara.duchinese.LESSON_AUTHOR", lesson.getAuthor());
        intent.putExtra("org.pridara.duchinese.LESSON_CDR_URL", lesson.getCrdUrl());
        intent.putExtra("org.pridara.duchinese.LESSON_CRD_FINGERPRINT", lesson.getCrdFingerprint());
        intent.putExtra("org.pridara.duchinese.LESSON_AUDIO_URL", lesson.getAudioUrl());
        intent.putExtra("org.pridara.duchinese.LESSON_AUDIO_FINGERPRINT", lesson.getAudioFingerprint());
        intent.putExtra("org.pridara.duchinese.LESSON_BLOG_URL", lesson.getBlogUrl());
        intent.putExtra("org.pridara.duchinese.LESSON_TAG_LIST", lesson.getTagList());
        intent.putExtra("org.pridara.duchinese.LESSON_TAG_LINE", lesson.getTagline());
        intent.putExtra("org.pridara.duchinese.LESSON_PUBLISHED_AT", lesson.getPublishedAt());
        intent.putExtra("org.pridara.duchinese.SOURCE", source);

        if(searchTerms != null) {
            intent.putStringArrayListExtra("org.pridara.duchinese.SEARCH_TERMS", new ArrayList<>(searchTerms));
        }
        // Merges the extras of a course intent into this one, so onCreate can rebuild the course
        // from this same intent.
        if(course != null) {
            intent.putExtras(CourseActivity.createIntent(context, course, source));
        }

        return intent;
    }

    /**
     * Missing extras come back as null, colorId as -1 and both flags as false.
     */
    public static JsonLesson lessonFromIntent(Intent intent) {
        String identifier = intent.getStringExtra("org.pridara.duchinese.LESSON_ID");
        String title = intent.getStringExtra("org.pridara.duchinese.LESSON_TITLE");
        int colorId = intent.getIntExtra("org.pridara.duchinese.LESSON_COLOR_ID", -1);
        String largeImageUrl = intent.getStringExtra("org.pridara.duchinese.LESSON_LARGE_IMAGE_URL");
        String thumbImageUrl = intent.getStringExtra("org.pridara.duchinese.LESSON_THUMB_IMAGE_URL");
        String level = intent.getStringExtra("org.pridara.duchinese.LESSON_LEVEL");
        String note = intent.getStringExtra("org.pridara.duchinese.LESSON_NOTE");
        boolean isNew = intent.getBooleanExtra("org.pridara.duchinese.LESSON_IS_NEW", false);
        boolean isLocked = intent.getBooleanExtra("org.pridara.duchinese.LESSON_IS_LOCKED", false);
        String synopsis = intent.getStringExtra("org.pridara.duchinese.LESSON_SYNOPSIS");
        String author = intent.getStringExtra("org.pridara.duchinese.LESSON_AUTHOR");
        String crdUrl = intent.getStringExtra("org.pridara.duchinese.LESSON_CDR_URL");
        String crdFingerprint = intent.getStringExtra("org.pridara.duchinese.LESSON_CRD_FINGERPRINT");
        String audioUrl = intent.getStringExtra("org.pridara.duchinese.LESSON_AUDIO_URL");
        String audioFingerprint = intent.getStringExtra("org.pridara.duchinese.LESSON_AUDIO_FINGERPRINT");
        String blogUrl = intent.getStringExtra("org.pridara.duchinese.LESSON_BLOG_URL");
        // The cast needs the tag list to have been stored as an array of strings, as buildIntent
        // does.
        String[] tags = (String[]) intent.getSerializableExtra("org.pridara.duchinese.LESSON_TAG_LIST");
        String tagLine = intent.getStringExtra("org.pridara.duchinese.LESSON_TAG_LINE");
        Date publishedAt = (Date) intent.getSerializableExtra("org.pridara.duchinese.LESSON_PUBLISHED_AT");
        return new JsonLesson(
                identifier,
                title,
                colorId,
                largeImageUrl,
                thumbImageUrl,
                level,
                note,
                isNew,
                isLocked,
                synopsis,
                author,
                crdUrl,
                crdFingerprint,
                audioUrl,
                audioFingerprint,
                blogUrl,
                tags,
                tagLine,
                publishedAt,
                null
        );
    }

    /**
     * Builds the documents path plus the id, appends the API token and the user's uuid and token
     * only when present, and queues the request; the result arrives later in onLessonFetched or
     * onFetchLessonError.
     */
    private void fetchLesson(String lessonId) {
        api.ApiClient apiClient = api.ApiClient.getInstance(this);
        String lessonPath = getString(R.string.server_documents_path);
        // appendEncodedPath adds lessonId without escaping it.
        Uri.Builder lessonUri = apiClient.buildBaseUri()
                .appendEncodedPath(String.format("%s/%s", lessonPath, lessonId));
        String apiToken = auth.TokenStore.getApiToken(this);

        if(apiToken != null) {
            lessonUri.appendQueryParameter("t", apiToken);
        }

        UserSession session = UserSession.getCurrent(this);

        if(session != null && session.isLoggedIn()) {
            lessonUri.appendQueryParameter("user[uuid]", session.getUuid());
            lessonUri.appendQueryParameter("user[token]", session.getToken());
        }

        pendingRequest = new api.ApiRequest(0, lessonUri.toString(),
                this::onLessonFetched,
                this::onFetchLessonError) {
                    @Override
            public n_2.c_2 F() {
                return n_2.c_2.HIGH;
            }
        };

        apiClient.add(pendingRequest);
    }

    /**
     * Clearing pendingRequest first keeps onDestroy from acting on a finished request.
     */
    private void onFetchLessonError(u_2 error) {
        pendingRequest = null;
        showFetchErrorDialog();
    }

    /**
     * A null response leaves lesson null, so nothing is shown and no error dialog opens.
     */
    private void onLessonFetched(JsonNode response) {
        pendingRequest = null;
        JsonLesson lesson = null;
        try {
            if (response != null) {
                // Converts the JSON tree into a JsonLesson through the shared object mapper; a
                // conversion failure lands in the catch below.
                lesson = JsonMapperHolder
                        .getObjectMapper()
                        .treeAsTokens(response)
                        .readValueAs(JsonLesson.class);
            }
        } catch (IOException e) {
            showFetchErrorDialog();
            return;
        }

        if(lesson != null) {
            setTitle(lesson.getTitle());

            // Store this single lesson in main section data.
            DataCache dataCache = DataCache.getInstance(this);
            DataCache.Key sectionKey = DataCache.Key.Section;
            // The cached Section entry is replaced by a section holding just this lesson, keeping
            // the old section's name.
            Content.ListableSection fullSection = (Content.ListableSection) dataCache.get(sectionKey);
            Content.DocumentsSection lessonSection = new Content.DocumentsSection(
                    fullSection.getSectionName(), Collections.singletonList(lesson));
            DataCache.getInstance(this).put(sectionKey, lessonSection);
            showLessonFragment(lesson, true);
            Analytics.trackLessonOpened(this, lesson.getIdentifier(), lesson.getLevel(), source);
        }
    }

    /**
     * Dismissing the dialog finishes the activity, so after a failed fetch the user does not stay
     * on the loading placeholder.
     */
    private void showFetchErrorDialog() {
        new AlertDialog.Builder(this)
                .t(getString(R.string.title_lesson_fetch_failed))
                .h(getString(R.string.message_lesson_fetch_failed))
                .o(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LessonActivity.this.finish();
                    }
                })
                .v();
    }

    /**
     * Reads source, course, lessons and searchTerms from fields, so they must be set before this
     * runs; fresh is true after a fetch or a lesson switch, and false only when onCreate shows the
     * lesson from the intent.
     */
    private void showLessonFragment(JsonLesson lesson, boolean fresh) {
        LessonFragment lessonFragment = LessonFragment.newInstance(
                lesson,
                source,
                course,
                lessons,
                searchTerms
        );

        if(fresh) {
            a0().l()
                    .q(R.id.fragment_container, lessonFragment)
                    .j();
        } else {
            a0().l()
                    .b(R.id.fragment_container, lessonFragment)
                    .i();
        }
    }

    @Override
    public void startListening(JsonLesson lesson, Analytics.BrowseSection source) {
        Intent listenIntent = ListenActivity.createLessonIntent(this, lesson, source);
        // Request code 5675 is the one onActivityResult checks to handle a lesson switch or a
        // force close from the listen screen.
        startActivityForResult(listenIntent, 5675);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 5675 && resultCode == RESULT_OK) {
            // Switching lesson.
            if(data == null) return;

            // With the force-close flag this screen closes too, passing on the result code without
            // data.
            if(data.hasExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE") &&
                    data.getBooleanExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE", false)) {
                setResult(resultCode);
                finish();
                return;
            }

            // The returned intent uses the same lesson keys as buildIntent, so lessonFromIntent
            // can rebuild the new lesson.
            if(data.hasExtra("org.pridara.duchinese.LESSON_ID")) {
                // Transition to new lesson.
                JsonLesson lesson = lessonFromIntent(data);
                showLessonFragment(lesson, true);
            }
        }

        // For request 5674 the force-close flag is copied onto this activity's own intent, which
        // becomes the result, so the caller sees the flag too.
        if(requestCode == 5674 && resultCode == RESULT_OK) {
            if(data == null) return;

            Intent myData = getIntent();

            if(data.hasExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE") &&
                    data.getBooleanExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE", false)) {
                myData.putExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE", true);
                setResult(resultCode, myData);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The flag and course id are read from this activity's own launch intent, not from a
        // result.
        Intent intent = getIntent();
        finish();

        // Example: a launch intent with the force-close flag and a course id sends the user back
        // to that course's screen, sliding in from the left.
        if(intent.hasExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE") &&
                intent.getBooleanExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE", false) &&
                intent.hasExtra("org.pridara.duchinese.COURSE_ID")) {
            // Return to the course this lesson was opened from.
            Intent courseIntent = CourseActivity.createIntent(this, CourseActivity.getCourseFromIntent(intent), source);
            startActivity(courseIntent);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson);

        Intent intent = getIntent();
        String title = intent.getStringExtra("org.pridara.duchinese.LESSON_TITLE");

        if(title != null) {
            setTitle(title);
        }

        // Restores the section the lesson was opened from; without the extra the DEFAULT value
        // stays.
        Analytics.BrowseSection browseSection = (Analytics.BrowseSection) getIntent().getParcelableExtra("org.pridara.duchinese.SOURCE");

        if(browseSection != null) {
            this.source = browseSection;
        }

        this.searchTerms = getIntent().getStringArrayListExtra("org.pridara.duchinese.SEARCH_TERMS");


       // Course context is read before any fragment is made, because showLessonFragment passes
       // course and lessons on.
       if(intent.hasExtra("org.pridara.duchinese.COURSE_ID")) {
           // Set up information about course context, if applicable.
           JsonCourse currentCourse = CourseActivity.getCourseFromIntent(intent);
           this.course = currentCourse;

           // Also load the list of the course's lessons.
           lessons = (List<JsonLesson>) DataCache.getInstance(this).get(DataCache.Key.CourseLessons);
       }

       String lessonId = intent.getStringExtra("org.pridara.duchinese.LESSON_DOCUMENT_ID");
       if(lessonId != null) {
           // The fetch runs on every creation, restores included, since the fetched lesson is not
           // kept across recreation.
           fetchLesson(lessonId);

           // On a restore the fragment manager brings back the fragments already in the container,
           // so adding here again would stack a second one.
           if(savedInstanceState == null) {
                LoadingFragment progressFragment = LoadingFragment.newInstance(title);
                a0().l()
                        .b(R.id.fragment_container, progressFragment)
                        .i();
           }
       } else if(savedInstanceState == null) {
           // Only add the fragment when not restoring from a saved state; the lesson comes
           // from the intent extras.
           this.showLessonFragment(lessonFromIntent(intent), false);
       }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(pendingRequest != null) {
            // Reached only if neither fetch callback has run yet.
            pendingRequest.i();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar home button goes through onBackPressed so the return-to-course logic runs
        // for it as well.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
