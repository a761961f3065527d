/*
 * Shares audio downloads by path: the first load for a path starts a DownloadTask and records it
 * in a static map, and later loads for the same path only attach another listener to that task.
 * Each listener is wrapped so that onDownloaded or onFinished removes the path from the map,
 * letting a later load start a new download.
 */
package app.cache;

import android.os.AsyncTask;

import androidx.collection.ArrayMap;

import app.net.DownloadTask;

import java.util.Collections;
import java.util.Map;

public class PendingTasks
{

    /**
     * Wrapped in a synchronized map because loads and listener callbacks can reach it from
     * different threads.
     */
    private static final Map<String, DownloadTask> tasks = Collections.synchronizedMap(new ArrayMap<String, DownloadTask>());

    static Map getTasks()
    {
        return tasks;
    }

    public static boolean hasTask(String key)
    {
        return tasks.get(key) != null;
    }

    public static void load(final String path, final LessonCache.AudioEntry entry, final DownloadTask.DownloadListener callback)
    {
        final DownloadTask pendingTask = tasks.get(path);
        if (pendingTask == null) {
            DownloadTask task = new DownloadTask();
            tasks.put(path, task);
            task.attachListener(new CallbackWrapper(callback, path));
            // Runs on the shared thread pool, so downloads for different paths run in parallel.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new DownloadTask.DownloadRequest(path, entry));
        } else {
            pendingTask.attachListener(new CallbackWrapper(callback, path));
        }
    }

    public static boolean cancel(String path)
    {
        DownloadTask task = tasks.get(path);
        if (task != null) {
            // cancel(false) does not interrupt a running download; the map entry stays until a
            // wrapped listener removes it, and the return value tells only whether a task was
            // found.
            task.cancel(false);
        }
        return task != null;
    }

    private static class CallbackWrapper implements DownloadTask.DownloadListener
    {

        private final DownloadTask.DownloadListener callback;
        private final String key;

        public CallbackWrapper(DownloadTask.DownloadListener callback, String key)
        {
            this.callback = callback;
            this.key = key;
        }

        @Override
        public void onDownloaded(LessonCache.AudioEntry audio)
        {
            callback.onDownloaded(audio);
            // With several wrappers on one task, the first to fire removes the entry and later
            // removals do nothing.
            PendingTasks.getTasks().remove(key);
        }

        @Override
        public void onFinished(boolean success)
        {
            callback.onFinished(success);
            PendingTasks.getTasks().remove(key);
        }

        @Override
        public void onProgress(float p)
        {
            // Progress is only forwarded and never changes the map.
            callback.onProgress(p);
        }

    }
}
