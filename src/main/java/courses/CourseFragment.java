/*
 * Shows a course page. onCreateView reads the course and its source from the arguments, fills in
 * the description, wires the Listen button to the activity and sets up a lesson list whose lessons
 * arrive later from a network request. The request goes through the shared ApiClient queue;
 * onLessonsResponse parses the reply's lessons array into the adapter, and onDestroyView cancels a
 * request that is still in flight. List selections are forwarded to the hosting activity, which is
 * cast to Listener and Host when the user taps, so an activity lacking either interface fails with
 * a ClassCastException at that moment.
 */
package courses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;

import app.content2.JsonMapper;
import app.content2.Logger2;
import app.content2.Source;
import app.net.ApiClient;
import app.net.JsonNodeRequest;

import navigation.LessonNavigation;

import reader.LessonFragment;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.ui.fragments.lesson.LessonListAdapter;
import org.pridara.duchinese.ui.fragments.lesson.LessonListFragment;

/**
 * One course's page: its description, a Listen button for its audio and the list of its lessons,
 * fetched from the course's lessons path. A picked lesson opens through the host.
 */
public class CourseFragment extends Fragment implements LessonListFragment.LessonListInteractionListener {

    /** Plays the course. */
    public interface Listener {
        void startListenActivity(JsonCourse course, Source source);
    }

    /** Opens a lesson or course picked on the page. */
    public interface Host extends LessonNavigation.Listener {
    }

    /**
     * course and source are set in onCreateView from the arguments, so they are null until the
     * view has been created.
     */
    private JsonCourse course;
    private Source source;
    private LessonListAdapter adapter;
    /**
     * The lessons request that is in flight, or null once it has answered or failed; onDestroyView
     * reads it to decide whether to cancel.
     */
    private JsonNodeRequest request;

    /**
     * The arguments come from LessonFragment.arguments, which onCreateView reads back through
     * LessonFragment.item and the "source" key.
     */
    public static CourseFragment newInstance(JsonCourse course, Source source, List<String> searchTerms) {
        CourseFragment fragment = new CourseFragment();
        fragment.setArguments(LessonFragment.arguments(course, source));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course, container, false);
        course = LessonFragment.item(this, JsonCourse.class);
        // A missing "source" entry gives null, which is passed unchanged to the adapter and to the
        // Listen callback.
        source = requireArguments().getParcelable("source");

        ((TextView) view.findViewById(R.id.tv_body)).setText(course.getDescription());
        // The activity is cast only when the button is tapped, so it must implement Listener by
        // then.
        view.findViewById(R.id.button_listen).setOnClickListener(v ->
                ((Listener) requireActivity()).startListenActivity(course, source));

        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        adapter = new LessonListAdapter(view.getContext(), this);
        adapter.setTitle(course.getTitle());
        adapter.setSource(source);
        list.setAdapter(adapter);

        // Without a lessons path no request is made, and the adapter never receives any items.
        if (course.getLessonsPath() != null) {
            ApiClient client = ApiClient.getInstance(view.getContext());
            // The error listener only clears the field, so a failed fetch leaves the list empty
            // and nothing is logged or retried.
            request = new JsonNodeRequest(Request.Method.GET, client.buildUri(course.getLessonsPath()).toString(),
                    this::onLessonsResponse, error -> request = null);
            client.addToRequestQueue(request);
        }
        return view;
    }

    private void onLessonsResponse(JsonNode json) {
        // The field is cleared first so that onDestroyView does not cancel a request that has
        // already answered.
        request = null;
        try {
            // Only the reply's "lessons" array is converted, through Jackson's token stream, into
            // JsonLesson objects; if parsing fails, the exception is logged and the list stays as
            // it was.
            List<JsonLesson> lessons = JsonMapper.getMapper().treeAsTokens(json.get("lessons"))
                    .readValueAs(new TypeReference<List<JsonLesson>>() {});
            adapter.setItems(lessons, false);
        } catch (IOException e) {
            Logger2.logException(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Volley does not deliver a response to a cancelled request, so onLessonsResponse cannot
        // reach the adapter of a view that has been destroyed.
        if (request != null) {
            request.cancel();
        }
    }

    /**
     * Both selection callbacks pass the item, its section and its source unchanged to the
     * activity, which must implement Host.
     */
    @Override
    public void onLessonSelected(JsonLesson item, Content.ListableSection section, Source from) {
        ((Host) requireActivity()).openLesson(item, section, from);
    }

    @Override
    public void onCourseSelected(JsonCourse item, Content.ListableSection section, Source from) {
        ((Host) requireActivity()).openCourse(item, section, from);
    }
}
