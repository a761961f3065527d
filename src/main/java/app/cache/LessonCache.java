/*
 * Stores per-lesson text and audio in a DiskLruCache in a "lessons" folder under the app's files
 * directory, with one value per entry. Keys are built as prefix-identifier-fingerprint, so a new
 * fingerprint writes a new entry and the old one stays until eviction or removeLesson. A single
 * instance is shared, and I/O errors are swallowed and reported as null or as a skipped write.
 */
package app.cache;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.IOException;

import com.jakewharton.disklrucache.DiskLruCache;

import org.pridara.duchinese.models.json.ListDocument;

public class LessonCache {

    private static LessonCache instance;
    private DiskLruCache diskCache;

    /**
     * An inner class, not static, so it can reach the outer cache; each call opens a fresh
     * snapshot instead of holding one.
     */
    public class AudioEntry {
        private final String lessonId;
        private final String audioFingerprint;

        private String cacheKey() {
            return buildKey("audio", this.lessonId, this.audioFingerprint);
        }

        private DiskLruCache.Snapshot openSnapshot() {
            try {
                return diskCache.get(this.cacheKey());
            } catch (IOException | IllegalStateException e) {
                return null;
            }
        }

        /**
         * Returns null when the edit cannot be opened, so callers must check before writing audio.
         */
        public DiskLruCache.Editor startEdit() {
            try {
                return diskCache.edit(this.cacheKey());
            } catch (IOException | IllegalStateException e) {
                return null;
            }
        }

        /**
         * The returned stream belongs to a snapshot that is not closed here; null means no entry
         * or a cache error.
         */
        public InputStream openStream() {
            DiskLruCache.Snapshot snapshot = this.openSnapshot();
            if (snapshot != null) {
                return snapshot.getInputStream(0);
            } else {
                return null;
            }
        }

        /**
         * The snapshot is closed at once, since only its presence matters.
         */
        public boolean exists() {
            DiskLruCache.Snapshot snapshot = this.openSnapshot();
            if (snapshot != null) {
                snapshot.close();
                return true;
            }
            return false;
        }

        private AudioEntry(String lessonId, String audioFingerprint) {
            this.lessonId = lessonId;
            this.audioFingerprint = audioFingerprint;
        }
    }

    public static synchronized LessonCache getInstance(Context context) {
        if (instance == null) {
            instance = new LessonCache();
            File cacheDir = new File(context.getFilesDir(), "lessons");
            try {
                // Opened with app version 0, one value per key and a 50*1024*1024 = 52,428,800
                // byte limit.
                instance.diskCache = DiskLruCache.open(cacheDir, 0, 1, 50*1024*1024);
            } catch (IOException e) {
                // do not keep an instance without a disk cache
                instance = null;
                // Returns null and leaves no instance, so callers must handle null and the next
                // call tries to open the cache again.
                return null;
            }
        }
        return instance;
    }

    private String buildKey(String prefix, String identifier, String fingerprint) {
        // For example ("crd", "L1", "f9") gives "crd-L1-f9"; a null fingerprint becomes the text
        // "null".
        return prefix + '-' + identifier + '-' + fingerprint;
    }

    /**
     * Closes the cache and drops the singleton so the next getInstance opens it again; if close
     * throws, the old instance is kept.
     */
    public void clear() {
        try {
            this.diskCache.close();
            instance = null;
        } catch (IOException e) {}
    }

    /**
     * Returns null on a miss or on any cache error.
     */
    public String readCrd(String lessonId, String fingerprint) {
        String key = buildKey("crd", lessonId, fingerprint);
        DiskLruCache.Snapshot snapshot;
        try {
            snapshot = diskCache.get(key);
            if (snapshot != null) {
                return snapshot.getString(0);
            }
        } catch (IllegalStateException | IOException e) {}
        return null;
    }

    public String readVocab(String lessonId, String fingerprint) {
        String key = buildKey("vocab", lessonId, fingerprint);
        DiskLruCache.Snapshot snapshot;
        try {
            snapshot = diskCache.get(key);
            if (snapshot != null) {
                return snapshot.getString(0);
            }
        } catch (IllegalStateException | IOException e) {}
        return null;
    }

    public AudioEntry audioEntry(String lessonId, String fingerprint) {
        return new AudioEntry(lessonId, fingerprint);
    }

    public void writeCrd(String lessonId, String fingerprint, String content) {
        String key = buildKey("crd", lessonId, fingerprint);
        DiskLruCache.Editor editor;
        try {
            // edit returns null while another edit on the same key is open; the write is then
            // skipped silently.
            editor = diskCache.edit(key);
            if (editor == null) {
                return;
            }
            editor.set(0, content);
            editor.commit();
        } catch (IOException | IllegalStateException e) {}
    }

    public void writeVocab(String lessonId, String fingerprint, String content) {
        String key = buildKey("vocab", lessonId, fingerprint);
        DiskLruCache.Editor editor;
        try {
            editor = diskCache.edit(key);
            if (editor == null) {
                return;
            }
            editor.set(0, content);
            editor.commit();
        } catch (IOException | IllegalStateException e) {}
    }

    public void removeLesson(ListDocument lesson) {
        String identifier = lesson.getIdentifier();
        String crdFingerprint = lesson.getCrdFingerprint();
        String audioFingerprint = lesson.getAudioFingerprint();
        String vocabFingerprint = lesson.getVocabularyFingerprint();

        String crdKey = buildKey("crd", identifier, crdFingerprint);
        String audioKey = buildKey("audio", identifier, audioFingerprint);
        String vocabKey = buildKey("vocab", identifier, vocabFingerprint);

        // The crd and audio keys are removed even when their fingerprints are null; only the vocab
        // removal depends on a non-null fingerprint. An IOException on an earlier removal skips
        // the ones after it.
        try {
            diskCache.remove(crdKey);
            diskCache.remove(audioKey);

            if (vocabFingerprint != null) {
                diskCache.remove(vocabKey);
            }
        }
        catch (IOException e) {
        }
    }

    private LessonCache() {}
}
