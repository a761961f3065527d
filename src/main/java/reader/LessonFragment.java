/*
 * Builds a lesson's page from a JsonLesson that travels in the fragment arguments as JSON.
 * newInstance packs the lesson with arguments(), onCreateView reads it back with item() and fills
 * the views, and the two buttons hand the lesson and its source to the hosting activity. That
 * activity must be a LessonPresentingActivity for Read and a LessonFragment.Listener for Listen,
 * or the cast throws.
 */
package reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.ImageLoader;

import java.io.IOException;
import java.util.List;

import app.content2.JsonMapper;
import app.content2.Source;
import app.net.ApiClient;

import lesson.LessonPresentingActivity;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;

/**
 * One lesson's page: its cover, title, level and synopsis, a Read button that opens it in the
 * reader through the host (which shows the locked dialog for a locked lesson) and a Listen button
 * that the host answers with its player.
 */
public class LessonFragment extends Fragment {

    public interface Listener {
        void onListen(JsonLesson lesson, Source source);
    }

    private JsonLesson lesson;
    private Source source;

    public static LessonFragment newInstance(JsonLesson lesson, Source source, JsonCourse course,
                                             List<JsonLesson> courseLessons, List<String> searchTerms) {
        LessonFragment fragment = new LessonFragment();
        // Only the lesson and its source go into the arguments.
        fragment.setArguments(arguments(lesson, source));
        return fragment;
    }

    /** The item travels as its JSON, so a recreated fragment reads the same item. */
    public static Bundle arguments(Object item, Source source) {
        Bundle arguments = new Bundle();
        try {
            // A lesson that cannot be written as JSON fails here with IllegalArgumentException,
            // since there is no other way to carry it.
            arguments.putString("item", JsonMapper.writer().writeValueAsString(item));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        arguments.putParcelable("source", source);
        return arguments;
    }

    /** The item that arguments() wrote. */
    public static <T> T item(Fragment fragment, Class<T> type) {
        try {
            // The stored JSON is parsed on every call, so each call returns a new object; a read
            // failure becomes IllegalStateException.
            return JsonMapper.reader().forType(type).readValue(fragment.requireArguments().getString("item"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson, container, false);
        // Read from the arguments on each view creation, so a recreated fragment shows the same
        // lesson.
        lesson = item(this, JsonLesson.class);
        source = requireArguments().getParcelable("source");

        ((TextView) view.findViewById(R.id.tv_title)).setText(lesson.getTitle());
        ((TextView) view.findViewById(R.id.tv_level)).setText(lesson.getLevel());
        ((TextView) view.findViewById(R.id.tv_body)).setText(lesson.getSynopsis());
        if (lesson.getLargeImageUrl() != null) {
            // The cover is requested only when there is a URL; the two zeros mean no placeholder
            // and no error image.
            ApiClient.getInstance(view.getContext()).getImageLoader().get(lesson.getLargeImageUrl(),
                    ImageLoader.getImageListener((ImageView) view.findViewById(R.id.cover_image), 0, 0));
        }
        view.findViewById(R.id.button_read).setOnClickListener(v ->
                ((LessonPresentingActivity) requireActivity()).openDocument(lesson.toListDocument(), source, null, true));
        view.findViewById(R.id.button_listen).setOnClickListener(v ->
                ((Listener) requireActivity()).onListen(lesson, source));
        return view;
    }
}
