/*
 * Plays through the items of the cached content section in a ListenFragment, starting at the
 * course or lesson whose id came in the launch intent. The two static factories build that intent,
 * and onCreate turns the id into a list position for the fragment. On back or up,
 * buildReturnIntent maps the fragment's current position back to a course or lesson screen.
 * onBackPressed then either hands that intent back as the result or finishes and starts it
 * directly. The source field is read once from the intent and forwarded to the fragment and to
 * each return intent built from an item.
 */
package org.pridara.duchinese.views.lesson;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import java.util.List;

import base.InteractionHost;

import cache.ContentCache;

import core.ContentItem;

import listen.ListenFragment;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.views.course.CourseActivity;

import util.Analytics;
import util.Logger;
import util.ThemeUtils;

public class ListenActivity extends InteractionHost
        implements ListenFragment.OnListenInteractionListener {
    /**
     * Stays DEFAULT unless the launch intent carries a non-null SOURCE extra.
     */
    private Analytics.BrowseSection source = Analytics.BrowseSection.DEFAULT;

    /**
     * Sets only COURSE_ID, so onCreate searches the section for a course and, on back,
     * buildFallbackIntent targets CourseActivity.
     */
    public static Intent createCourseIntent(Context context, JsonCourse course, Analytics.BrowseSection source) {
        Intent intent = new Intent(context, ListenActivity.class);
        intent.putExtra("org.pridara.duchinese.COURSE_ID", course.getIdentifier());
        intent.putExtra("org.pridara.duchinese.SOURCE", source);
        return intent;
    }

    /**
     * Sets only LESSON_ID; its presence is what makes buildFallbackIntent choose LessonActivity.
     */
    public static Intent createLessonIntent(Context context, JsonLesson lesson, Analytics.BrowseSection source) {
        Intent intent = new Intent(context, ListenActivity.class);
        intent.putExtra("org.pridara.duchinese.LESSON_ID", lesson.getIdentifier());
        intent.putExtra("org.pridara.duchinese.SOURCE", source);
        return intent;
    }

    /**
     * Chooses the screen by which id extra launched this activity, checking LESSON_ID first.
     * CLEAR_TOP with SINGLE_TOP brings an existing instance of that screen forward instead of
     * stacking a new one. The intent carries no id extra, so in onBackPressed it never matches the
     * launch intent and always takes the restart branch.
     */
    private Intent buildFallbackIntent() {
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
     * Resolves where back should lead: the item at the fragment's current position in the cached
     * section. For example, if the user moved from position 2 to 4 and item 4 is a JsonLesson, the
     * result is LessonActivity's intent for that lesson. It falls back when no fragment is
     * attached, no section is cached, or the item there is neither a course nor a lesson.
     */
    private Intent buildReturnIntent() {
        ListenFragment fragment = (ListenFragment) this.a0().f0(R.id.fragment_container);
        if (fragment == null) {
            return this.buildFallbackIntent();
        }
        Content.ListableSection section = (Content.ListableSection)ContentCache.getInstance(this).get(ContentCache.Key.Section);
        Intent intent;
        if (section != null) {
            ContentItem contentItem =  ThemeUtils.itemAt(section.getItems(), fragment.getCurrentPosition());
            if (contentItem instanceof JsonCourse) {
                intent = CourseActivity.createIntent(this, (JsonCourse)contentItem, source);
            } else if (contentItem instanceof JsonLesson) {
                intent = LessonActivity.createIntent(this, (JsonLesson)contentItem, source);
            } else {
                intent = this.buildFallbackIntent();
            }
        } else {
            intent = this.buildFallbackIntent();
        }
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards each result to the fragment in fragment_container so results of requests it
        // started reach it; with no fragment attached only the superclass sees the result.
        Fragment fragment = this.a0().f0(R.id.fragment_container);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = this.getIntent();
        // The return intent is computed before the fragment's own back handling runs, so it
        // reflects the position the user was on when pressing back.
        Intent returnIntent = this.buildReturnIntent();
        ListenFragment fragment = (ListenFragment)this.a0().f0(R.id.fragment_container);
        if (fragment != null) {
            fragment.onBackPressed();
        }
        // && binds tighter than ||, so this reads (course in and course out) or (lesson in and
        // lesson out). Example: launched with COURSE_ID and ending on a lesson gives false and
        // takes the else branch.
        if (intent.hasExtra("org.pridara.duchinese.COURSE_ID")
                && returnIntent.hasExtra("org.pridara.duchinese.COURSE_ID")
                || intent.hasExtra("org.pridara.duchinese.LESSON_ID")
                && returnIntent.hasExtra("org.pridara.duchinese.LESSON_ID")) {
            // Same kind of item: the caller receives the new item's intent as the result and this
            // screen simply closes.
            this.setResult(-1, returnIntent);
            super.finish();
        } else {
            // Otherwise the launch intent itself, flagged with EXTRA_SHOULD_FORCE_CLOSE, becomes
            // the result, and the return screen is started as a new activity with a slide
            // transition.
            intent.putExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE", true);
            this.setResult(-1, intent);
            this.finish();
            this.startActivity(returnIntent);
            this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_listen);
        Logger.log(savedInstanceState + " onCreate Listen");
        Analytics.BrowseSection source = this.getIntent().getParcelableExtra("org.pridara.duchinese.SOURCE");
        if (source != null) {
            this.source = source;
        }
        // Only on first creation; after recreation the fragment already in the container is
        // restored, so adding one here would add a second.
        if (savedInstanceState == null) {
            Intent intent = this.getIntent();
            String lessonID = intent.getStringExtra("org.pridara.duchinese.LESSON_ID");
            String courseID = intent.getStringExtra("org.pridara.duchinese.COURSE_ID");
            Logger.log("ListenActivity entered from: " + source + " lessonId: " + lessonID + ", courseId: " + courseID);
            // This path expects the section to be cached already; its item list is what both the
            // id lookup here and buildReturnIntent index into.
            Content.ListableSection section = (Content.ListableSection)ContentCache.getInstance(this).get(ContentCache.Key.Section);
            List items = section.getItems();
            // A course id is looked up first and a lesson id only if that yields -1; when neither
            // matches, -1 goes to the fragment unchanged. Example: no COURSE_ID and LESSON_ID
            // found at index 3 gives position 3.
            int position = -1;
            if (courseID != null) {
                position = ThemeUtils.indexOfCourse(items, courseID);
            }
            if (position == -1 && lessonID != null) {
                position = ThemeUtils.indexOfLesson(items, lessonID);
            }
            ListenFragment fragment = ListenFragment.newInstance(position, this.source);
            this.a0().l().b(R.id.fragment_container, fragment).i();
        }
        ActionBar actionBar = this.j0();
        if (actionBar != null) {
            actionBar.s(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items with this id run the same back logic, so the toolbar control and the system
        // back produce the same result intent.
        if (item.getItemId() == 16908332) {
            this.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
