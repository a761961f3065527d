/*
 * Shows one lesson in a LessonFragment. The lesson is either rebuilt from intent extras or fetched
 * from the server by document id while a LoadingFragment stands in. The static builders pack
 * lesson fields, optional search terms and optional course extras into an intent, and
 * lessonFromIntent reads the same keys back. A fetched lesson replaces the loading fragment and
 * also overwrites the cached section in SessionStore with a section holding just that lesson.
 * Listening opens ListenActivity for a result, and its reply can swap in another lesson or close
 * this screen; a force-close flag on this screen's own intent makes back reopen the course screen.
 */
package org.pridara.duchinese.ui.views.lesson;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import reader.LessonFragment;

import com.fasterxml.jackson.databind.JsonNode;

import app.content2.Analytics;
import app.content2.JsonMapper;
import app.content2.Source;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.pridara.duchinese.models.UserManager;

import app.net.ApiClient;
import app.net.JsonNodeRequest;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.ui.views.course.CourseActivity;

import org.pridara.duchinese.services.storage.SessionStore;

import logging.ClientLogger;

import base.BaseActivity;

import app.richtext.LoadingFragment;

public class LessonActivity
        extends BaseActivity
        implements LessonFragment.Listener {
    /**
     * In-flight server request. It is set to null as soon as a response or error arrives, so
     * onDestroy only cancels a request that is still pending.
     */
    private JsonNodeRequest fetchRequest;
    /**
     * Set only when the launching intent has a COURSE_ID extra. The matching courseLessons come
     * from the session store's CourseLessons entry, not from the intent.
     */
    private JsonCourse course;
    private List<JsonLesson> courseLessons;
    /**
     * Stays UNKNOWN unless a non-null SOURCE extra is present. It is handed to the fragment, to
     * analytics and to ListenActivity.
     */
    private Source source = Source.UNKNOWN;
    /**
     * Null when the intent has no SEARCH_TERMS extra.
     */
    private List<String> searchTerms;

    /**
     * Carries only the document id and source, so onCreate fetches the lesson and shows a
     * LoadingFragment until the response arrives
     */
    public static Intent intentForDocumentId(Context context, String documentId, Source source) {
        Intent intent = new Intent(context, LessonActivity.class);
        intent.putExtra("org.pridara.duchinese.SOURCE", source);
        intent.putExtra("org.pridara.duchinese.LESSON_DOCUMENT_ID", documentId);

        return intent;
    }

    /**
     * Builds an intent with no course context and no search terms.
     */
    public static Intent intentForLesson(Context context, JsonLesson lesson, Source from) {
        return buildLessonIntent(context, lesson, from, null, null);
    }

    public static Intent intentForLessonWithSearch(Context context, JsonLesson lesson, Source from, List<String> searchTerms) {
        return buildLessonIntent(context, lesson, from, null, searchTerms);
    }

    /**
     * Every key written here must match the key read in lessonFromIntent exactly, because the two
     * methods form a round trip. When a course is given, that course's intent extras are merged
     * in, and onCreate later detects them through COURSE_ID.
     */
    public static Intent buildLessonIntent(Context context, JsonLesson lesson,
                                           Source from, JsonCourse course,
                                           List<String> searchTerms) {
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
        intent.putExtra("org.pridara.duchinese.SOURCE", from);

        if (null != searchTerms) {
            // The list is copied into an ArrayList because putStringArrayListExtra accepts only
            // that type.
            intent.putStringArrayListExtra("org.pridara.duchinese.SEARCH_TERMS", new ArrayList<>(searchTerms));
        }

        if (null != course) {
            // putExtras copies every extra of the course intent into this one, overwriting any key
            // both intents share.
            intent.putExtras(CourseActivity.newIntent(context, course, from));
        }

        return intent;
    }

    /**
     * Missing extras fall back as follows: strings, tag list and date become null, colorId becomes
     * -1, and both flags become false. The constructor's last argument is always null here, so
     * whatever it holds never survives the round trip.
     */
    public static JsonLesson lessonFromIntent(Intent intent) {
        String lessonId = intent.getStringExtra("org.pridara.duchinese.LESSON_ID");
        String lessonTitle = intent.getStringExtra("org.pridara.duchinese.LESSON_TITLE");
        int colorId = intent.getIntExtra("org.pridara.duchinese.LESSON_COLOR_ID", -1);
        String largeImageUrl = intent.getStringExtra("org.pridara.duchinese.LESSON_LARGE_IMAGE_URL");
        String thumbImageUrl = intent.getStringExtra("org.pridara.duchinese.LESSON_THUMB_IMAGE_URL");
        String lessonLevel = intent.getStringExtra("org.pridara.duchinese.LESSON_LEVEL");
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
        // An absent extra casts to null, so tagList is null rather than empty.
        String[] tagList  = (String[]) intent.getSerializableExtra("org.pridara.duchinese.LESSON_TAG_LIST");
        String tagLine = intent.getStringExtra("org.pridara.duchinese.LESSON_TAG_LINE");
        Date publishedAt = (Date) intent.getSerializableExtra("org.pridara.duchinese.LESSON_PUBLISHED_AT");

        return new JsonLesson( lessonId, lessonTitle, colorId,
                largeImageUrl, thumbImageUrl, lessonLevel, note,
                isNew, isLocked, synopsis, author,
                crdUrl, crdFingerprint,
                audioUrl, audioFingerprint,
                blogUrl, tagList,
                tagLine, publishedAt, null );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson);

        Intent intent = getIntent();
        String lessonTitle = intent.getStringExtra("org.pridara.duchinese.LESSON_TITLE");

        if (null != lessonTitle) {
            setTitle(lessonTitle);
        }

        Source from = (Source) intent.getParcelableExtra("org.pridara.duchinese.SOURCE");

        if (null != from) {
            source = from;
        }

        searchTerms = getIntent().getStringArrayListExtra("org.pridara.duchinese.SEARCH_TERMS");

        // Course context counts only when COURSE_ID is present. With no course, course and
        // courseLessons stay null and are passed to the fragment as null.
        if (intent.hasExtra("org.pridara.duchinese.COURSE_ID")) {
            course = CourseActivity.courseFromIntent(intent);

            SessionStore contentCache = SessionStore.getInstance(this);

            //noinspection unchecked
            courseLessons = (List<JsonLesson>) contentCache.load(SessionStore.Entry.CourseLessons);
        }

        String lessonDocumentId = intent.getStringExtra("org.pridara.duchinese.LESSON_DOCUMENT_ID");

        // The fetch starts on every creation, including after a configuration change. The loading
        // fragment is added only on first creation, because on recreation the fragment manager
        // restores whichever fragment was showing.
        if (null != lessonDocumentId) {
            fetchLesson(lessonDocumentId);

            if (savedInstanceState == null) {
                LoadingFragment loadingFragment = LoadingFragment.newInstance();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, loadingFragment)
                        .commit();
            }
        } else {

            // On recreation the restored LessonFragment is already attached, so adding another
            // here would stack a duplicate.
            if (savedInstanceState == null) {
                JsonLesson lesson = lessonFromIntent(intent);

                showLesson(lesson, false);
            }
        }
    }

    /**
     * The URL is the API base plus "<documents path>/<id>". For example, path "docs" and id "42"
     * give ".../docs/42". The tracking id is appended as "t" when available, and the user's uuid
     * and token are appended only for a registered user.
     */
    private void fetchLesson(String lessonDocumentId) {
        ApiClient apiClient = ApiClient.getInstance(this);

        String serverDocumentsPath = getString(R.string.server_documents_path);
        Uri.Builder builder = apiClient.buildApiUri().appendEncodedPath(String.format("%s/%s", serverDocumentsPath, lessonDocumentId));

        String trackingId = ClientLogger.getTrackingId(this);
        if (trackingId != null) {
            builder.appendQueryParameter("t", trackingId);
        }

        UserManager userManager = UserManager.getInstance(this);

        if ((userManager != null) && userManager.isRegistered()) {
            builder.appendQueryParameter("user[uuid]", userManager.getUuid());
            builder.appendQueryParameter("user[token]", userManager.getToken());
        }

        // The anonymous subclass raises this request to HIGH priority in the Volley queue. The two
        // callbacks clear fetchRequest before doing anything else.
        fetchRequest = new JsonNodeRequest(Request.Method.GET, builder.toString(), this::onLessonFetched, this::onFetchError) {
            @Override
            public Priority getPriority() {
                return Priority.HIGH;
            }
        };

        apiClient.addToRequestQueue(fetchRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling stops Volley from delivering the callbacks into a destroyed activity.
        if (null != fetchRequest) {
            fetchRequest.cancel();
        }
    }

    /**
     * A response that fails to map shows the error dialog, which finishes the activity. A null
     * response, or a mapping that yields null, does nothing, so the loading fragment stays on
     * screen.
     */
    private void onLessonFetched(JsonNode response) {
        fetchRequest = null;

        JsonLesson lesson = null;

        if (null != response) {
            try {
                lesson = JsonMapper.getMapper().treeAsTokens(response).readValueAs(JsonLesson.class);
            } catch (IOException e) {
                showFetchError();

                return;
            }
        }

        if (null != lesson) {
            setTitle(lesson.getTitle());

            SessionStore contentCache = SessionStore.getInstance(this);

            // The cached section keeps its name but its items become just this lesson.
            // ListenActivity reads this same entry, so after a fetch the lesson is the only item
            // it can play through.
            Content.ListableSection listableSection = contentCache.load(SessionStore.Entry.Section);

            Content.DocumentsSection documentsSection = new Content.DocumentsSection(listableSection.getSectionName(), Collections.singletonList(lesson.toListDocument()));

            SessionStore.getInstance(this).save(SessionStore.Entry.Section, documentsSection);

            // replace swaps out the loading fragment. commitAllowingStateLoss is used because the
            // network reply can arrive after the activity has saved its state.
            showLesson(lesson, true);

            Analytics.logViewDocument(lesson.getIdentifier(), lesson.getLevel(), source);
        }
    }

    private void onFetchError(VolleyError volleyError) {
        fetchRequest = null;
        showFetchError();
    }

    /**
     * Dismissing the dialog in any way, by OK, back or an outside tap, finishes the activity.
     */
    private void showFetchError() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.title_lesson_fetch_failed))
                .setMessage(getString(R.string.message_lesson_fetch_failed))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Use replace=true when a fragment may already occupy the container (loading fragment or an
     * earlier lesson), so only one remains. Use add for the first lesson of a fresh creation.
     */
    private void showLesson(JsonLesson lesson, boolean replace) {
        LessonFragment fragment = LessonFragment.newInstance(lesson, source, course, courseLessons, searchTerms);

        if (replace) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    /**
     * The request code 5675 is matched in onActivityResult to handle what ListenActivity reports
     * on exit.
     */
    @Override
    public void onListen(JsonLesson lesson, Source source) {
        startActivityForResult(ListenActivity.intentForLesson(this, lesson, source),
                5675);
    }

    /**
     * For 5675, ListenActivity returns one of two results. It returns an intent carrying LESSON_ID
     * when the user ended on a lesson, which is then shown in place. When the user ended elsewhere
     * it returns the force-close flag, and this screen passes RESULT_OK up and finishes. Results
     * that are not RESULT_OK, or that carry no data, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5675) {
            if (resultCode == RESULT_OK) {
                if (data == null) return;

                if (data.hasExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE")
                  && data.getBooleanExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE", false)) {

                    setResult(resultCode);
                    finish();

                } else if (data.hasExtra("org.pridara.duchinese.LESSON_ID")) {
                    showLesson(lessonFromIntent(data), true);
                }
            }
        }

        // For 5674, only a force-close reply has any effect. This screen then sets the flag on its
        // own launching intent and returns that intent as its result, so the force-close signal
        // travels one more screen up.
        if ((requestCode == 5674)) {
            if (resultCode == RESULT_OK) {
                if (data == null) return;

                Intent intent = getIntent();

                if (data.hasExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE")
                  && data.getBooleanExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE", false)) {

                    intent.putExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE", true);
                    setResult(resultCode, intent);
                    finish();
                }
            }
        }
    }

    /**
     * The force-close flag on this screen's own intent, for example one set in onActivityResult,
     * combined with course extras makes back reopen the course screen with a slide animation.
     * Without both, back simply finishes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent callingIntent = getIntent();
        finish();

        if (callingIntent.hasExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE")) {
            if (callingIntent.getBooleanExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE", false)) {
                if (callingIntent.hasExtra("org.pridara.duchinese.COURSE_ID")) {
                    JsonCourse course = CourseActivity.courseFromIntent(callingIntent);
                    startActivity(CourseActivity.newIntent(this, course, source));
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                }
            }
        }

    }

    /**
     * The Up button goes through onBackPressed, so Up and back follow the same force-close and
     * course-reopen path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home)) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
