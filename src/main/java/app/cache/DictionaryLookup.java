package app.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class for querying the dictionary database with a simple interface.
 */
public class DictionaryLookup
{

    DictionaryDatabase database;
    final Handler handler;

    public interface LookupCallback
    {
        void onResults(Iterator<WordEntry> results);
    }

    public class WordEntry
    {

        public String simplified;
        public String traditional;
        public String pinyin;
        public String meaning;

        public WordEntry(String simplified, String traditional, String pinyin, String meaning)
        {
            this.simplified = simplified;
            this.traditional = traditional;
            this.pinyin = pinyin;
            this.meaning = meaning;
        }
    }

    public DictionaryLookup(Context context)
    {
        this.database = DictionaryDatabase.getInstance(context);
        // Bound to the main looper so results reach the UI thread whichever thread builds this
        // object.
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Asynchronously looks up each character in the given word and returns the result.
     *
     * @param word     The word of which to look up each character.
     * @param callback A callback to be called after the query finishes. Will be called on
     *                 the main thread.
     */
    public void lookupEachCharacter(final String word, final LookupCallback callback)
    {

        // Queries run on the database's single worker thread. If the dictionary is not ready yet,
        // runQuery drops the action and the callback is never called.
        database.runQuery(new DictionaryDatabase.DatabaseAction()
        {
            @Override
            public void run(SQLiteDatabase db)
            {
                try {
                    final List<WordEntry> results = new ArrayList<>();
                    // An empty word runs no query and delivers an empty iterator.
                    int len = word.length();
                    for (int i = 0; i < len; ++i) {
                        // One query per char of the word, matched against the
                        // traditional-character column only. Results from all characters are
                        // appended in word order, so "AB" yields A's rows then B's, and a repeated
                        // character is queried and listed again.
                        Cursor cursor = db.query("ZCRDICTIONARYWORD",
                                new String[]{
                                        "ZSCHANZI",
                                        "ZTCHANZI",
                                        "ZPINYIN",
                                        "ZMEANING",
                                },
                                "ZTCHANZI = ?",
                                new String[]{word.substring(i, i + 1)},
                                null, null, null, null);
                        readEntries(cursor, results);
                    }
                    // The handler runs on the main looper, so the callback sees the finished list
                    // on the main thread.
                    postResults(callback, results);
                } catch (SQLiteException e) {
                    postResults(callback, new ArrayList<WordEntry>());
                    return;
                }
            }
        });
    }

    /**
     * Asynchronously looks up definitions for the given word or phrase and returns the result.
     *
     * @param word     The word to look up.
     * @param callback A callback to be called after the query finishes. Will be called on
     *                 the main thread.
     */
    public void lookup(final String word, final LookupCallback callback)
    {
        // The whole string is matched exactly against the traditional-character column; an empty
        // list is still delivered when nothing matches.
        database.runQuery(new DictionaryDatabase.DatabaseAction()
        {
            @Override
            public void run(SQLiteDatabase db)
            {
                try {
                    Cursor cursor = db.query("ZCRDICTIONARYWORD",
                            new String[]{
                                    "ZSCHANZI",
                                    "ZTCHANZI",
                                    "ZPINYIN",
                                    "ZMEANING",
                            },
                            "ZTCHANZI = ?",
                            new String[]{word},
                            null, null, null, null);
                    final List<WordEntry> results = new ArrayList<>();
                    readEntries(cursor, results);
                    postResults(callback, results);
                } catch (SQLiteException e) {
                    Log.d("DB", e.toString());
                    postResults(callback, new ArrayList<WordEntry>());
                    return;
                }
            }
        });
    }

    /**
     * Adds each row's simplified, traditional, pinyin and meaning to results, and closes the
     * cursor even when a read fails.
     */
    private void readEntries(Cursor cursor, List<WordEntry> results)
    {
        try {
            while (cursor.moveToNext()) {
                String simplified = cursor.getString(0);
                String traditional = cursor.getString(1);
                String pinyin = cursor.getString(2);
                String meaning = cursor.getString(3);
                results.add(new WordEntry(simplified, traditional, pinyin, meaning));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Hands the results to the callback through the main-looper handler.
     */
    private void postResults(final LookupCallback callback, final List<WordEntry> results)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onResults(results.iterator());
            }
        });
    }

}
