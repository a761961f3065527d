/*
 * Shows a single course screen, built either from course fields packed into the launching intent
 * or from a course fetched by URL. The static factories pack those fields into extras.
 * getCourseFromIntent unpacks them, both at creation and from results returned by the listen
 * screen. In the URL case a loading fragment is shown, the API request fills in a CourseFragment
 * when the response is parsed, and a failure shows a dialog that closes the activity. Listen
 * requests open ListenActivity for a result; a force-close result finishes this activity too, and
 * a returned course replaces the shown fragment.
 */
package org.pridara.duchinese.views.course;

import a5.n_2;
import a5.u_2;

import fragments.CourseFragment;
import fragments.LoadingFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import activities.InteractionHost;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.views.lesson.ListenActivity;

import user.UserSession;

import api.ApiClient;
import api.ApiRequest;

import auth.TokenStore;

import repository.ContentRepository;

import util.Analytics;
import util.JsonMapperHolder;
import util.Logger;

public class CourseActivity extends InteractionHost implements CourseFragment.OnListenRequestListener, CourseFragment.OnCourseEventListener {
  /**
   * Used when the intent carries no source extra.
   */
  private Analytics.BrowseSection source = Analytics.BrowseSection.DEFAULT;
  private List<String> searchTerms;
  /**
   * Non-null only while the fetch is in flight. Both callbacks clear it, and onDestroy acts on it
   * only while it is still set.
   */
  private ApiRequest fetchRequest;

  public static Intent createIntent(final Context context, final JsonCourse course, final Analytics.BrowseSection source) {
    return createIntentWithSearch(context, course, source, null);
  }

  /**
   * searchTerms is optional. It is copied into an ArrayList because putStringArrayListExtra
   * accepts only that type.
   */
  public static Intent createIntentWithSearch(final Context context, final JsonCourse course, final Analytics.BrowseSection source, final List<String> searchTerms) {
    final Intent intent = new Intent(context, CourseActivity.class);

    intent.putExtra("org.pridara.duchinese.COURSE_ID", course.getIdentifier());
    intent.putExtra("org.pridara.duchinese.COURSE_TITLE", course.getTitle());
    intent.putExtra("org.pridara.duchinese.COURSE_DESCRIPTION", course.getDescription());
    intent.putExtra("org.pridara.duchinese.COURSE_LARGE_IMAGE_URL", course.getLargeImageUrl());
    intent.putExtra("org.pridara.duchinese.COURSE_MEDIUM_IMAGE_URL", course.getMediumImageUrl());
    // levels is a String[] stored as a serializable extra and cast back in getCourseFromIntent;
    // the lesson type extra works the same way.
    intent.putExtra("org.pridara.duchinese.COURSE_LEVELS", course.getLevels());
    intent.putExtra("org.pridara.duchinese.COURSE_LESSONS_PATH", course.getLessonsPath());
    intent.putExtra("org.pridara.duchinese.COURSE_LESSONS_TYPE", course.getType());
    intent.putExtra("org.pridara.duchinese.COURSE_LESSON_COUNT", course.getLessonCount());
    intent.putExtra("org.pridara.duchinese.COURSE_PLACEHOLDER_COUNT", course.getPlaceholderCount());
    intent.putExtra("org.pridara.duchinese.COURSE_IS_NEW", course.isNew());
    // onCreate reads this back with getParcelableExtra.
    intent.putExtra("org.pridara.duchinese.SOURCE", source);

    if (searchTerms != null) {
      intent.putStringArrayListExtra("org.pridara.duchinese.SEARCH_TERMS", new ArrayList<>(searchTerms));
    }

    return intent;
  }

  /**
   * Carries only a title, a URL and a source; onCreate sees COURSE_URL and fetches the course
   * instead of reading course fields.
   */
  public static Intent createUrlIntent(final Context context, final String title, final String url, final Analytics.BrowseSection source) {
    final Intent intent = new Intent(context, CourseActivity.class);

    intent.putExtra("org.pridara.duchinese.COURSE_TITLE", title);
    intent.putExtra("org.pridara.duchinese.COURSE_URL", url);
    intent.putExtra("org.pridara.duchinese.SOURCE", source);

    return intent;
  }

  /**
   * Missing extras come back as null strings, 0 counts and false. The seventh constructor argument
   * is always null here.
   */
  public static JsonCourse getCourseFromIntent(final Intent intent) {
    String identifier = intent.getStringExtra("org.pridara.duchinese.COURSE_ID");
    String title = intent.getStringExtra("org.pridara.duchinese.COURSE_TITLE");
    String description = intent.getStringExtra("org.pridara.duchinese.COURSE_DESCRIPTION");
    String largeImageUrl = intent.getStringExtra("org.pridara.duchinese.COURSE_LARGE_IMAGE_URL");
    String mediumImageUrl = intent.getStringExtra("org.pridara.duchinese.COURSE_MEDIUM_IMAGE_URL");
    String[] levels = (String[])intent.getSerializableExtra("org.pridara.duchinese.COURSE_LEVELS");
    String lessonsPath = intent.getStringExtra("org.pridara.duchinese.COURSE_LESSONS_PATH");
    JsonCourse.Type lessonsType = (JsonCourse.Type)intent.getSerializableExtra("org.pridara.duchinese.COURSE_LESSONS_TYPE");
    int lessonCount = intent.getIntExtra("org.pridara.duchinese.COURSE_LESSON_COUNT", 0);
    int placeholderCount = intent.getIntExtra("org.pridara.duchinese.COURSE_PLACEHOLDER_COUNT", 0);
    boolean isNew = intent.getBooleanExtra("org.pridara.duchinese.COURSE_IS_NEW", false);

    return new JsonCourse(identifier, title, description, largeImageUrl, mediumImageUrl, levels, null, lessonsPath, lessonsType, lessonCount, placeholderCount, isNew);
  }

  /**
   * The URL starts from the client's builder for path. The stored token is added as "t" only when
   * present, and the user uuid and token are added only for a logged-in session.
   */
  private void fetchCourse(String path) {
    final ApiClient client = ApiClient.getInstance(this);

    Uri.Builder uriBuilder = client.newUrlBuilder(path);

    String pinnedServerReference = TokenStore.getToken(this);

    if (pinnedServerReference != null) {
      uriBuilder.appendQueryParameter("t", pinnedServerReference);
    }

    UserSession userSession = UserSession.getInstance(this);

    if (userSession != null && userSession.isLoggedIn()) {
      uriBuilder.appendQueryParameter("user[uuid]", userSession.getUuid());
      uriBuilder.appendQueryParameter("user[token]", userSession.getToken());
    }

    Logger.log("CourseActivity fetchCourse: "+ path);
    // The response arrives either as a JsonNode for onCourseFetched or as an error for
    // onFetchError.
    fetchRequest = new ApiRequest(0, uriBuilder.toString(),
        this::onCourseFetched,
        this::onFetchError) {
      @Override
      public n_2.c_2 F() {
        return n_2.c_2.HIGH;
      }
    };
    client.add(fetchRequest);
  }

  private void onFetchError(u_2 error) {
    // Cleared so onDestroy does nothing for a request that has already finished.
    fetchRequest = null;
    showFetchError();
  }

  private void onCourseFetched(JsonNode node) {
    fetchRequest = null;

    JsonCourse course = null;
    try {
      // The JSON tree is converted to a JsonCourse with the shared mapper. A null node leaves
      // course null, so nothing below runs and the loading fragment stays.
      course = node == null ? null : JsonMapperHolder.getMapper().treeAsTokens(node).readValueAs(JsonCourse.class);
    } catch (IOException e) {
      // A parse failure shows the error dialog, whose dismissal finishes the activity.
      showFetchError();
      return;
    }

    if (course != null) {
      setTitle(course.getTitle());

      // For a MULTI_LESSON course, the repository's Section entry is replaced by a
      // DocumentsSection. It keeps the existing section's name but lists only this course. The
      // cast requires the stored section to be a ListableSection.
      if (course.getType() == JsonCourse.Type.MULTI_LESSON) {
        ContentRepository repo = ContentRepository.getInstance(this);
        ContentRepository.SectionType listSectionType = ContentRepository.SectionType.Section;
        Content.ListableSection section = (Content.ListableSection) repo.getSection(listSectionType);
        String title = section.getSectionName();
        Logger.log("ListenActivity entered from: "+ source +" course: "+ course.getIdentifier());
        Content.DocumentsSection refreshedSection = new Content.DocumentsSection(title, Collections.singletonList(course));
        ContentRepository.getInstance(this).putSection(listSectionType, refreshedSection);
      }

      // replace is true because the loading fragment added in onCreate may occupy the container.
      showCourseFragment(course, true);
      // Logged only after a successful parse, with the source taken from the intent or the
      // default.
      Analytics.logCourseView(this, course.getIdentifier(), source);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_course);

    Intent intent = getIntent();

    final String title = intent.getStringExtra("org.pridara.duchinese.COURSE_TITLE");

    setTitle(title);

    Analytics.BrowseSection source = intent.getParcelableExtra("org.pridara.duchinese.SOURCE");
    if (source != null) {
      this.source = source;
    }

    searchTerms = getIntent().getStringArrayListExtra("org.pridara.duchinese.SEARCH_TERMS");

    String courseUrl = intent.getStringExtra("org.pridara.duchinese.COURSE_URL");

    // The fetch runs on every onCreate, including recreation. The loading fragment is added only
    // on first creation, since the restored fragments are kept otherwise.
    if (courseUrl != null) {
      fetchCourse(courseUrl);

      if (savedInstanceState == null) {
        LoadingFragment loadingFragment = LoadingFragment.newInstance(title);

        a0().l()
            .b(R.id.fragment_container, loadingFragment)
            .i();
      }
    } else if (savedInstanceState == null) {
      showCourseFragment(getCourseFromIntent(intent), false);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (fetchRequest != null) {
      fetchRequest.i();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home (up) button closes this screen instead of being passed to the superclass.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * replace is true after a fetch or a returned course, when a fragment may already be in the
   * container. It is false for the first fragment at creation.
   */
  private void showCourseFragment(final JsonCourse course, boolean replace) {
    final CourseFragment courseFragment = CourseFragment.newInstance(course, source, searchTerms);

    if (replace) {
      a0().l()
          .q(R.id.fragment_container, courseFragment)
          .j();
    } else {
      a0().l()
          .b(R.id.fragment_container, courseFragment)
          .i();
    }
  }

  /**
   * The dismiss listener finishes the activity, so the screen closes whenever the error dialog
   * goes away, including through the OK button.
   */
  private void showFetchError() {
    new androidx.appcompat.app.b_2.a_2(this)
        .t(getString(R.string.title_lesson_fetch_failed))
            .h(getString(R.string.message_lesson_fetch_failed))
            .o(android.R.string.ok, null)
            .m(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                CourseActivity.this.finish();
              }
            }).v();
  }

  @Override
  public void onListenRequested(JsonCourse course, Analytics.BrowseSection source) {
    final Intent intent = ListenActivity.createCourseIntent(this, course, source);

    // Request code 5675 is matched in onActivityResult to handle the listen screen's result.
    startActivityForResult(intent, 5675);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only RESULT_OK results with data are handled. A force-close flag set to true wins. A flag
    // that is absent or false falls through to the course check below.
    if (requestCode == 5675 && resultCode == RESULT_OK) {
      if (data == null) return;

      if (data.hasExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE")) {
        boolean shouldForceClose = data.getBooleanExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE", false);

        if (shouldForceClose) {
          // Passes RESULT_OK up to this activity's caller, without data, before closing.
          setResult(resultCode);
          finish();
          return;
        }
      }

      // A returned course is shown in a new CourseFragment that replaces the one in the container.
      if (data.hasExtra("org.pridara.duchinese.COURSE_ID")) {
        JsonCourse course = getCourseFromIntent(data);
        showCourseFragment(course, true);
      }
    }

    // Request codes 5674 and 5677 handle only the force-close flag, in the same way; they carry no
    // course.
    if (requestCode == 5674 && resultCode == RESULT_OK) {
      if (data == null) return;

      if (data.hasExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE")) {
        boolean shouldForceClose = data.getBooleanExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE", false);

        if (shouldForceClose) {
          setResult(resultCode);
          finish();
        }
      }
    }

    if (requestCode == 5677 && resultCode == RESULT_OK) {
      if (data == null) return;

      if (data.hasExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE")) {
        boolean shouldForceClose = data.getBooleanExtra("org.pridara.duchinese.EXTRA_SHOULD_FORCE_CLOSE", false);

        if (shouldForceClose) {
          setResult(resultCode);
          finish();
        }
      }
    }
  }
}
