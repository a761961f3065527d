/*
 * Keeps raw course and story JSON in a disk LRU cache under the app cache directory, one string
 * value per entry, keyed by a type letter plus the identifier. The single instance is opened
 * lazily with a 3 MB limit. Reads return null on a miss, an unsupported type or an I/O error, and
 * getDocuments parses the cached JSON into list documents.
 */
package app.cache;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;

import com.jakewharton.disklrucache.DiskLruCache;

import lessons.ListDocumentParser;
import org.pridara.duchinese.models.json.CRCollection;
import org.pridara.duchinese.models.json.ListDocument;

public class CourseLessonCache
{

    private DiskLruCache cache;

    private CourseLessonCache()
    {
    }

    private static CourseLessonCache instance;

    public static synchronized CourseLessonCache getInstance(Context context)
    {
        if (instance == null) {
            instance = new CourseLessonCache();
            File cacheDirectory = new File(context.getCacheDir(), "courseLessons");
            try {
                // supporting max 3 MB of course JSON data
                instance.cache = DiskLruCache.open(cacheDirectory, 0, 1, 3 * 1024 * 1024);
            } catch (IOException e) {
                // Resets the instance so a later call retries opening; this call returns null,
                // which callers must handle.
                instance = null;
                return null;
            }
        }
        return instance;
    }

    /**
     * For example STORY with identifier "42" gives key "m42" and COURSE gives "c42"; any other
     * type gives null, and get and put then do nothing.
     */
    private String buildKey(CRCollection.Type type, String identifier)
    {
        String typePrefix = null;
        switch (type) {
            case STORY:
                typePrefix = "m";
                break;
            case COURSE:
                typePrefix = "c";
                break;
            default:
                break;
        }
        return typePrefix != null ?  typePrefix + identifier : null;
    }

    public void clear()
    {
        try {
            // delete closes the cache and removes its files; the instance is dropped only on
            // success, so the next getInstance reopens an empty cache.
            cache.delete();
        } catch (IOException e) {
            return;
        }
        instance = null;
    }

    public String getCachedJson(CRCollection.Type type, String identifier)
    {
        String key = buildKey(type, identifier);
        if (key == null) {
            return null;
        }
        try {
            DiskLruCache.Snapshot snapshot = cache.get(key);
            if (snapshot != null) {
                return snapshot.getString(0);
            }
        } catch (IOException e) {
        }
        return null;
    }

    public List<ListDocument> getDocuments(CRCollection.Type type, String identifier)
    {
        String json = getCachedJson(type, identifier);
        return json != null ? ListDocumentParser.parse(json) : null;
    }

    public void put(CRCollection.Type type, String identifier, String source)
    {
        String key = buildKey(type, identifier);
        if (key != null) {
            DiskLruCache.Editor editor = null;
            try {
                // edit returns null while another edit of the same key is open, in which case this
                // value is silently not written.
                editor = cache.edit(key);
                if (editor != null) {
                    editor.set(0, source);
                    editor.commit();
                }
            } catch (IOException e) {
                if (editor != null) {
                    try {
                        // Aborting releases the key's edit lock so later puts can write it.
                        editor.abort();
                    } catch (IOException | IllegalStateException ignored) {
                    }
                }
            }
        }
    }

}
