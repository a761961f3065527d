/*
 * Downloads one URL on a background thread straight into a disk cache entry and reports progress
 * and outcome to one listener on the main thread. doInBackground opens an editor from the
 * AudioEntry, copies the response into value 0 and sets completed; onPostExecute then commits or
 * aborts the edit, and onCancelled aborts it. The worker and main threads share progress,
 * completed, cacheEditor and result. A listener attached late gets the current progress and, if
 * the task has finished, its outcome replayed.
 */
package app.net;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import com.jakewharton.disklrucache.DiskLruCache;
import app.cache.LessonCache.AudioEntry;

public class DownloadTask extends AsyncTask<DownloadTask.DownloadRequest, Void, Void> {
    private DiskLruCache.Editor cacheEditor;
    private AudioEntry result;
    private boolean completed = false;

    // Progress
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private DownloadListener listener;
    /**
     * Volatile because the worker thread writes it while progressRunnable reads it on the main
     * thread.
     */
    private volatile float progress = 0;

    /**
     * Reads progress when it runs, not when it was posted, so several queued posts may all report
     * the newest value.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (DownloadTask.this.listener != null) {
                DownloadTask.this.listener.onProgress(progress);
            }
        }
    };

    private void updateProgress(float prog) {
        this.progress = prog;
        this.mainHandler.post(this.progressRunnable);
    }

    public interface DownloadListener {
        void onProgress(float progress);
        void onFinished(boolean cancelled);
        void onDownloaded(AudioEntry result);
    }

    public static class DownloadRequest {
        String url;
        AudioEntry result;

        public DownloadRequest(String url, AudioEntry result) {
            this.url = url;
            this.result = result;
        }
    };

    @Override
    protected Void doInBackground(DownloadRequest... requests) {
        // Any count other than one ends without an edit, and onPostExecute then reports
        // onFinished(false).
        if (requests.length != 1) {
            return null;
        }

        DownloadRequest req = requests[0];
        URL url;
        try {
            url = new URL(req.url);
        } catch (MalformedURLException e) {
            return null;
        }

        this.result = req.result;
        // Without an editor nothing is written; completed stays false, so onPostExecute reports
        // onFinished(false).
        this.cacheEditor = this.result.startEdit();

        if (this.cacheEditor == null) {
            return null;
        }

        OutputStream output;
        try {
            output = cacheEditor.newOutputStream(0);
        } catch (IOException e) {
            return null;
        }

        HttpURLConnection urlConnection = null;
        InputStream input = null;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            urlConnection.connect();

            // only accept 2xx responses
            if (urlConnection.getResponseCode() < 200 || urlConnection.getResponseCode() >= 300) {
                return null;
            }

            // might be -1: server did not report the length
            final int fileLength = urlConnection.getContentLength();
            // download the file
            input = urlConnection.getInputStream();
            byte data[] = new byte[65536];
            int total = 0;
            int count;
            while (true) {
                // Checked before each 64 KiB read so a cancel takes effect within one chunk; after
                // this return AsyncTask calls onCancelled, not onPostExecute.
                if (this.isCancelled()) {
                    input.close();
                    output.close();
                    return null;
                }

                count = input.read(data);

                if (count == -1) {
                    break;
                }

                total += count;
                output.write(data, 0, count);

                // Progress is reported only when the length is known; for example 32768 of 131072
                // bytes gives 0.25.
                if (fileLength > 0) {
                    this.updateProgress((float) total / fileLength);
                }
            }

            // Reached only when the stream ends normally; an IOException above skips it and the
            // edit is later aborted.
            this.completed = true;
        } catch (IOException ignored) {
        } finally {
            // Runs on every path, including the early returns, so the streams and connection are
            // always released.
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (IOException ignored) {
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onCancelled(Void v) {
        // Aborting discards the partly written entry instead of keeping a truncated file.
        if (this.cacheEditor != null) {
            try {
                this.cacheEditor.abort();
            } catch (IOException e) {
            }
        }

        if (this.listener != null) {
            this.listener.onFinished(true);
        }
    }

    @Override
    protected void onPostExecute(Void v) {
        // A failed download aborts the edit and a missing editor only reports failure; otherwise
        // the entry is committed before the listener receives it, and a failed commit is reported
        // as onFinished(false).
        if (!this.completed) {
            if (this.cacheEditor != null) {
                try {
                    this.cacheEditor.abort();
                } catch (IOException e) {}
            }

            if (this.listener != null) {
                this.listener.onFinished(false);
            }
        } else if (this.cacheEditor == null) {
            if (this.listener != null) {
                this.listener.onFinished(false);
            }
        } else {
            try {
                this.cacheEditor.commit();
            } catch (IOException | IllegalStateException e) {
                if (this.listener != null) {
                    this.listener.onFinished(false);
                }
                return;
            }

            if (this.listener != null) {
                this.listener.onDownloaded(this.result);
            }
        }
    }

    /**
     * The listener must be non-null, since it is called at once with the current progress. Status
     * becomes FINISHED only after onPostExecute or onCancelled has run, so an earlier listener
     * hears the outcome from those methods instead.
     */
    public void attachListener(DownloadListener listener) {
        this.listener = listener;
        this.listener.onProgress(this.progress);

        // the task may already have finished before the listener was attached
        if (this.getStatus() == Status.FINISHED) {
            if (!this.isCancelled()) {
                if (this.completed) {
                    this.listener.onDownloaded(this.result);
                } else {
                    this.listener.onFinished(false);
                }
            } else {
                this.listener.onFinished(true);
            }
        }
    }
}
