/*
 * Keeps downloaded lesson and course media in one folder under the app's files directory, fetches
 * what is missing, and serves it back as paths, bitmaps, bytes or strings. Collections and
 * documents map to keys with a C__ or D__ prefix, and each key maps to fixed file names by
 * extension in that folder. Prefetch methods add the key to the shared pending set and start one
 * fetch per missing file; a failed fetch reschedules itself while its key is still pending. Audio
 * and card text are first looked up in LessonCache by fingerprint, and removeDocument copies them
 * back there before deleting the local copies.
 */
package app.content2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.system.ErrnoException;
import android.system.OsConstants;

import app.cache.LessonCache;
import app.cache.PendingTasks;
import app.net.ApiClient;
import app.net.DownloadTask;
import app.net.StringRequest;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.pridara.duchinese.models.json.CRCollection;
import org.pridara.duchinese.models.json.JsonFavorite;
import org.pridara.duchinese.models.json.ListDocument;
import org.pridara.duchinese.models.json.Studiable;

public class MediaCache {

    /**
     * Keys with prefetches in progress; every network callback checks it, so removing a key
     * (removeDocument, removeCollection, clearAll) makes late responses and scheduled retries for
     * that key do nothing.
     */
    private final HashSet<String> pending;
    private final Context appContext;
    /**
     * Single shared instance created lazily by getInstance.
     */
    private static MediaCache instance = null;

    /**
     * Keeps the application context instead of the one passed in, so the long-lived singleton does
     * not hold a shorter-lived context such as an activity.
     */
    private MediaCache(Context context) {
        appContext = context.getApplicationContext();
        pending = new HashSet<>();
    }

    /**
     * Synchronized so that two first calls cannot create two instances; later calls ignore the
     * context argument and return the existing instance.
     */
    public static synchronized MediaCache getInstance(Context context) {
        if(instance == null) {
            instance = new MediaCache(context);
        }

        return instance;
    }

    private String jsonFileName(String identifier) {
        return String.format("%s.json", identifier);
    }

    /**
     * Example: key "D__abc" gives "<filesDir>/DuDownloads/D__abc.json"; the other path helpers
     * follow the same pattern with .crd, .mp3 and .png.
     */
    private String jsonPath(String identifier) {
        return String.format("%s/%s", getDownloadDir(), jsonFileName(identifier));
    }

    private String crdFileName(String identifier) {
        return String.format("%s.crd", identifier);
    }

    private String crdPath(String identifier) {
        return String.format("%s/%s", getDownloadDir(), crdFileName(identifier));
    }

    private String audioFileName(String identifier) {
        return String.format("%s.mp3", identifier);
    }

    private String audioPath(String identifier) {
        return String.format("%s/%s", getDownloadDir(), audioFileName(identifier));
    }

    private String imageFileName(String identifier) {
        return String.format("%s.png", identifier);
    }

    private String imagePath(String identifier) {
        return String.format("%s/%s", getDownloadDir(), imageFileName(identifier));
    }

    public static String collectionKey(CRCollection collection) {
        return collectionKey(collection.getIdentifier());
    }

    /**
     * Example: identifier "abc" gives "C__abc"; the prefix keeps a collection's image file apart
     * from a document's image file with the same identifier.
     */
    public static String collectionKey(String identifier) {
        return String.format("C__%s", identifier);
    }

    public static String documentKey(ListDocument document) {
        return documentKey(document.getIdentifier());
    }

    public static String documentKey(String identifier) {
        return String.format("D__%s", identifier);
    }

    /**
     * Creates the folder on every call if it is absent, so each path built from it points into an
     * existing directory.
     */
    private String getDownloadDir() {
        String dirPath = appContext.getFilesDir().getAbsolutePath() + File.separator + "DuDownloads";
        File downloadDir = new File(dirPath);
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        return downloadDir.getAbsolutePath();
    }

    /**
     * True only when the exception's cause is an ErrnoException with ENOSPC; the write helpers
     * rethrow only this case, and the fetch callbacks turn it into onError.
     */
    public static boolean isDiskFull(IOException error) {
        return error.getCause() instanceof ErrnoException && ((ErrnoException) error.getCause()).errno == OsConstants.ENOSPC;
    }

    /**
     * Downloads only the large image; returns early when the collection has no large image URL.
     */
    public void prefetchCollectionImage(CRCollection collection) {
        if(collection.getLargeImageUrl() == null) {
            return;
        }

        final String key = collectionKey(collection);
        // onSuccess clears the pending key so the collection can be prefetched again and tells the
        // library a download finished; onError leaves the key pending and reports a no-space
        // condition for the course.
        PrefetchCallback callback = new PrefetchCallback() {
            @Override
            public void onSuccess() {
                pending.remove(key);
                refreshLibrary();
            }

            @Override
            public void onError() {
                recordFavorite(collection.getIdentifier(), null);
            }
        };

        // A second call for a key that is already pending starts no second download.
        if(pending.contains(key)) {
            return;
        }

        pending.add(key);
        fetchImage(key, collection.getLargeImageUrl(), 0, callback);
    }

    public void prefetchDocument(ListDocument document, boolean needsImage) {
        prefetchDocument(document, needsImage, null);
    }

    /**
     * collectionId is used only to report a full disk; with no collectionId, the report names the
     * lesson itself.
     */
    public void prefetchDocument(ListDocument document, boolean needsImage, final String collectionId) {
        // Returns without fetching when card or audio URL is missing, or when an image is needed
        // and the document has no large image URL.
        if(document.getCrdUrl() == null || document.getAudioUrl() == null || (needsImage && document.getLargeImageUrl() == null)) {
            return;
        }

        final String key = documentKey(document);
        // One callback is shared by up to four parallel fetches, and each fetch calls onSuccess
        // when it finishes.
        PrefetchCallback callback = new PrefetchCallback() {
            @Override
            public void onSuccess() {
                // Only the fetch that completes the last required file passes this check, so
                // pending is cleared, the LessonCache copy is removed and the library is refreshed
                // once all parts are present.
                if(isDocumentComplete(document, needsImage)) {
                    pending.remove(key);
                    LessonCache lessonCache = LessonCache.getInstance(appContext);
                    if(lessonCache != null) {
                        lessonCache.removeLesson(document);
                    }
                    refreshLibrary();
                }
            }

            @Override
            public void onError() {
                // The lesson identifier takes precedence in recordFavorite, so the report is typed
                // as a lesson even when collectionId is given.
                recordFavorite(collectionId, document.getIdentifier());
            }
        };

        if(pending.contains(key)) {
            return;
        }

        // The key is added before any fetch starts because every fetch callback requires it to be
        // pending.
        pending.add(key);

        // Only files not yet on disk are fetched; vocabulary is skipped entirely when the document
        // has no vocabulary URL.
        if(needsImage && !hasImage(key)) {
            fetchImage(key, document.getLargeImageUrl(), 0, callback);
        }

        if(!hasCrd(key)) {
            fetchCrd(document, 0, callback);
        }

        if(!hasAudio(key)) {
            fetchAudio(document, 0, callback);
        }

        if(document.getVocabularyUrl() != null && !hasJson(key)) {
            fetchVocab(document, 0, callback);
        }
    }

    private void refreshLibrary() {
        DownloadNotifier.postDownloadFinished();
    }

    /**
     * Picks the lesson type when documentId is set, else the course type when collectionId is set,
     * and posts a no-space-left notice for it; with both null nothing is posted.
     */
    private void recordFavorite(final String collectionId, final String documentId) {
        JsonFavorite.DocumentType type;
        String documentIdentifier;
        if(documentId != null) {
            type = JsonFavorite.DocumentType.LESSON;
            documentIdentifier = documentId;
        } else if(collectionId != null) {
            type = JsonFavorite.DocumentType.COURSE;
            documentIdentifier = collectionId;
        } else {
            return;
        }

        DownloadNotifier.postNoSpaceLeft(documentIdentifier, type);
    }

    /**
     * Adds the vocabulary JSON requirement to isDocumentCached, but only for documents that have a
     * vocabulary URL.
     */
    public boolean isDocumentComplete(ListDocument document, boolean needsImage) {
        if(!isDocumentCached(document.getIdentifier(), needsImage)) {
            return false;
        } else if(document.getVocabularyUrl() != null) {
            return hasJson(documentKey(document));
        } else {
            return true;
        }
    }

    /**
     * Checks non-empty audio and card files, plus an image file when needsImage is true; it cannot
     * check vocabulary because it has only an identifier.
     */
    public boolean isDocumentCached(String identifier, boolean needsImage) {
        final String key = documentKey(identifier);

        if(needsImage) {
            return hasAudio(key) && hasCrd(key) && hasImage(key);
        } else {
            return hasAudio(key) && hasCrd(key);
        }
    }

    /**
     * Returns the image path only when the file exists, else null.
     */
    public String getCollectionPath(CRCollection collection) {
        final String imgPath = imagePath(collectionKey(collection));
        File imgFile = new File(imgPath);
        if(imgFile.exists()) {
            return imgPath;
        } else {
            return  null;
        }
    }

    public String getDocumentPath(String identifier) {
        final String imgPath = imagePath(documentKey(identifier));
        File imgFile = new File(imgPath);
        if(imgFile.exists()) {
            return imgPath;
        } else {
            return null;
        }
    }

    public boolean hasCollectionImage(CRCollection collection) {
        final String imgPath = imagePath(collectionKey(collection));
        return new File(imgPath).exists();
    }

    public Bitmap getBitmap(ListDocument document) {
        return loadBitmap(documentKey(document));
    }

    /**
     * Uses the collection key, unlike getDocumentBitmap, so this loads a course image for the
     * given identifier.
     */
    public Bitmap getBitmap(String identifier) {
        return loadBitmap(collectionKey(identifier));
    }

    public Bitmap getDocumentBitmap(String identifier) {
        return loadBitmap(documentKey(identifier));
    }

    /**
     * Returns null when the PNG is missing, cannot be opened, or cannot be decoded.
     */
    public Bitmap loadBitmap(String key) {
        if(appContext == null) {
            return null;
        }

        final String imgPath = imagePath(key);
        File imageFile = new File(imgPath);
        if(!imageFile.exists()) {
            return null;
        }

        // The try-with-resources closes the stream; any exception, including a decode failure,
        // yields null.
        try (FileInputStream fis = new FileInputStream(imageFile)) {
            return BitmapFactory.decodeStream(fis);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uri.parse on a plain file path gives a URI with no scheme; the file is not checked for
     * existence.
     */
    public Uri getAudioUri(String identifier) {
        final String key = documentKey(identifier);
        return Uri.parse(audioPath(key));
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks; returns null if the file is missing or
     * any read fails.
     */
    public byte[] readAudioBytes(String identifier) {
        final String key = documentKey(identifier);
        final String audioPath = audioPath(key);

        int bufferSize = 1024;
        File audioFile = new File(audioPath);
        if(!audioFile.exists()) {
            return null;
        }

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        try (FileInputStream fis = new FileInputStream(audioFile)) {
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            while ((len = fis.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        } catch (Exception e){
            return null;
        }

        return byteBuffer.toByteArray();
    }

    public String readJson(String identifier) {
        final String key = documentKey(identifier);
        StringBuilder json = new StringBuilder();
        String jsonPath = jsonPath(key);
        File jsonFile = new File(jsonPath);
        if(!jsonFile.exists()) {
            return null;
        }

        try (
            FileInputStream stream = new FileInputStream(jsonFile);
            InputStreamReader inputStreamReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(inputStreamReader)
        ) {
            // A failure while reading returns null, while the outer catch covers opening or
            // closing the file.
            try {
                char[] buf = new char[1024];
                int n;
                while((n = reader.read(buf)) != -1) {
                    json.append(new String(buf, 0, n));
                }
            } catch (Exception e) {
                return null;
            }
        } catch (IOException e) {
            // Failing to open or close the file yields the text read so far
        }

        return json.toString();
    }

    /**
     * Decodes the card file as UTF-8, matching writeCrd; unlike readJson, any IOException,
     * including one on open or close, returns null.
     */
    public String readCrd(String identifier) {
        final String key = documentKey(identifier);
        StringBuilder crd = new StringBuilder();
        String crdPath = crdPath(key);
        File crdFile = new File(crdPath);
        if(!crdFile.exists()) {
            return null;
        }

        try (
                FileInputStream stream = new FileInputStream(crdFile);
                InputStreamReader inputStreamReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(inputStreamReader)
        ) {
            char[] buf = new char[1024];
            int n;
            while((n = reader.read(buf)) != -1) {
                crd.append(new String(buf, 0, n));
            }
        } catch (IOException e) {
            return null;
        }

        return crd.toString();
    }

    /**
     * Deletes every file in the download folder whose name is not on the keep list built from
     * keptObjects; an empty list deletes all files.
     */
    public void pruneFiles(List<Studiable> keptObjects) {
        Set<String> permittedFiles = new HashSet<>();
        for(Studiable studiable : keptObjects) {
            // A collection keeps only its image; a document keeps its image, card, audio and JSON
            // names, for example D__abc.png, D__abc.crd, D__abc.mp3 and D__abc.json. Other
            // Studiable types add nothing.
            if(studiable instanceof CRCollection) {
                CRCollection collection = (CRCollection) studiable;
                permittedFiles.add(imageFileName(collectionKey(collection)));

            } else if(studiable instanceof ListDocument) {
                ListDocument document = (ListDocument) studiable;
                final String key = documentKey(document);
                permittedFiles.add(imageFileName(key));
                permittedFiles.add(crdFileName(key));
                permittedFiles.add(audioFileName(key));
                permittedFiles.add(jsonFileName(key));
            }
        }

        File dir = new File(getDownloadDir());
        if(dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Matching is by exact file name, so files for keys not derived from
                    // keptObjects are removed.
                    if (!permittedFiles.contains(file.getName())) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Removes every file in the download folder and forgets all pending keys, which stops
     * outstanding fetches from writing or retrying.
     */
    public void clearAll() {
        String dirPath = getDownloadDir();
        File downloadDir = new File(dirPath);

        if (downloadDir.exists()) {
            File[] files = downloadDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }

        pending.clear();
    }

    public void removeDocument(ListDocument document) {
        final String key = documentKey(document);
        // Clearing pending first makes any in-flight download or retry for this document stop
        // before its files are deleted.
        pending.remove(key);
        final String audioPath = audioPath(key);
        final String crdPath = crdPath(key);
        final String imgPath = imagePath(key);
        final String jsonPath = jsonPath(key);
        File audioFile = new File(audioPath);
        File crdFile = new File(crdPath);
        File imgFile = new File(imgPath);
        File jsonFile = new File(jsonPath);

        // Audio and card text are copied into LessonCache before deletion so a later prefetch can
        // restore them from the cache without a network request.
        if(audioFile.exists()) {
            uploadAudio(document, audioFile);
            audioFile.delete();
        }

        if(crdFile.exists()) {
            uploadCrd(document);
            crdFile.delete();
        }

        if(imgFile.exists()) {
            imgFile.delete();
        }

        if(jsonFile.exists()) {
            jsonFile.delete();
        }
    }

    public void removeCollection(CRCollection collection) {
        final String key = collectionKey(collection);
        pending.remove(key);
        final String imgPath = imagePath(key);
        File imgFile = new File(imgPath);
        if(imgFile.exists()) {
            imgFile.delete();
        }
    }

    /**
     * Stores the local card text in LessonCache under the document's identifier and card
     * fingerprint; does nothing if the file cannot be read or there is no cache.
     */
    private void uploadCrd(ListDocument document) {
        String crd = readCrd(document.getIdentifier());
        LessonCache lessonCache = LessonCache.getInstance(appContext);
        String identifier = document.getIdentifier();
        String fingerprint = document.getCrdFingerprint();

        if(crd != null && lessonCache != null) {
            lessonCache.writeCrd(identifier, fingerprint, crd);
        }
    }

    /**
     * Copies the local audio file into a new LessonCache entry for the document's audio
     * fingerprint, skipping the copy when that entry already exists.
     */
    private void uploadAudio(ListDocument document, File audioFile) {
        LessonCache lessonCache = LessonCache.getInstance(appContext);
        if(lessonCache == null) {
            return;
        }

        LessonCache.AudioEntry audioEntry = lessonCache.audioEntry(document.getIdentifier(), document.getAudioFingerprint());
        if(audioEntry.exists()) {
            return;
        }

        // A null editor means the entry cannot be edited now, so the copy is skipped.
        DiskLruCache.Editor editor = audioEntry.startEdit();
        if(editor == null) {
            return;
        }

        int bufferSize = 1024;
        try {
            // Writes to value index 0 of the DiskLruCache entry.
            OutputStream os = editor.newOutputStream(0);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(audioFile);
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                while ((len = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
            } catch (Exception e) {
                // Couldn't seem to open or read the old file
                editor.abort();
                // Returning here skips commit, so the aborted entry is not published.
                return;
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }

                    if (os != null) {
                        os.flush();
                        os.close();
                    }
                } catch (IOException e) {
                    // Errors while closing are ignored
                }
            }

            // Commit runs after the finally block has flushed and closed the output stream, so the
            // committed entry holds the full copy.
            editor.commit();
        } catch( IOException e) {
            // Couldn't open or commit the cache entry
            return;
        }
    }

    /**
     * Copies a LessonCache audio entry into the download folder's mp3 file; only a full disk
     * propagates, other IO errors are logged and the method returns normally.
     */
    private void writeAudio(String key, LessonCache.AudioEntry audioEntry) throws IOException {
        final String audioPath = audioPath(key);
        File audioFile = new File(audioPath);
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(audioFile);
            inputStream = audioEntry.openStream();
            // If the entry yields no stream, an empty file is left, which hasAudio treats as
            // missing because its length is 0.
            if (inputStream != null) {
                int read = 0;
                byte[] buffer = new byte[1024];
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            Logger2.logException(e);

            // Rethrowing lets the calling fetch report the full disk through onError.
            if(isDiskFull(e)) {
                throw e;
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }

            } catch (IOException e) {
                Logger2.logException(e);
            }
        }
    }

    /**
     * Overwrites the card file; as in the other write helpers, only a full disk is rethrown and
     * other failures are logged.
     */
    private void writeCrd(String key, String crd) throws IOException {
        final String crdPath = crdPath(key);
        File crdFile = new File(crdPath);
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(crdFile);
            // getBytes uses the platform default charset, which is UTF-8 on Android and matches
            // the UTF-8 decoding in readCrd.
            output.write(crd.getBytes());

        } catch ( IOException e) {
            Logger2.logException(e);

            if(isDiskFull(e)) {
                throw e;
            }
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }

            } catch (IOException e) {
                Logger2.logException(e);
            }
        }
    }

    /**
     * Saves the fetched bitmap as a PNG in the download folder, replacing any earlier file for the
     * key.
     */
    private void writeImage(String key, ImageLoader.ImageContainer imageContainer) throws IOException {
        final String imgPath = imagePath(key);
        File imgFile = new File(imgPath);
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(imgFile);
            // With no bitmap, an empty file is created; fetchImage only calls this with a non-null
            // bitmap.
            if (imageContainer.getBitmap() != null) {
                Bitmap img = imageContainer.getBitmap();
                // PNG is lossless, so the quality value 100 has no effect on the output.
                img.compress(Bitmap.CompressFormat.PNG, 100, output);
            }

        } catch ( IOException e) {
            Logger2.logException(e);

            if(isDiskFull(e)) {
                throw e;
            }
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }

            } catch (IOException e) {
                Logger2.logException(e);
            }
        }
    }

    /**
     * Overwrites the vocabulary file with the response text as received; failures are handled as
     * in writeCrd.
     */
    private void writeJson(String key, String json) throws IOException {
        final String jsonPath = jsonPath(key);
        File jsonFile = new File(jsonPath);
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(jsonFile);
            output.write(json.getBytes());

        } catch ( IOException e) {
            Logger2.logException(e);

            if(isDiskFull(e)) {
                throw e;
            }
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }

            } catch (IOException e) {
                Logger2.logException(e);
            }
        }
    }

    /**
     * A zero-length file counts as missing, so an interrupted or empty write is fetched again;
     * hasCrd and hasJson use the same rule.
     */
    private boolean hasAudio(String key) {
        final String audioPath = audioPath(key);
        File audioFile = new File(audioPath);
        return audioFile.exists() && audioFile.length() > 0;
    }

    private boolean hasCrd(String key) {
        final String crdPath = crdPath(key);
        File crdFile = new File(crdPath);
        return crdFile.exists() && crdFile.length() > 0;
    }

    /**
     * Unlike the other checks, any existing image file counts, even an empty one.
     */
    private boolean hasImage(String key) {
        final String imgPath = imagePath(key);
        File imgFile = new File(imgPath);
        return imgFile.exists();
    }

    private boolean hasJson(String key) {
        final String jsonPath = jsonPath(key);
        File jsonFile = new File(jsonPath);
        return jsonFile.exists() && jsonFile.length() > 0;
    }

    /**
     * Serves the audio from LessonCache when the entry for its fingerprint exists, otherwise
     * downloads into that entry and copies it to the download folder.
     */
    private void fetchAudio(final ListDocument document, final int retryCount, final PrefetchCallback callback) {
        final String key = documentKey(document);
        LessonCache lessonCache = LessonCache.getInstance(appContext);
        if(lessonCache == null) {
            return;
        }

        LessonCache.AudioEntry audioEntry = lessonCache.audioEntry(document.getIdentifier(), document.getAudioFingerprint());
        // A cache hit is copied only while the key is still pending, so a removed document does
        // not get its file written back.
        if(audioEntry.exists()) {
            if(pending.contains(key)) {
                try {
                    writeAudio(key, audioEntry);
                } catch(IOException e) {
                    // A full disk reports through onError; onSuccess is still called, and it
                    // clears the pending key only when every required file is present.
                    callback.onError();
                }
                callback.onSuccess();
            }
        } else {
            DownloadTask.DownloadListener downloadListener = new DownloadTask.DownloadListener() {

                @Override
                public void onDownloaded(LessonCache.AudioEntry audioEntry) {
                    // The downloaded entry is copied to the local mp3 only while the key is
                    // pending and the entry is non-null.
                    if(pending.contains(key) && audioEntry != null) {
                        try {
                            writeAudio(key, audioEntry);
                        } catch (IOException e) {
                            callback.onError();
                        }
                        callback.onSuccess();
                    }
                }

                @Override
                public void onFinished(boolean success) {
                    // While the key is still pending, another fetchAudio with retryCount + 1 is
                    // scheduled after the ApiClient.retryTimeout delay; the next attempt checks
                    // the cache entry first.
                    if(!pending.contains(key)){
                        return;
                    }

                    long timeout = ApiClient.retryTimeout(retryCount + 1);
                    // The Handler runs the retry on the main looper.
                    new Handler(appContext.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchAudio(document, retryCount + 1, callback);
                        }
                    }, timeout);
                }

                @Override
                public void onProgress(float progress) {

                }
            };

            // PendingTasks.load receives the URL, the target cache entry and the listener for this
            // download.
            PendingTasks.load(document.getAudioUrl(), audioEntry, downloadListener);
        }
    }

    /**
     * Uses the LessonCache copy of the card text for this fingerprint when there is one, otherwise
     * issues a GET for the card URL.
     */
    private void fetchCrd(final ListDocument document, final int retryCount, final PrefetchCallback callback) {
        final String key = documentKey(document);
        LessonCache lessonCache = LessonCache.getInstance(appContext);
        if(lessonCache == null) {
            return;
        }

        final String fingerprint = document.getCrdFingerprint();
        // The lookup needs both the identifier and the fingerprint, so a card cached under an
        // older fingerprint is not used.
        String crdString = lessonCache.readCrd(document.getIdentifier(), fingerprint);
        if(crdString != null) {
            if(pending.contains(key)) {
                try {
                    writeCrd(key, crdString);
                } catch (IOException e) {
                    callback.onError();
                }
                callback.onSuccess();
            }
        } else {
            StringRequest request = new StringRequest(
                Request.Method.GET,
                document.getCrdUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // A response that arrives after the document was removed or cleared is
                        // discarded.
                        if(!pending.contains(key)){
                            return;
                        }

                        try {
                            writeCrd(key, s);
                        } catch (IOException e) {
                            callback.onError();
                        }
                        callback.onSuccess();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Retries use the same delay rule as audio and stop once the key is no
                        // longer pending.
                        if(!pending.contains(key)){
                            return;
                        }

                        // Resubmit request later
                        long timeout = ApiClient.retryTimeout(retryCount + 1);
                        new Handler(appContext.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fetchCrd(document, retryCount + 1, callback);
                            }
                        }, timeout);
                    }
                }
            );

            ApiClient.getInstance(appContext).addToRequestQueue(request);
        }
    }

    /**
     * A null URL starts no request and never calls the callback.
     */
    private void fetchImage(final String key, final String imageUrl, final int retryCount, final PrefetchCallback callback) {
        if(imageUrl != null) {
            ApiClient.getInstance(appContext).getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Each failure schedules another attempt with retryCount + 1 for as long as
                    // the key stays pending.
                    if(!pending.contains(key)){
                        return;
                    }

                    // Resubmit request later
                    long timeout = ApiClient.retryTimeout(retryCount + 1);
                    new Handler(appContext.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchImage(key, imageUrl, retryCount + 1, callback);
                        }
                    }, timeout);
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                    // Volley's ImageLoader may call onResponse first with no bitmap before the
                    // image is loaded; the null check waits for the call that carries the bitmap.
                    if(pending.contains(key) && imageContainer.getBitmap() != null) {
                        try {
                            writeImage(key, imageContainer);
                        } catch (IOException e) {
                            callback.onError();
                        }
                        callback.onSuccess();
                    }
                }
            });
        }
    }

    /**
     * Fetches the vocabulary JSON from the network every time, with no LessonCache lookup, and
     * retries on error while the key is pending.
     */
    private void fetchVocab(final ListDocument document, final int retryCount, final PrefetchCallback callback) {
        final String key = documentKey(document);
        StringRequest request = new StringRequest(
                Request.Method.GET,
                document.getVocabularyUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        if(!pending.contains(key)){
                            return;
                        }

                        try {
                            // The response body is stored unchanged as the document's .json file.
                            writeJson(key, s);
                        } catch (IOException e) {
                            callback.onError();
                        }
                        callback.onSuccess();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(!pending.contains(key)){
                            return;
                        }

                        // Resubmit request later
                        long timeout = ApiClient.retryTimeout(retryCount + 1);
                        new Handler(appContext.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fetchVocab(document, retryCount + 1, callback);
                            }
                        }, timeout);
                    }
                }
        );

        ApiClient.getInstance(appContext).addToRequestQueue(request);
    }

    /**
     * Completion hooks for prefetch fetches: onSuccess after each file fetch finishes, onError
     * when a write hits a full disk.
     */
    interface PrefetchCallback {
        void onSuccess();
        void onError();
    }
}
