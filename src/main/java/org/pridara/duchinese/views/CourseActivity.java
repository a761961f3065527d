/*
 * Shows one course, and can be started in two ways. An intent from createIntent carries a title
 * and a URL: the course is fetched as JSON, a detail fragment for the title is placed first, and
 * the parsed course is shown once it arrives. If loading or parsing fails, a dialog appears that
 * finishes the activity. An intent from createIntentFromCourse carries the course fields as
 * extras, which getCourseFromIntent rebuilds for immediate display. courseRequest holds the
 * request from sending until its response or error arrives, and onDestroy acts on it if it is
 * still set.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.pridara.duchinese.R;
import org.pridara.duchinese.account.UserAccount;
import org.pridara.duchinese.auth.AuthTokens;
import org.pridara.duchinese.fragments.CourseDetailFragment;
import org.pridara.duchinese.fragments.CourseFragment;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.network.ApiRequest;
import org.pridara.duchinese.network.NetworkManager;
import org.pridara.duchinese.util.JsonMapper;

public class CourseActivity extends BaseActivity implements CourseFragment.CourseFragmentListener {
    /**
     * Non-null only between loadCourse and its response or error callback, and both callbacks
     * reset it.
     */
    private ApiRequest courseRequest;

    private void loadCourse(String courseUrl) {
        NetworkManager queue = NetworkManager.getInstance(this);
        // The query parameters below are appended to this builder. Example: a saved auth token
        // plus a logged-in user yields ?t=<token>&user[uuid]=<uuid>&user[token]=<account token>.
        Uri.Builder mb = queue.getUriBuilder(courseUrl);

        if (AuthTokens.hasToken(this)) {
            mb.appendQueryParameter("t", AuthTokens.getToken(this));
        }

        // Send the user's uuid and token along when the user is logged in.
        UserAccount a = UserAccount.getInstance(this);
        if (a != null && a.isLoggedIn()) {
            mb.appendQueryParameter("user[uuid]", a.getUuid());
            mb.appendQueryParameter("user[token]", a.getToken());
        }

        courseRequest = new ApiRequest(Request.Method.GET, mb.toString(),
                new Response.Listener<JsonNode>() {
                    @Override
                    public void onResponse(JsonNode node) {
                        onCourseLoaded(node);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onCourseLoadError(error);
                    }
                }) {
            // High priority lets Volley take this request ahead of lower-priority requests waiting
            // in the queue.
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.HIGH;
            }
        };

        queue.addToRequestQueue(courseRequest);
    }

    public static JsonCourse getCourseFromIntent(Intent intent) {
        String id = intent.getStringExtra("org.pridara.duchinese.COURSE_ID");
        String title = intent.getStringExtra("org.pridara.duchinese.COURSE_TITLE");
        String description = intent.getStringExtra("org.pridara.duchinese.COURSE_DESCRIPTION");
        String largeImageUrl = intent.getStringExtra("org.pridara.duchinese.COURSE_LARGE_IMAGE_URL");
        String mediumImageUrl = intent.getStringExtra("org.pridara.duchinese.COURSE_MEDIUM_IMAGE_URL");
        // Extras missing from the intent come back as null, 0 or false, so an intent from
        // createIntent yields a course with only a title set.
        String[] levels = (String[])intent.getSerializableExtra("org.pridara.duchinese.COURSE_LEVELS");
        String lessonsPath = intent.getStringExtra("org.pridara.duchinese.COURSE_LESSONS_PATH");
        JsonCourse.Type type = (JsonCourse.Type)intent.getSerializableExtra("org.pridara.duchinese.COURSE_LESSONS_TYPE");
        int lessonCount = intent.getIntExtra("org.pridara.duchinese.COURSE_LESSON_COUNT", 0);
        int placeholderCount = intent.getIntExtra("org.pridara.duchinese.COURSE_PLACEHOLDER_COUNT", 0);
        boolean isNew = intent.getBooleanExtra("org.pridara.duchinese.COURSE_IS_NEW", false);
        // we do not pass lesson information via the intent
        return new JsonCourse(id, title, description, largeImageUrl, mediumImageUrl, levels, null, lessonsPath, type, lessonCount, placeholderCount, isNew);
    }

    private void showLoadError() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.b(getString(R.string.title_lesson_fetch_failed));
        b.a(getString(R.string.message_lesson_fetch_failed));
        b.c(android.R.string.ok, null);
        // Dismissing the dialog in any way finishes the activity, because there is no course to
        // show.
        b.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        b.c();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course);

        Intent intent = getIntent();
        String title = intent.getStringExtra("org.pridara.duchinese.COURSE_TITLE");
        setTitle(title);

        String url = intent.getStringExtra("org.pridara.duchinese.COURSE_URL");

        // A URL selects the network path. The fetch starts on every creation, but the detail
        // fragment is created only on first creation, because a recreated activity gets its
        // fragments restored.
        if (url != null) {
            loadCourse(url);
            if (savedInstanceState == null) {
                CourseDetailFragment detailFragment = CourseDetailFragment.newInstance(title);
                FragmentTransaction transaction = j().b();
                transaction.a(R.id.fragment_container, detailFragment);
                transaction.a();
            }
        } else if (savedInstanceState == null) {
            JsonCourse course = getCourseFromIntent(intent);
            showCourse(course, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (courseRequest != null) {
            courseRequest.a();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // The home button closes this activity directly.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showCourse(JsonCourse course, boolean replace) {
        CourseFragment fragment = CourseFragment.newInstance(course);

        // The flag picks which transaction call receives the container and the fragment.
        // onCourseLoaded passes true because a detail fragment was already handed to that
        // container on first creation; the extras path in onCreate passes false.
        if (replace) {
            FragmentTransaction transaction = j().b();
            transaction.b(R.id.fragment_container, fragment);
            transaction.a();
        } else {
            FragmentTransaction transaction = j().b();
            transaction.a(R.id.fragment_container, fragment);
            transaction.a();
        }
    }

    public static Intent createIntent(Context context, String title, String lessonUrl) {
        Intent intent = new Intent(context, CourseActivity.class);
        intent.putExtra("org.pridara.duchinese.COURSE_TITLE", title);
        intent.putExtra("org.pridara.duchinese.COURSE_URL", lessonUrl);
        return intent;
    }

    public static Intent createIntentFromCourse(Context context, JsonCourse course) {
        Intent intent = new Intent(context, CourseActivity.class);
        // These keys must match the ones read in getCourseFromIntent, which reads the levels and
        // the type back with getSerializableExtra and casts them.
        intent.putExtra("org.pridara.duchinese.COURSE_ID", course.getIdentifier());
        intent.putExtra("org.pridara.duchinese.COURSE_TITLE", course.getTitle());
        intent.putExtra("org.pridara.duchinese.COURSE_DESCRIPTION", course.getDescription());
        intent.putExtra("org.pridara.duchinese.COURSE_LARGE_IMAGE_URL", course.getLargeImageUrl());
        intent.putExtra("org.pridara.duchinese.COURSE_MEDIUM_IMAGE_URL", course.getMediumImageUrl());
        intent.putExtra("org.pridara.duchinese.COURSE_LEVELS", course.getLevels());
        // lessons are not passed along
        intent.putExtra("org.pridara.duchinese.COURSE_LESSONS_PATH", course.getLessonsPath());
        intent.putExtra("org.pridara.duchinese.COURSE_LESSONS_TYPE", course.getType());
        intent.putExtra("org.pridara.duchinese.COURSE_LESSON_COUNT", course.getLessonCount());
        intent.putExtra("org.pridara.duchinese.COURSE_PLACEHOLDER_COUNT", course.getPlaceholderCount());
        intent.putExtra("org.pridara.duchinese.COURSE_IS_NEW", course.isNew());
        return intent;
    }

    private void onCourseLoaded(JsonNode node) {
        // Cleared first so that onDestroy no longer acts on a finished request.
        courseRequest = null;

        JsonCourse course = null;
        if (node != null) {
            try {
                // Converts the response tree into a JsonCourse through the shared Jackson mapper;
                // a parse failure shows the error dialog instead.
                course = JsonMapper.getMapper().treeAsTokens(node).readValueAs(JsonCourse.class);
            } catch (IOException e) {
                showLoadError();
                return;
            }
        }

        // A null node leaves the detail fragment in place with no course shown.
        if (course != null) {
            showCourse(course, true);
        }
    }

    private void onCourseLoadError(VolleyError error) {
        courseRequest = null;
        // Every network failure ends in the same dialog, which finishes the activity when
        // dismissed.
        showLoadError();
    }
}
