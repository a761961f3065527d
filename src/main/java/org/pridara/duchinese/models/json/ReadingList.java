/*
 * Keeps an ordered list of lessons with a current index, optionally tied to a course, and exposes
 * them as Jackson properties for serialization. Callers read the current and next lesson and move
 * forward with next(). Past the end of the list, startFetchNextLesson asks the server for a
 * recommendation. Its response handler stores the recommended lesson and notifies the listener,
 * while failures schedule delayed retries on a Handler. next() swaps in the fetched lesson and
 * resets the fetch state so a later fetch can start again.
 */
package org.pridara.duchinese.models.json;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.net.ApiClient;
import app.net.JsonNodeRequest;
import app.serialization.ModelDecoders;
import app.content2.Logger2;
import logging.ClientLogger;

import java.util.Collections;
import java.util.List;

import org.pridara.duchinese.models.UserManager;

public class ReadingList {
    /**
     * The index is not checked here; if it is outside the list, getCurrentLesson returns null.
     */
    public static ReadingList readingList(CRCollection course, List<ListDocument> lessons, int currentLessonIndex) {
        ReadingList readingList = new ReadingList();
        readingList.mCourse = course;
        readingList.mLessons = lessons;
        readingList.mCurrentLessonIndex = currentLessonIndex;
        return readingList;
    }

    /**
     * Has no course, so getCourseLessons returns null and isMultiLesson is false; fromListen true
     * stops startFetchNextLesson from fetching.
     */
    public static ReadingList readingList(ListDocument lesson, boolean fromListen) {
        ReadingList readingList = new ReadingList();
        readingList.mLessons = Collections.singletonList(lesson);
        readingList.mCurrentLessonIndex = 0;
        readingList.mFromListen = fromListen;
        return readingList;
    }

    private CRCollection mCourse;
    private List<ListDocument> mLessons;
    private int mCurrentLessonIndex;
    private boolean mFromListen;

    /**
     * Makes startFetchNextLesson start only one fetch sequence until next() clears it.
     */
    private boolean mFetchStarted;
    private ListDocument mFetchedNextLesson;
    /**
     * Passed to ApiClient.retryTimeout to get each retry delay; it grows with every failure and
     * next() resets it.
     */
    private int mRetryCount = 0;
    private Handler mRetryHandler = new Handler();
    /**
     * Non-null while a fetch is in flight or waiting to retry; RetryFetchTask refetches only while
     * it is set.
     */
    private JsonNodeRequest mFetchRequest;
    private Context mContext;

    private Listener mListener;

    /**
     * Clearing the field also makes any RetryFetchTask still queued do nothing.
     */
    public void cancel() {
        if (mFetchRequest != null) {
            mFetchRequest.cancel();
            mFetchRequest = null;
        }
    }

    /**
     * Builds a GET to documents/next; every query parameter is added only when its value exists.
     */
    public void fetchNextLesson(Context context) {
        if (context == null) {
            return;
        }

        ApiClient client = ApiClient.getInstance(context);

        Uri.Builder uriBuilder = client.buildApiUri();
        uriBuilder.appendEncodedPath("documents/next");

        String clientId = ClientLogger.getClientId(context);
        if (clientId != null) {
            uriBuilder.appendQueryParameter("t", clientId);
        }

        UserManager userManager = UserManager.getInstance(context);
        if (userManager.isRegistered()) {
            uriBuilder.appendQueryParameter("user[uuid]", userManager.getUuid());
            uriBuilder.appendQueryParameter("user[token]", userManager.getToken());
        }
        if (getCurrentLesson() != null) {
            uriBuilder.appendQueryParameter("studying[document_id]", getCurrentLesson().getIdentifier());
        }
        if (mCourse != null) {
            uriBuilder.appendQueryParameter("studying[course_id]", mCourse.getIdentifier());
        }

        // The anonymous subclass raises the priority to HIGH. Success and error are routed to the
        // two handlers below.
        mFetchRequest = new JsonNodeRequest(
            Request.Method.GET,
            uriBuilder.toString(),
            new Response.Listener<JsonNode>() {
                @Override
                public void onResponse(JsonNode response) {
                    handleFetchNextLessonResponse(response);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    handleFetchNextLessonFailure();
                }
            }) {
                @Override
                public Request.Priority getPriority() {
                    return Request.Priority.HIGH;
                }
            };
        client.addToRequestQueue(mFetchRequest);
    }

    @JsonProperty("course")
    public CRCollection getCourse() {
        return mCourse;
    }

    @JsonIgnore
    public List<ListDocument> getCourseLessons() {
        if (mCourse == null || mLessons == null) {
            return null;
        }
        return mLessons;
    }

    @JsonIgnore
    public ListDocument getCurrentLesson() {
        // Returns null once the index reaches the size, for example index 3 in a list of 3.
        return (mLessons.size() > mCurrentLessonIndex) ? mLessons.get(mCurrentLessonIndex) : null;
    }

    @JsonProperty("currentLessonIndex")
    public int getCurrentLessonIndex() {
        return mCurrentLessonIndex;
    }

    @JsonProperty("lessons")
    public List<ListDocument> getLessons() {
        return mLessons;
    }

    @JsonIgnore
    public ListDocument getNextLesson() {
        // With 3 lessons, index 1 gives lessons[2]. Index 2 falls back to the fetched lesson,
        // which is null until a fetch succeeds.
        if (mLessons.size() > mCurrentLessonIndex + 1) {
            return mLessons.get(mCurrentLessonIndex + 1);
        } else {
            return mFetchedNextLesson;
        }
    }

    @JsonProperty("isFromListen")
    public boolean isFromListen() {
        return mFromListen;
    }

    @JsonIgnore
    public boolean isMultiLesson() {
        return mCourse != null && mCourse.getType() == CRCollection.Type.STORY;
    }

    @JsonIgnore
    public boolean isOpenForRating() {
        if (isMultiLesson()) {
            // Rating opens only on a story's last slot, counting placeholders; for example, 5
            // lessons plus 2 placeholders opens at index 6.
            return mCurrentLessonIndex == mCourse.getLessonCount() + mCourse.getPlaceholderCount() - 1;
        } else {
            return true;
        }
    }

    public void next() {
        mCurrentLessonIndex++;
        // If no fetched lesson is waiting, the index simply moves past the end and
        // getCurrentLesson returns null.
        if (mLessons.size() == mCurrentLessonIndex && mFetchedNextLesson != null) {
            mLessons = Collections.singletonList(mFetchedNextLesson);
            mCurrentLessonIndex = 0;

            mFetchedNextLesson = null;
            mFetchStarted = false;

            mRetryCount = 0;
            mRetryHandler = new Handler();
            // Nulling the request makes any retry still posted on the old Handler skip its fetch.
            mFetchRequest = null;
        }
    }

    @JsonProperty("course")
    public void setCourse(CRCollection course) {
        mCourse = course;
    }

    @JsonProperty("currentLessonIndex")
    public void setCurrentLessonIndex(int currentLessonIndex) {
        mCurrentLessonIndex = currentLessonIndex;
    }

    @JsonProperty("isFromListen")
    public void setFromListen(boolean fromListen) {
        mFromListen = fromListen;
    }

    @JsonProperty("lessons")
    public void setLessons(List<ListDocument> lessons) {
        mLessons = lessons;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void startFetchNextLesson(Context context) {
        // Context is kept so RetryFetchTask can refetch later.
        if (!isFromListen() && !mFetchStarted) {
            mContext = context;
            mFetchStarted = true;
            fetchNextLesson(context);
        }
    }

    private void handleFetchNextLessonFailure() {
        mRetryCount++;
        // mFetchRequest stays set, so the retry runs; for example, the first failure waits
        // retryTimeout(1).
        mRetryHandler.postDelayed(new RetryFetchTask(), ApiClient.retryTimeout(mRetryCount));
    }

    private void handleFetchNextLessonResponse(JsonNode response) {
        MyPageNextResponse nextResponse;
        try {
            nextResponse = ModelDecoders.decodeMyPageNextResponse(response.toString());
        } catch (Exception e) {
            Logger2.logException(e);
            handleFetchNextLessonFailure();
            return;
        }
        // Cleared only after a successful decode, which ends the retries.
        mFetchRequest = null;

        Studiable lesson = nextResponse.getRecommendation();
        // A recommendation of any other Studiable type is dropped: nothing is stored, the listener
        // is not called and no retry follows.
        if (lesson instanceof ListDocument) {
            mFetchedNextLesson = (ListDocument) lesson;
            if (mListener != null) {
                mListener.onFinishedFetchingNextLesson();
            }
        }
    }

    // Only retries while a fetch request is still pending (not cancelled or finished).
    private class RetryFetchTask implements Runnable {
        @Override
        public void run() {
            if (mContext != null && mFetchRequest != null) {
                fetchNextLesson(mContext);
            }
        }
    }

    /**
     * Called after the fetched lesson is stored, so getNextLesson can return it from then on.
     */
    public interface Listener {
        void onFinishedFetchingNextLesson();
    }
}
