/*
 * Opens a prebuilt dictionary SQLite file that ships zipped in the assets. The constructor unzips
 * it on an AsyncTask when the file is missing or empty, and marks it ready either at once or after
 * extraction succeeds. Queries are handed to runQuery, which runs them one at a time on a single
 * background thread. The public getReadableDatabase and getWritableDatabase throw, so runQuery is
 * the only way in, and it reaches the parent class's method directly. The file name depends on
 * BooleanFlags.isReleaseOn.
 */
package app.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import app.resources.BooleanFlags;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DictionaryDatabase extends SQLiteOpenHelper
{

    public interface DatabaseAction
    {
        void run(SQLiteDatabase db);
    }

    private static DictionaryDatabase instance;
    private Context context;
    private boolean databaseReady = false;
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * One core thread, one max thread and an unbounded queue, so actions run one at a time in
     * submission order.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, taskQueue);

    /**
     * Lazily creates the shared instance from the application context.
     */
    public static DictionaryDatabase getInstance(Context context)
    {
        if (instance == null) {
            instance = new DictionaryDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public DictionaryDatabase(Context context)
    {
        // Version 1 with empty onCreate and onUpgrade, since the schema comes from the prebuilt
        // file.
        super(context, BooleanFlags.isReleaseOn() ? "CEdict.sqlite" : "JAdict.sqlite", null, 1);
        this.context = context;

        String dictionaryName = BooleanFlags.isReleaseOn() ? "CEdict.sqlite" : "JAdict.sqlite";

        try {
            InputStream input = this.context.getAssets().open(dictionaryName + ".zip");
            File file = this.context.getDatabasePath(dictionaryName);
            // A missing or zero-length file triggers extraction; the open asset stream passes to
            // the task, which closes it.
            if (!file.exists() || file.length() == 0) {
                extractDatabase(input, file, dictionaryName);
            } else {
                input.close();
                // An existing file is usable at once, so no task runs.
                this.databaseReady = true;
            }
        } catch (IOException e) {
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase()
    {
        // Blocks direct access so all reads go through runQuery.
        throw new RuntimeException("Not implemented");
    }

    @Override
    public SQLiteDatabase getWritableDatabase()
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // ignore
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // ignore
    }

    private void extractDatabase(InputStream database, File targetFile, String entryName)
    {
        // Extract the database in a new AsyncTask and set the ready state afterwards
        new DatabaseUnzipTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, database, targetFile, entryName);
    }

    /**
     * Runs the given database action on a thread from executor.
     *
     * @param action The DatabaseAction to run
     */
    public void runQuery(final DatabaseAction action)
    {
        // Actions sent before the file is ready are dropped, not queued, so their callbacks never
        // run; after an I/O failure in the constructor this holds for every call.
        if (!databaseReady) {
            return;
        }
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Calls the parent's method, since this class's own override throws.
                SQLiteDatabase db = DictionaryDatabase.super.getReadableDatabase();
                action.run(db);
            }
        });
    }

    private class DatabaseUnzipTask extends AsyncTask<Object, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Object... arguments)
        {
            boolean success = false;
            InputStream input = (InputStream) arguments[0];
            File target = (File) arguments[1];
            String entryName = (String) arguments[2];

            ZipInputStream zipInput = null;
            FileOutputStream output = null;
            try {
                zipInput = new ZipInputStream(input);
                ZipEntry entry;

                while ((entry = zipInput.getNextEntry()) != null) {
                    // Only the entry named exactly like the database file is copied; if none
                    // matches, success stays false and no file is written.
                    if (entryName.equals(entry.getName())) {
                        // Creates the database directory, which may not exist on first launch.
                        target.getParentFile().mkdirs();
                        output = new FileOutputStream(target);
                        byte[] buffer = new byte[1024];
                        int count;
                        while ((count = zipInput.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                        }
                        output.close();
                        success = true;
                        break;
                    }
                }
                zipInput.close();
            } catch (IOException e) {
                // Removes a partial file so the next launch sees it as missing and extracts again.
                target.delete();
            } finally {
                closeQuietly(output);
                closeQuietly(zipInput);
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            if (success) {
                // onPostExecute runs on the main thread; only a full extraction marks the database
                // ready.
                DictionaryDatabase.setReady(DictionaryDatabase.this, true);
            }
        }
    }

    /**
     * Static setter used by the inner task to flip the ready flag on the owning instance.
     */
    static void setReady(DictionaryDatabase database, boolean ready)
    {
        database.databaseReady = ready;
    }

    private static void closeQuietly(Closeable closeable)
    {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

}
