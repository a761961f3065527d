/*
 * Plays through the items of the section cached in SessionStore using a ListenFragment, starting
 * at the course or lesson that launched it. The static builders carry only an id and the source.
 * onCreate finds the start index by course id first and then by lesson id. On exit, the item at
 * the fragment's current index becomes a course or lesson intent. If that intent is the same kind
 * as the launching one it goes back as the result; otherwise the launcher is told to close and the
 * current item's screen is started directly.
 */
package org.pridara.duchinese.ui.views.lesson;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.content2.Logger;
import app.content2.Source;

import util.LessonUtils;

import java.util.List;

import app.listen.ListenFragment;

import lesson.LessonPresentingActivity;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.CRCollection;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.models.json.ListDocument;
import org.pridara.duchinese.models.json.Studiable;
import org.pridara.duchinese.ui.views.course.CourseActivity;

import org.pridara.duchinese.services.storage.SessionStore;

import base.BaseActivity;

public class ListenActivity
        extends BaseActivity
        implements LessonPresentingActivity.DocumentOpener {
    /**
     * Stays UNKNOWN unless the SOURCE extra is present. It is reused for the intents built on
     * exit.
     */
    private Source source = Source.UNKNOWN;

    public static Intent intentForLesson(Context context, JsonLesson lesson, Source from) {
        Intent intent = new Intent(context, ListenActivity.class);
        intent.putExtra("org.pridara.duchinese.LESSON_ID", lesson.getIdentifier());
        intent.putExtra("org.pridara.duchinese.SOURCE", from);

        return intent;
    }

    public static Intent intentForCourse(Context context, JsonCourse course, Source from) {
        Intent intent = new Intent(context, ListenActivity.class);
        intent.putExtra("org.pridara.duchinese.COURSE_ID", course.getIdentifier());
        intent.putExtra("org.pridara.duchinese.SOURCE", from);

        return intent;
    }

    /**
     * Chooses the lesson or course screen depending on whether the launching intent has LESSON_ID.
     * CLEAR_TOP with SINGLE_TOP brings an existing instance forward instead of stacking a new one.
     * The returned intent carries no id extras, so onBackPressed's kind comparison always treats
     * it as a different kind.
     */
    private Intent intentForParentActivity() {
        Intent intent;

        if (getIntent().hasExtra("org.pridara.duchinese.LESSON_ID")) {
            intent = new Intent(this, LessonActivity.class);
        } else {
            intent = new Intent(this, CourseActivity.class);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Maps the fragment's current index into the cached section. A CRCollection becomes a course
     * intent and a ListDocument becomes a lesson intent. No section, or an item of any other type,
     * falls back to the parent screen.
     */
    private Intent intentForCurrentItem() {
        ListenFragment fragment = (ListenFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if ( null == fragment ) {
            // Without a listen fragment fall back to the parent screen
            return intentForParentActivity();
        }

        SessionStore contentCache = SessionStore.getInstance(this);

        Content.ListableSection section = contentCache.load(SessionStore.Entry.Section);

        if (null != section) {
            Studiable listableItem = LessonUtils.findItem(section.getItems(), fragment.getCurrentIndex());

            if (listableItem instanceof CRCollection) {
                return CourseActivity.newIntent(this, JsonCourse.from((CRCollection) listableItem), source);
            } else if (listableItem instanceof ListDocument) {
                return LessonActivity.intentForLesson(this, JsonLesson.from((ListDocument) listableItem), source);
            }
        }

        return intentForParentActivity();
    }

    /**
     * Results arrive at the activity, so they are forwarded by hand to whichever fragment holds
     * the container. No request code is filtered here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (null != fragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The controller is released before leaving. This method finishes on every path itself,
     * without calling the superclass back handling.
     */
    @Override
    public void onBackPressed() {
        Intent launchingIntent = getIntent();

        Intent currentItemIntent = intentForCurrentItem();

        ListenFragment fragment = (ListenFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (null != fragment) {
            fragment.releaseController();
        }

        // Example: launched from a lesson screen with LESSON_ID, and the current item is a
        // ListDocument. The lesson intent also has LESSON_ID, so it is returned and the lesson
        // screen shows that lesson. If the current item were a CRCollection, the else branch would
        // run instead.
        if (   (launchingIntent.hasExtra("org.pridara.duchinese.COURSE_ID") && currentItemIntent.hasExtra("org.pridara.duchinese.COURSE_ID"))
            || (launchingIntent.hasExtra("org.pridara.duchinese.LESSON_ID") && currentItemIntent.hasExtra("org.pridara.duchinese.LESSON_ID"))) {
            setResult(RESULT_OK, currentItemIntent);
            super.finish();
        } else {

            // Tell the launching screen to close itself, then open the current item instead
            launchingIntent.putExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE", true);
            setResult(RESULT_OK, launchingIntent);
            finish();

            // The current item's screen is started after finish(), while this activity can still
            // start activities, so it opens above the screens that remain.
            startActivity(currentItemIntent);

            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_listen);

        Logger.logDebug(savedInstanceState + " onCreate Listen");

        Source from = (Source) getIntent().getParcelableExtra("org.pridara.duchinese.SOURCE");

        if (null != from) {
            source = from;
        }

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String lessonId = intent.getStringExtra("org.pridara.duchinese.LESSON_ID");
            String courseId = intent.getStringExtra("org.pridara.duchinese.COURSE_ID");

            Logger.logDebug("ListenActivity entered from: " + from + " lessonId: " + lessonId + ", courseId: " + courseId);

            SessionStore contentCache = SessionStore.getInstance(this);

            Content.ListableSection listableSection = contentCache.load(SessionStore.Entry.Section);

            // The section entry must already be cached before this screen opens, because it is
            // dereferenced without a null check.
            List<? extends Studiable> items = listableSection.getItems();

            // Stays -1 when neither id is found in the items. It is passed to the fragment
            // unchanged.
            int startIndex = -1;

            if (null != courseId) {
                startIndex = LessonUtils.indexOfCourse(items, courseId);
            }
            if (-1 == startIndex && null != lessonId) {
                startIndex = LessonUtils.indexOfLesson(items, lessonId);
            }

            Fragment fragment = ListenFragment.newInstance(startIndex, source);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }

        // The Up arrow is routed to onBackPressed, so it reports the same result as the back
        // button.
        ActionBar actionBar = getSupportActionBar();

        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home)) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
