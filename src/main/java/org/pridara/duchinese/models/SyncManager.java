/*
 * Synchronizes the user's local study data with a server, keeping at most one sync running at a
 * time. Public calls go through sync, scheduleSyncIfDue or resetAndSync. startSync keeps the
 * syncing and pending flags on the Handler's thread and queues callbacks that arrive while a sync
 * is running; runWithRetry hands the blocking network work to a single worker thread. On that
 * worker, requestSync opens cursors over unsynced rows and sends them in one PUT,
 * applySyncResponse turns the reply into one content provider batch, and sendConfirm then
 * acknowledges the reply. When the server reports a different user, prepareLocalData wipes
 * user-owned rows before the new email is stored.
 */
package org.pridara.duchinese.models;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import db.SyncNotificationObserver;
import db.SyncResult;
import db.UserNotificationHelper;

import app.cache.CollectionStore;
import app.cache.CourseLessonCache;
import app.cache.FavoriteStore;
import app.cache.FavoritesStore;
import app.cache.RatingStore;
import app.cache.ReadStatisticsStore;
import app.cache.ReadStore;
import app.cache.ReadingSessionSync;
import app.cache.StorageNotificationHelper;
import app.cache.UserPreferenceStore;
import app.cache.WeeklyGoalSync;
import app.cache.WordRepository;

import app.net.ApiClient;
import app.net.JsonNodeRequest;

import app.notifications.Notification2;

import app.reader.study.CursorWordMapper;
import app.reader.study.StudySessionParams;
import app.reader.study.StudySessionSync;

import app.content2.JsonMapper;

import logging.ClientLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.pridara.duchinese.models.json.CRCollection;
import org.pridara.duchinese.models.json.JsonFavorite;
import org.pridara.duchinese.models.json.JsonRating;
import org.pridara.duchinese.models.json.JsonReadDocument;
import org.pridara.duchinese.models.json.ListDocument;

public class SyncManager {

    /**
     * Created lazily by getInstance; the Context given on that first call is the one this object
     * keeps.
     */
    private static SyncManager instance = null;

    private final Context context;
    private final SyncNotificationObserver notificationObserver;

    /**
     * True from the moment startSync begins a sync until its completion runnable runs on the
     * handler. A startSync call made while this is true only queues its callbacks.
     */
    private boolean syncing = false;
    /**
     * Set when another sync is wanted, either by scheduleSync's one-second delay or by a startSync
     * call that came in during a running sync. It is cleared when that follow-up sync is started.
     */
    private boolean pending = false;

    /**
     * Callbacks of calls that arrived during a running sync. The completion runnable passes this
     * list to the follow-up startSync and then replaces it, so later arrivals go into a fresh
     * list.
     */
    List<SyncCallback> pendingCallbacks = new ArrayList<>();

    public interface SyncCallback {
        void onDone();
    }

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that first
     * calls getInstance. The flags and the callback list are updated inside the runnables it runs.
     */
    private final Handler handler = new Handler();

    /**
     * Unbounded work queue for the executor below. With one core thread and a maximum of one,
     * queued sync jobs run one after another and never in parallel.
     */
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private final ThreadPoolExecutor executor;

    /**
     * Time in milliseconds when the last sync completed on the handler. 0 means none has completed
     * since the instance was made, which isSyncDue treats as due.
     */
    private long lastSyncTime = 0;

    private SyncManager(Context context) {
        this.context = context;

        // Started here and stopped again in finalize.
        notificationObserver = new SyncNotificationObserver(this);
        notificationObserver.startObserving();

        favorites = FavoriteStore.getInstance(context);
        readDocuments = ReadStore.getInstance(context);
        words = WordRepository.getInstance(context);
        ratings = RatingStore.getInstance(context);
        statistics = ReadStatisticsStore.getInstance(context);
        readingSessions = ReadingSessionSync.getInstance();
        preferences = UserPreferenceStore.getInstance(context);
        achievements = WeeklyGoalSync.getInstance();

        // A single worker thread with a keep-alive of zero. The blocking future.get calls in
        // requestSync and sendConfirm run on it, off the handler's thread.
        executor = new ThreadPoolExecutor(1, 1, 0L,
                        TimeUnit.MILLISECONDS, queue);
    }

    /**
     * Debounces sync requests. While one is pending, further calls return at once, so several
     * calls within one second lead to a single sync.
     */
    private void scheduleSync() {
        if (pending) {
            return;
        }
        pending = true;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If a sync is still running when this fires, pending stays true and the
                // completion runnable in startSync starts the follow-up sync instead.
                if (pending && !syncing) {
                    pending = false;
                    sync(null);
                }
            }
        }, 1000);
    }

    private void startSync(final List<SyncCallback> callbacks) {
        // Only a caller that finds no sync running starts the work. A caller during a running sync
        // marks another sync as pending and adds its callbacks for that follow-up run.
        if (!syncing) {
            syncing = true;
        } else {
            if (!pending) {
                pending = true;
            }
            pendingCallbacks.addAll(callbacks);
            return;
        }

        runWithRetry(new SyncCallback() {
            @Override
            public void onDone() {
                // onDone is called on the worker thread, so this post moves callback handling and
                // flag updates back to the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (SyncCallback cb : callbacks) {
                            cb.onDone();
                        }

                        syncing = false;
                        // startSync runs before the list is replaced: it sets syncing again and
                        // keeps the old list object as its own callbacks. The fresh list then
                        // collects only callers that arrive later.
                        if (pending) {
                            pending = false;
                            startSync(pendingCallbacks);
                            pendingCallbacks = new ArrayList<>();
                        }

                        // Posted and stamped after any follow-up sync has been started, so
                        // lastSyncTime marks the end of this run, not of the follow-up.
                        UserNotificationHelper.postUserDataSynced();
                        lastSyncTime = System.currentTimeMillis();
                    }
                });
            }
        });
    }

    /**
     * Sleeps the given number of five-second units; for example, 3 gives 15,000 ms. An interrupt
     * only cuts the pause short, and the calling retry loop carries on.
     */
    private void pauseFor(int fiveSecondUnits) {
        try {
            Thread.sleep(fiveSecondUnits * 5000L);
        } catch (InterruptedException e) {
            // Do nothing
        }
    }

    /**
     * Acknowledges a sync reply by sending the user node, the reply's time and its confirm node
     * with PUT sync/confirm, and blocks until the response arrives. It returns null on success and
     * the VolleyError otherwise. An interrupted wait is turned into a new VolleyError, so the
     * caller's loop treats it as a failure.
     */
    private VolleyError sendConfirm(SyncResult result, UserManager um) {
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        body.set("user", um.buildUserNode());
        body.put("time", result.getTime());
        body.set("confirm", result.getConfirm());

        ApiClient apiClient = ApiClient.getInstance(context);
        Uri.Builder uriBuilder = apiClient.buildApiUri().appendEncodedPath("sync/confirm");

        final RequestFuture<JsonNode> future = RequestFuture.newFuture();
        apiClient.addToRequestQueue(new JsonNodeRequest(
                Request.Method.PUT, uriBuilder.toString(), body.toString(), future, future));

        try {
            future.get();
            return null;
        } catch (InterruptedException e) {
            return new VolleyError();
        } catch (ExecutionException eex) {
            // Volley's RequestFuture stores the request's VolleyError as the cause of the
            // ExecutionException.
            return (VolleyError) eex.getCause();
        }
    }

    /**
     * Runs one sync round trip on the worker thread. It returns a SyncResult holding the applied
     * server time (or -1) and the reply's confirm node (or null).
     */
    private SyncResult requestSync(UserManager um) {
        // Each cursor is opened once and used twice: first to build the request body, then, after
        // the reply, to mark those same rows as synced in applySyncResponse. All of them are
        // closed in the finally block, including on early returns.
        Cursor favoritesCursor = favorites.pendingChangesCursor();
        Cursor readDocumentsCursor = this.readDocuments.queryUnsynced();
        Cursor unsyncedWordsCursor = words.getUnsyncedCursor();
        Cursor ratingsCursor = this.ratings.queryUnsynced();
        Cursor readingSessionsCursor = this.readingSessions.queryUnsynced(context);
        Cursor preferencesCursor = this.preferences.getUnsyncedRows();
        // The study-session rows for the request body are added by StudySessionParams in
        // buildSyncPayload; this cursor is used only when applying the reply.
        Cursor studySessionsCursor = StudySessionSync.INSTANCE.getStudySessionsCursor(context);
        String clientId = ClientLogger.getClientId(context);
        boolean fullSync = um.isNeedsFullSync();
        // Taken before the request is sent, and handed to every store as the sync time for the
        // rows it marks.
        Date syncTime = new Date();
        String body = buildSyncPayload(um, clientId, fullSync,
                favoritesCursor, readDocumentsCursor, unsyncedWordsCursor, ratingsCursor,
                readingSessionsCursor, preferencesCursor);
        ApiClient apiClient = ApiClient.getInstance(context);
        Uri.Builder uriBuilder = apiClient.buildApiUri().appendEncodedPath("sync");

        final RequestFuture<JsonNode> future = RequestFuture.newFuture();
        Request<JsonNode> request = new JsonNodeRequest(Request.Method.PUT,
                uriBuilder.toString(), body, future, future);
        // Sets a 60-second timeout with zero Volley retries; failed requests are retried by the
        // loop in runWithRetry instead. Caching is off, so every sync reaches the server.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        request.setShouldCache(false);
        apiClient.addToRequestQueue(request);

        long time = -1;
        JsonNode confirm = null;
        try {
            JsonNode response = future.get();

            // A null reply gives time -1 and a null confirm.
            if (response == null) {
                return new SyncResult(time, confirm);
            }

            JsonNode userResponse = response.path("user");
            if (!userResponse.isMissingNode()) {
                String responseEmail = userResponse.path("email").asText(null);
                String userEmail = um.getEmail();
                // Traced cases: local A with reply B, local A with no reply email, or local null
                // with reply B all wipe local data; both null or both equal carry on. After a
                // wipe, nothing else from this reply is applied, and the result carries -1 and
                // null.
                if ((userEmail != null && !userEmail.equals(responseEmail)) || (userEmail == null && responseEmail != null)) {
                    prepareLocalData(um, responseEmail, true);
                    return new SyncResult(time, confirm);
                }

                um.setEstimatedLevel(userResponse.path("estimated_level").asText(null));

                // A result of -1 means applySyncResponse stopped or failed, and in that case none
                // of the reply's data sections were written.
                time = applySyncResponse(syncTime, response, favoritesCursor, readDocumentsCursor, unsyncedWordsCursor,
                        ratingsCursor, readingSessionsCursor, studySessionsCursor, preferencesCursor);
                // Cleared only when a matching user node came back and applySyncResponse
                // succeeded.
                if (fullSync && time != -1) {
                    um.setNeedsFullSync(false);
                }
            }

            // Statistics are saved whenever the reply has them, even when there was no user node
            // and time stays -1. Missing counts become 0 through asInt.
            JsonNode statisticsNode = response.path("statistics");
            if (!statisticsNode.isMissingNode()) {
                int wc = statisticsNode.path("word_count").asInt();
                int cc = statisticsNode.path("character_count").asInt();
                int lc = statisticsNode.path("lesson_count").asInt();
                this.statistics.save(wc, cc, lc);
            }

            // path never returns null, so an absent confirm field becomes a missing node rather
            // than null.
            confirm = response.path("confirm");
        } catch (InterruptedException | ExecutionException e) {
            // Only future.get throws these exceptions, so at this point time is still -1 and
            // confirm is still null.
            return new SyncResult(time, confirm);
        } finally {
            if (favoritesCursor != null) {
                favoritesCursor.close();
            }
            if (readDocumentsCursor != null) {
                readDocumentsCursor.close();
            }
            if (unsyncedWordsCursor != null) {
                unsyncedWordsCursor.close();
            }
            if (ratingsCursor != null) {
                ratingsCursor.close();
            }
            if (readingSessionsCursor != null) {
                readingSessionsCursor.close();
            }
            if (studySessionsCursor != null) {
                studySessionsCursor.close();
            }
            if (preferencesCursor != null) {
                preferencesCursor.close();
            }
        }

        return new SyncResult(time, confirm);
    }

    /**
     * Queues the whole sync on the single worker thread. It repeats requestSync until the result
     * no longer asks for a retry, then repeats sendConfirm with that result until it succeeds, and
     * only then calls the callback. Neither loop has an upper limit on attempts.
     */
    private void runWithRetry(final SyncCallback callback) {
        final UserManager um = UserManager.getInstance(this.context);

        executor.execute(new Runnable() {
            public void run() {
                SyncResult lastResult;
                int syncDelay = 1;
                int syncDelayPrev = 0;
                do {
                    lastResult = requestSync(um);
                    if (lastResult.isRetryNeeded()) {
                        // Pauses grow as a Fibonacci series of five-second units: 1, 1, 2, 3, 5,
                        // 8. That is 5 s, 5 s, 10 s, 15 s, 25 s and 40 s after successive failed
                        // attempts.
                        pauseFor(syncDelay);
                        int syncDelayNext = syncDelay + syncDelayPrev;
                        syncDelayPrev = syncDelay;
                        syncDelay = syncDelayNext;
                    }

                } while (lastResult.isRetryNeeded());

                VolleyError lastConfirm;
                int confirmDelay = 1;
                int confirmDelayPrev = 0;
                do {
                    // Sent with the last result whatever its time and confirm hold, so a confirm
                    // goes out after every sync request that ends the retry loop.
                    lastConfirm = sendConfirm(lastResult, um);
                    if (lastConfirm != null) {
                        pauseFor(confirmDelay);
                        int confirmDelayNext = confirmDelay + confirmDelayPrev;
                        confirmDelayPrev = confirmDelay;
                        confirmDelay = confirmDelayNext;
                    }

                } while (lastConfirm != null);

                callback.onDone();
            }
        });
    }

    /**
     * Synchronized so that two threads cannot each build an instance. Once one exists, later
     * Context arguments are ignored.
     */
    public static synchronized SyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new SyncManager(context);
        }

        return instance;
    }

    /**
     * With wipeLocalData false, this only stores newEmail and posts the user-changed notice. With
     * true, it first resets the user, marks the subscription off and deletes user-owned rows in
     * one batch. If that batch throws, it returns false and the email stays at the "-1" set above.
     */
    public boolean prepareLocalData(UserManager um, String newEmail, boolean wipeLocalData) {
        if (wipeLocalData) {
            um.reset();
            um.setEmail("-1");
            UserManager.setSubscribed(this.context, false);

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            String[] selArgs = new String[0];
            // The selection deletes only rows whose is_download is 0, so downloaded favorites,
            // lessons and courses survive the wipe, while the other listed tables are emptied
            // completely.
            operations.add(
                    ContentProviderOperation.newDelete(FavoritesContract.Favorites.CONTENT_URI)
                            .withSelection("is_download = 0", selArgs)
                            .build());
            operations.add(
                    ContentProviderOperation.newDelete(LessonContract.Lessons.CONTENT_URI)
                            .withSelection("is_download = 0", selArgs)
                            .build());
            operations.add(
                    ContentProviderOperation.newDelete(CourseContract.CourseUris.CONTENT_URI)
                            .withSelection("is_download = 0", selArgs)
                            .build());
            operations.add(
                    ContentProviderOperation.newDelete(ReadDocumentsContract.ReadDocuments.CONTENT_URI)
                            .build());
            operations.add(
                    ContentProviderOperation.newDelete(CoreWord.WordColumns.CONTENT_URI)
                            .build());
            operations.add(
                    ContentProviderOperation.newDelete(UserReadingSession.Contract.CONTENT_URI)
                            .build());
            operations.add(
                    ContentProviderOperation.newDelete(UserPreference.Contract.CONTENT_URI)
                            .build());
            operations.add(
                    ContentProviderOperation.newDelete(WeeklyReadingAchievement.WeeklyReadingAchievementInfo.CONTENT_URI)
                            .build());
            operations.add(
                    ContentProviderOperation.newDelete(StudySession.UriContract.CONTENT_URI)
                            .build());
            try {
                this.context.getContentResolver().applyBatch("org.pridara.duchinese.provider", operations);
            } catch (RemoteException | OperationApplicationException e) {
                return false;
            }

            // refresh Caches
            this.favorites.reloadAll();
            this.readDocuments.reload();
            this.statistics.reset();
            StudySessionSync.INSTANCE.resetStudySessions(this.context);
        }

        um.setEmail(newEmail);

        UserNotificationHelper.postUserChanged();
        return true;
    }

    /**
     * A null callback becomes an empty list, so callers that need no notice can pass null.
     */
    public void sync(SyncCallback callback) {
        List<SyncCallback> callbacks = new ArrayList<>();
        if (callback != null) {
            callbacks.add(callback);
        }
        startSync(callbacks);
    }

    @Override
    protected void finalize() throws Throwable {
        if (notificationObserver != null) {
            notificationObserver.stopObserving();
        }
        super.finalize();
    }

    /**
     * Example: with lastSyncTime at 1,000,000 and now at 1,059,000, the gap is 59,000 ms, so a
     * sync is not due; at 1,060,001 it is.
     */
    private boolean isSyncDue() {
        return lastSyncTime == 0 || System.currentTimeMillis() - lastSyncTime > 60000;
    }

    /**
     * Reports only the pending flag, so a sync that is running with nothing queued behind it
     * returns false.
     */
    public boolean isPending() {
        return pending;
    }

    private void clearCourseLessonCache() {
        if (context != null) {
            CourseLessonCache cache = CourseLessonCache.getInstance(context);
            if (cache != null) {
                cache.clear();
            }
        }
    }

    public void resetAndSync() {
        // The cached course lesson lists are cleared before the sync is requested.
        this.clearCourseLessonCache();
        sync(null);
    }

    /**
     * Schedule a sync. When onlyIfDue is true, the sync is only scheduled if
     * none has finished in the last 60 seconds.
     *
     * @param onlyIfDue If true, skip scheduling when the last sync was recent.
     */
    public void scheduleSyncIfDue(boolean onlyIfDue) {
        // Even when the check passes, scheduleSync adds nothing if a delayed sync is already
        // pending.
        if (!onlyIfDue || isSyncDue()) {
            scheduleSync();
        }
    }

    /**
     * Remove the downloaded data of a favorite course or lesson.
     *
     * @param resource the resource of the document
     * @param type     the document type of the resource
     */
    public void deleteFavoriteDownload(String resource, Notification2.NoSpaceLeft.DocumentType type) {
        // Null arguments, and document types other than course and lesson, are ignored without
        // error.
        if (resource == null || type == null) {
            return;
        }

        JsonFavorite.DocumentType dt;
        if (type == Notification2.NoSpaceLeft.DocumentType.COURSE) {
            dt = JsonFavorite.DocumentType.COURSE;
        } else if (type == Notification2.NoSpaceLeft.DocumentType.LESSON) {
            dt = JsonFavorite.DocumentType.LESSON;
        } else {
            return;
        }

        // For a course, the first row gives the collection. Every downloaded lesson of that
        // collection is then read, so the course and its lessons are deleted together.
        if (dt == JsonFavorite.DocumentType.COURSE) {
            Cursor cursor = favorites.courseCursor(resource);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    CRCollection collection = CollectionStore.fromCursor(cursor, 0);
                    List<ListDocument> lessons = new ArrayList<>();
                    Cursor lessonCursor = favorites.collectionDownloadsCursor(collection);
                    if (lessonCursor != null) {
                        while (lessonCursor.moveToNext()) {
                            ListDocument lesson = FavoritesStore.fromCursor(lessonCursor, 0);
                            lessons.add(lesson);
                        }
                        lessonCursor.close();
                    }
                    favorites.deleteCourseDownload(collection, lessons);
                }
                // The course cursor is closed whether or not it had a row.
                cursor.close();
            }
        } else {
            Cursor cursor = favorites.lessonCursor(resource);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ListDocument lesson = FavoritesStore.fromCursor(cursor, 0);
                    favorites.deleteLessonDownload(lesson);
                }
                cursor.close();
            }
        }
    }

    /**
     * Store singletons fetched in the constructor. requestSync reads their unsynced rows, and
     * applySyncResponse adds their operations to the batch.
     */
    private final FavoriteStore favorites;
    private final ReadStore readDocuments;
    private final WordRepository words;
    private final RatingStore ratings;
    private final ReadStatisticsStore statistics;
    private final ReadingSessionSync readingSessions;
    private final UserPreferenceStore preferences;
    private final WeeklyGoalSync achievements;

    /**
     * Rewinds the cursor to before its first row, so every row is read wherever the cursor was
     * left, and returns null when there are no rows. The other serialize methods here follow the
     * same pattern.
     */
    private JsonNode serializeWords(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<JsonWord> wordList = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            JsonWord word = CursorWordMapper.readJsonWord(cursor);
            wordList.add(word);
        }

        if (!wordList.isEmpty()) {
            return JsonMapper.getInstance().valueToTree(wordList);
        }
        return null;
    }

    private JsonNode serializeReadingSessions(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<UserReadingSession> sessions = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
            boolean isDeleted = cursor.getInt(cursor.getColumnIndexOrThrow("is_deleted")) != 0;
            String readAt = cursor.getString(cursor.getColumnIndexOrThrow("read_at"));
            // changed_at is read as milliseconds and wrapped in a Date.
            long ms = cursor.getLong(cursor.getColumnIndexOrThrow("changed_at"));
            sessions.add(new UserReadingSession(uuid, isDeleted, readAt,
                    new Date(ms), true));
        }

        if (!sessions.isEmpty()) {
            return JsonMapper.getInstance().valueToTree(sessions);
        }
        return null;
    }

    private JsonNode serializePreferences(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<UserPreference> preferences = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
            String value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
            boolean isDeleted = cursor.getInt(cursor.getColumnIndexOrThrow("is_deleted")) != 0;
            long ms = cursor.getLong(cursor.getColumnIndexOrThrow("changed_at"));
            preferences.add(new UserPreference(key, value, isDeleted,
                    new Date(ms), true));
        }

        if (!preferences.isEmpty()) {
            return JsonMapper.getInstance().valueToTree(preferences);
        }
        return null;
    }

    private JsonNode serializeRatings(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<JsonRating> ratingList = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            JsonRating rating = RatingStore.fromCursor(cursor);
            ratingList.add(rating);
        }

        if (!ratingList.isEmpty()) {
            return JsonMapper.getInstance().valueToTree(ratingList);
        }
        return null;
    }

    /**
     * Unlike the others, a null cursor is not returned early; it goes through the empty-list path
     * and gives the same null result.
     */
    private JsonNode serializeFavorites(Cursor cursor) {
        List<JsonFavorite> favoritesList = new ArrayList<>();
        if (cursor != null) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                JsonFavorite favorite = FavoriteStore.favoriteFromCursor(cursor);
                favoritesList.add(favorite);
            }
        }

        if (!favoritesList.isEmpty()) {
            return JsonMapper.getInstance().valueToTree(favoritesList);
        }
        return null;
    }

    /**
     * Builds the JSON text of the sync request. When a serializer returns null, Jackson's set
     * stores it as a JSON null, so that field is still sent.
     */
    private String buildSyncPayload(UserManager um, String clientId, boolean fullSync,
            Cursor favoritesCursor, Cursor readDocumentsCursor, Cursor unsyncedWordsCursor, Cursor ratingsCursor,
            Cursor readingSessionsCursor, Cursor preferencesCursor) {

        ObjectNode body = JsonNodeFactory.instance.objectNode();
        body.set("user", um.buildUserNode());
        // The client id field "t" is left out when no id is known.
        if (clientId != null) {
            body.put("t", clientId);
        }
        if (fullSync) {
            // Sent as the string "true", not as a boolean.
            body.put("force_full_sync", "true");
        }

        body.set("favorites", serializeFavorites(favoritesCursor));
        body.set("read_documents", serializeReadDocuments(readDocumentsCursor));
        body.set("words", serializeWords(unsyncedWordsCursor));
        body.set("ratings", serializeRatings(ratingsCursor));
        body.set("reading_sessions", serializeReadingSessions(readingSessionsCursor));
        body.set("preferences", serializePreferences(preferencesCursor));
        // Study sessions are written into the body by StudySessionParams itself, not from the
        // cursor opened in requestSync.
        StudySessionParams.INSTANCE.addStudySessions(context, body);
        // The time is in seconds, not milliseconds; for example, 5,250 ms becomes 5.
        body.put("time", System.currentTimeMillis() / 1000);
        body.put("enable_statistics", true);

        return body.toString();
    }

    private JsonNode serializeReadDocuments(Cursor cursor) {
        List<JsonReadDocument> readDocuments = new ArrayList<>();
        if (cursor == null) {
            return null;
        }
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            JsonReadDocument readDocument = ReadStore.fromCursor(cursor);
            readDocuments.add(readDocument);
        }

        if (!readDocuments.isEmpty()) {
            return JsonMapper.getInstance().valueToTree(readDocuments);
        }
        return null;
    }

    /**
     * Apply the server's sync reply in one content provider batch and return
     * its sync time, or -1 on any failure.
     */
    private long applySyncResponse(Date syncTime, JsonNode response, Cursor favoritesCursor,
            Cursor readDocumentsCursor, Cursor unsyncedWordsCursor, Cursor ratingsCursor,
            Cursor readingSessionsCursor, Cursor studySessionsCursor, Cursor preferencesCursor) {

        // A missing, zero or non-numeric time becomes 0 through asLong(0) and is treated as a
        // failure.
        long time = response.path("time").asLong(0);
        if (time == 0) {
            return -1;
        }

        JsonNode favoritesResponse = response.path("favorites");
        // Every section adds its operations to this one list, and nothing is written before
        // applyBatch below, so any early -1 leaves the database as it was.
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // For each section, the marking step for the rows that were sent runs first, then the
        // server's rows are applied; both steps write into the same batch.
        favorites.clearPendingChanges(favoritesCursor, batch, syncTime);
        if (!favoritesResponse.isMissingNode()) {
            if (!favorites.applyRemoteFavorites(favoritesResponse, batch)) {
                return -1;
            }
        }

        JsonNode readDocumentsResponse = response.path("read_documents");
        readDocuments.collectSyncedOperations(readDocumentsCursor, batch, syncTime);
        if (!readDocumentsResponse.isMissingNode()) {
            if (!readDocuments.applyRemoteReads(readDocumentsResponse, batch)) {
                return -1;
            }
        }

        JsonNode wordsResponse = response.path("words");
        words.markSynced(unsyncedWordsCursor, batch, syncTime);
        if (!wordsResponse.isMissingNode()) {
            if (!words.applyRemoteWords(wordsResponse, batch)) {
                return -1;
            }
        }

        JsonNode ratingsResponse = response.path("ratings");
        ratings.collectSyncedOperations(ratingsCursor, batch, syncTime);
        if (!ratingsResponse.isMissingNode()) {
            if (!ratings.applyRemoteRatings(ratingsResponse, batch)) {
                return -1;
            }
        }

        JsonNode readingResponse = response.path("reading_sessions");
        readingSessions.buildMarkSynced(readingSessionsCursor, batch, syncTime);
        if (!readingResponse.isMissingNode()) {
            if (!readingSessions.applyServerSessions(context, readingResponse, batch)) {
                return -1;
            }
        }

        JsonNode preferencesResponse = response.path("preferences");
        preferences.collectSyncedOperations(preferencesCursor, batch, syncTime);
        if (!preferencesResponse.isMissingNode()) {
            if (!preferences.applyServerPreferences(preferencesResponse, batch)) {
                return -1;
            }
        }

        // Weekly achievements have no local rows to mark, so only the server's goals are applied.
        JsonNode goalsResponse = response.path("weekly_reading_achievements");
        if (!goalsResponse.isMissingNode()) {
            if (!achievements.applyServerGoals(context, goalsResponse, batch)) {
                return -1;
            }
        }

        JsonNode sessionsResponse = response.path("study_sessions");
        StudySessionSync studySync = StudySessionSync.INSTANCE;
        studySync.markSyncedBefore(studySessionsCursor, batch, syncTime);
        if (!sessionsResponse.isMissingNode()) {
            if (!studySync.applyRemoteSessions(context, sessionsResponse, batch)) {
                return -1;
            }
        }

        try {
            context.getContentResolver().applyBatch("org.pridara.duchinese.provider", batch);
            if (!sessionsResponse.isMissingNode()) {
                // The truncate marker is applied only after the batch has gone through, and only
                // when the reply carried study sessions.
                studySync.applyTruncateMarker(context, response);
            }
        } catch (RemoteException | OperationApplicationException e) {
            return -1;
        }

        // Favorites and read documents are reloaded after every successful batch; the two
        // notifications below are posted only for sections the reply carried.
        favorites.reloadAll();
        readDocuments.reload();

        if (!readingResponse.isMissingNode()) {
            StorageNotificationHelper.postReadingSessionsChanged();
        }
        if (!goalsResponse.isMissingNode()) {
            StorageNotificationHelper.postWeeklyAchievementsChanged();
        }

        // Returns the server's time. In requestSync, a value other than -1 is what allows the
        // full-sync flag to be cleared.
        return time;
    }

}
