/*
 * Saves and loads session values as JSON files, one file per Entry constant, kept in a "Session"
 * folder under the app's private files directory. One shared instance holds the application
 * context. For load and save, Entry supplies the file, and for load it also supplies the Jackson
 * type the file is read back as. clear deletes the whole folder, and the next load or save creates
 * it again. Read and write failures are logged and reported rather than thrown.
 */
package org.pridara.duchinese.services.storage;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.pridara.duchinese.models.DocumentOpenSettings;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.DocumentWrapper;
import org.pridara.duchinese.models.json.ListDocument;
import org.pridara.duchinese.models.json.ReadingList;

import app.content2.JsonMapper;
import app.content2.Logger;

public class SessionStore {

    private Context mContext;
    private static SessionStore sInstance;

    /**
     * Synchronized so that two threads calling at the same time get one instance. It keeps the
     * application context, so passing an activity does not tie the store to that activity's
     * lifetime.
     */
    public static synchronized SessionStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SessionStore(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Static, so it works without an instance. It removes every saved entry at once.
     */
    public static void clear(Context context) {
        File dir = new File(context.getFilesDir(), "Session");
        Logger.logDebug("SessionStore::clear");
        deleteRecursively(dir);
    }

    /**
     * Children are deleted before their directory because File.delete does not remove a directory
     * that still has contents.
     */
    private static void deleteRecursively(File f) {
        if (f.isDirectory()) {
            for (File c : f.listFiles())
                deleteRecursively(c);
        }
        f.delete();
    }

    private SessionStore(Context context) {
        mContext = context;
    }

    @SuppressWarnings("unchecked")
    public <T> T load(Entry entry) {
        File file = Entry.fileFor(entry, mContext);
        if (file == null) {
            Logger.recordException(new RuntimeException("SessionStore#load: File not found for " + entry));
            return null;
        }

        // The entry's declared type drives deserialization, so generic element types such as
        // ListDocument inside a List are restored.
        TypeReference<?> type = entry.getEntryType();

        Object retval = null;
        try {
            retval = JsonMapper.reader()
                    .forType(type)
                    .readValue(file);
            return (T)retval;
        } catch (IOException e) {
            Logger.logDebug("SessionStore#load: No cache found for " + entry);
            Logger.recordException(e);
            return null;
        }
    }

    /**
     * The data is not checked against getEntryType, so saving a different shape makes a later load
     * fail or return an unexpected type.
     */
    public <T> void save(Entry entry, T data) {
        File file = Entry.fileFor(entry, mContext);
        if (file == null) {
            Logger.recordException(new RuntimeException("SessionStore#save: File not found for " + entry));
            return;
        }

        ObjectWriter writer = JsonMapper.writer();
        try {
            writer.writeValue(file, data);
        } catch (IOException e) {
            Logger.logDebug("SessionStore#save: Failed to save " + entry);
            Logger.recordException(e);
        }
    }

    /**
     * Each constant's name becomes its file name, so renaming a constant makes new reads and
     * writes use a new file.
     */
    public enum Entry {
        CourseLessons,
        Section,
        ReadingList,
        DocumentOpenSettings,
        ParentCollectionDocuments,
        LessonList,
        SearchResults,
        MarkedReadList;

        static File fileFor(Entry entry, Context context) {
            return entry.getFile(context);
        }

        private File getFile(Context context) {
            if (context == null) {
                return null;
            }
            File dir = getFilesDir(context);
            String fileName = getFileName();
            return new File(dir, fileName);
        }

        private String getFileName() {
            // For example, ReadingList is stored as "ReadingList.json".
            return toString() + ".json";
        }

        private File getFilesDir(Context context) {
            File dir = new File(context.getFilesDir(), "Session");
            // Creates the folder on first use and again after clear has removed it.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        }

        public TypeReference<?> getEntryType() {
            // Each call builds a new anonymous TypeReference, which keeps the generic argument at
            // runtime. LessonList, SearchResults and MarkedReadList share one document-list type.
            switch (this) {
                case CourseLessons:
                    return new TypeReference<List<ListDocument>>() {};
                case Section:
                    return new TypeReference<Content.ListableSection>() {};
                case ReadingList:
                    return new TypeReference<ReadingList>() {};
                case DocumentOpenSettings:
                    return new TypeReference<DocumentOpenSettings>() {};
                case ParentCollectionDocuments:
                    return new TypeReference<List<ListDocument>>() {};
                case LessonList:
                case SearchResults:
                case MarkedReadList:
                    return new TypeReference<List<DocumentWrapper.Document>>() {};
                default:
                    // Not reached for the constants shown, since each one returns above.
                    return null;
            }
        }
    }
}
