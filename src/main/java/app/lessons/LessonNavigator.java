/*
 * Walks a playlist of documents and collections, where each collection contributes one entry per
 * lesson, and turns the current position into a LessonItem that can find its audio. The navigator
 * holds a collection index and a lesson index. next and previous move these indices with
 * wrap-around, release the old item, and keep stepping while the new item reports no audio.
 * getItem builds the item lazily from currentCollection or currentDocument. An item looks for its
 * lesson document in the downloaded favorites store, then the course lesson cache, then the
 * network, and writes a fetched list back to the cache before resolve reports the result to an
 * AudioCallback.
 */
package app.lessons;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;

import com.android.volley.Request;

import java.util.List;

import org.pridara.duchinese.models.UserManager;
import org.pridara.duchinese.models.json.CRCollection;
import org.pridara.duchinese.models.json.ListDocument;
import org.pridara.duchinese.models.json.Studiable;

import app.cache.CourseLessonCache;
import app.cache.FavoriteStore;
import app.cache.LessonCache;
import app.content2.MediaCache;
import app.content2.PinyinUtils;
import app.net.ApiClient;
import app.net.JsonNodeRequest;

import logging.ClientLogger;

/**
 * Coordinates fetching of lesson/document data so playback can move through a
 * playlist of mixed course and lesson objects.
 */
public class LessonNavigator {

    /**
     * Receives the outcome of resolve. onUri is called when the document's media is complete on
     * the device; otherwise onFound gets the lesson cache's audio entry (null when there is no
     * lesson cache) and the document. A failed lesson request calls onFound with both arguments
     * null.
     */
    public interface AudioCallback {
        void onFound(LessonCache.AudioEntry audioEntry, ListDocument document);

        void onUri(Uri audioUri);
    }

    /**
     * Result of requestLessons: onLoaded gets the parsed list, and onFailure covers a network
     * error or a parse that yields null.
     */
    private interface DocumentsCallback {
        void onLoaded(List<ListDocument> documents);

        void onFailure();
    }

    /**
     * A playable item: either a single document or one lesson of a collection.
     */
    public class LessonItem {

        /**
         * The document or collection this item was built from; resolve picks its path by checking
         * whether this is a CRCollection.
         */
        private final Studiable source;
        private final String title;
        private final String localImagePath;
        private final String largeImageUrl;
        private final String mediumImageUrl;
        private final CharSequence levels;
        /**
         * Lesson position within the collection, or -1 for a single-document item.
         */
        private final int index;
        /**
         * Set only by the collection constructor; null marks a single-document item in
         * getCollectionId, hasAudio and the title methods.
         */
        private CRCollection collection;
        /**
         * Lesson document of a collection item, filled from local stores at construction or later
         * by resolve; it stays null until one is found.
         */
        private ListDocument document;
        /**
         * Set only for single-document items, and preferred over document by the identifier, URL
         * and fingerprint getters.
         */
        private ListDocument overrideDocument;
        /**
         * Pending network request, kept so cancel can stop it; cleared when a response arrives.
         */
        private JsonNodeRequest request;
        /**
         * Once true, deliverDocument no longer calls the callback, so results arriving after
         * cancel are dropped.
         */
        private boolean cancelled = false;

        public LessonItem(Context context, ListDocument document) {
            MediaCache mediaCache = MediaCache.getInstance(context);
            this.source = document;
            this.index = -1;
            this.overrideDocument = document;
            this.title = overrideDocument.getTitle();
            this.levels = PinyinUtils.colorizeWords(context, new String[]{overrideDocument.getLevel()});
            this.localImagePath = mediaCache.getDocumentPath(overrideDocument.getIdentifier());
            this.largeImageUrl = overrideDocument.getLargeImageUrl();
            this.mediumImageUrl = overrideDocument.getThumbImageUrl();
        }

        public LessonItem(Context context, CRCollection collection, int lessonIndex) {
            MediaCache mediaCache = MediaCache.getInstance(context);
            this.source = collection;
            this.index = lessonIndex;
            this.collection = collection;
            this.title = this.collection.getTitle();
            String[] levels = this.collection.getLevels();
            if (levels != null) {
                this.levels = PinyinUtils.colorizeWords(context, levels);
            } else {
                this.levels = "";
            }
            this.localImagePath = mediaCache.getCollectionPath(this.collection);
            this.largeImageUrl = this.collection.getLargeImageUrl();
            // Falls back to the large image when the collection has no medium one.
            this.mediumImageUrl = this.collection.getMediumImageUrl() != null
                    ? this.collection.getMediumImageUrl()
                    : this.collection.getLargeImageUrl();
            // Tries the downloaded favorites first, then the lesson cache, so getters that read
            // document work before resolve runs; if both miss, document stays null and resolve
            // will request the lessons.
            ListDocument cached = loadFromDatabase(context, collection, lessonIndex);
            if (cached == null) {
                cached = loadFromCache(context, collection, lessonIndex);
            }
            if (cached != null) {
                this.document = cached;
            }
        }

        private List<ListDocument> parseDocuments(JsonNode collections) {
            return DocumentListJson.parseDocuments(collections);
        }

        /**
         * Reads the navigator's context, not a constructor argument. When the media cache holds
         * the complete document, the local audio Uri is passed on. Otherwise the lesson cache is
         * asked for an audio entry keyed by identifier and audio fingerprint.
         */
        private void deliverDocument(ListDocument document, AudioCallback callback) {
            final MediaCache mediaCache = MediaCache.getInstance(context);
            if (mediaCache.isDocumentComplete(document, false)) {
                final Uri audioUri = mediaCache.getAudioUri(document.getIdentifier());
                if (!cancelled) {
                    callback.onUri(audioUri);
                }
            } else {
                LessonCache cache = LessonCache.getInstance(context);
                if (cache != null) {
                    LessonCache.AudioEntry audioEntry =
                            cache.audioEntry(document.getIdentifier(), document.getAudioFingerprint());
                    if (!cancelled) {
                        callback.onFound(audioEntry, document);
                    }
                } else if (!cancelled) {
                    callback.onFound(null, document);
                }
            }
        }

        /**
         * Returns the lesson at lessonIndex from the cached list for this collection's type and
         * identifier, or null when the cache, the list or that position is missing; for example, a
         * list of 3 with lessonIndex 3 gives null.
         */
        private ListDocument loadFromCache(Context context, CRCollection collection,
                int lessonIndex) {
            ListDocument result = null;
            CourseLessonCache cache = CourseLessonCache.getInstance(context);
            if (cache != null) {
                final List<ListDocument> documents = cache.getDocuments(collection.getType(),
                        collection.getIdentifier());
                if (documents != null && documents.size() > lessonIndex) {
                    result = documents.get(lessonIndex);
                }
            }
            return result;
        }

        /**
         * Same lookup as loadFromCache but against the favorites store, and only when that store
         * reports the course as downloaded.
         */
        private ListDocument loadFromDatabase(Context context, CRCollection collection,
                int lessonIndex) {
            ListDocument result = null;
            FavoriteStore favoriteStore = FavoriteStore.getInstance(context);
            if (favoriteStore != null && favoriteStore.isCourseDownloaded(collection)) {
                List<ListDocument> documents = favoriteStore.collectionDocuments(collection);
                if (documents != null && documents.size() > lessonIndex) {
                    result = documents.get(lessonIndex);
                }
            }
            return result;
        }

        /**
         * Builds a GET for the given API path. It adds the ClientLogger client id as t and, for a
         * registered user, the uuid and token as user parameters. The request is queued at high
         * priority. With a null context or path it returns without ever calling the callback.
         */
        private void requestLessons(String path, final DocumentsCallback callback) {
            if (context == null || path == null) {
                return;
            }
            UserManager userManager = UserManager.getInstance(context);
            ApiClient apiClient = ApiClient.getInstance(context);
            final Uri.Builder builder = apiClient.buildUri(path);
            String timestampString = ClientLogger.getClientId(context);
            if (timestampString != null) {
                builder.appendQueryParameter("t", timestampString);
            }
            if (userManager.isRegistered()) {
                builder.appendQueryParameter("user[uuid]", userManager.getUuid());
                builder.appendQueryParameter("user[token]", userManager.getToken());
            }
            final JsonNodeRequest jsonRequest = new JsonNodeRequest(Request.Method.GET,
                    builder.toString(),
                    response -> onLessonsResponse(callback, response),
                    error -> callback.onFailure()) {

                @Override
                public Request.Priority getPriority() {
                    return Request.Priority.HIGH;
                }

            };
            // Stored before queuing so cancel can reach the request while it is in flight.
            request = jsonRequest;
            apiClient.addToRequestQueue(jsonRequest);
        }

        private void onLessonsResponse(final DocumentsCallback callback,
                final JsonNode response) {
            // Clears the pending request before handing on the parsed list; a null parse result
            // counts as a failure.
            request = null;
            List<ListDocument> documents = parseDocuments(response);
            if (documents != null) {
                callback.onLoaded(documents);
            } else {
                callback.onFailure();
            }
        }

        /**
         * Looks for the lesson in order: the document already held, the favorites store, the
         * lesson cache, then the network. Whichever source succeeds is kept in document, so later
         * calls reuse it. A fetched list shorter than index + 1, for example 2 lessons with index
         * 2, produces no callback. Single-document items go straight to deliverDocument.
         */
        public void resolve(final AudioCallback callback) {
            if (source instanceof CRCollection) {
                final CRCollection collection = (CRCollection) source;
                if (document != null) {
                    deliverDocument(document, callback);
                } else {
                    ListDocument loadedDocument = loadFromDatabase(context, collection, index);
                    if (loadedDocument != null) {
                        document = loadedDocument;
                        deliverDocument(document, callback);
                    } else {
                        loadedDocument = loadFromCache(context, collection, index);
                        if (loadedDocument != null) {
                            document = loadedDocument;
                            deliverDocument(document, callback);
                        } else {
                            requestLessons(collection.getLessonsPath(), new DocumentsCallback() {
                                @Override
                                public void onLoaded(final List<ListDocument> documents) {
                                    // The whole list is cached before delivery, so later items of
                                    // the same collection, and hasAudio, find it locally.
                                    cacheLessons(collection, documents);
                                    if (documents.size() > index) {
                                        document = documents.get(index);
                                        deliverDocument(document, callback);
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    callback.onFound(null, null);
                                }
                            });
                        }
                    }
                }
            } else {
                deliverDocument((ListDocument) source, callback);
            }
        }

        /**
         * Stores the whole lesson list as JSON under the collection's type and identifier, where
         * loadFromCache, hasAudio and currentDocument read it back. Nothing is stored without a
         * context or when serialization returns null.
         */
        public void cacheLessons(CRCollection collection, List<ListDocument> documents) {
            if (context == null) {
                return;
            }
            CourseLessonCache cache = CourseLessonCache.getInstance(context);
            if (cache != null) {
                String json = DocumentListJson.serializeDocuments(documents);
                if (json != null) {
                    cache.put(collection.getType(), collection.getIdentifier(), json);
                }
            }
        }

        /**
         * Stops any pending request and marks the item cancelled. The flag is never reset, so the
         * navigator gets a fresh item from getItem after release.
         */
        public void cancel() {
            if (request != null) {
                request.cancel();
                request = null;
            }
            cancelled = true;
        }

        public String getAudioFingerprint() {
            // A single-document item reads its own document; a collection item reads the lesson
            // document, which may still be null before resolve.
            ListDocument d = (overrideDocument != null) ? overrideDocument : document;
            if (d != null) {
                return d.getAudioFingerprint();
            }
            return null;
        }

        public String getAudioUrl() {
            ListDocument d = (overrideDocument != null) ? overrideDocument : document;
            if (d != null) {
                return d.getAudioUrl();
            }
            return null;
        }

        public int getIndex() {
            return index;
        }

        public String getCollectionId() {
            if (collection != null) {
                return collection.getIdentifier();
            }
            return null;
        }

        public String getCrdFingerprint() {
            ListDocument d = (overrideDocument != null) ? overrideDocument : document;
            if (d != null) {
                return d.getCrdFingerprint();
            }
            return null;
        }

        public String getCrdUrl() {
            ListDocument d = (overrideDocument != null) ? overrideDocument : document;
            if (d != null) {
                return d.getCrdUrl();
            }
            return null;
        }

        /**
         * Story collections append a 1-based lesson number, so index 0 of a story titled X shows
         * as X (1).
         */
        public String getDisplayTitle() {
            if (collection != null && collection.getType() == CRCollection.Type.STORY) {
                return title + " (" + (index + 1) + ")";
            }
            return title;
        }

        public String getLocalImagePath() {
            return localImagePath;
        }

        public String getLargeImageUrl() {
            return largeImageUrl;
        }

        public String getIdentifier() {
            ListDocument d = (overrideDocument != null) ? overrideDocument : document;
            if (d != null) {
                return d.getIdentifier();
            }
            return null;
        }

        public CharSequence getLevels() {
            return levels;
        }

        public String getMediumImageUrl() {
            return mediumImageUrl;
        }

        /**
         * For non-story collections with a known lesson document, the lesson's own title replaces
         * the collection title.
         */
        public String getLessonTitle() {
            String title = this.title;
            if (collection != null && collection.getType() != CRCollection.Type.STORY
                    && document != null) {
                title = document.getTitle();
            }
            return title;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * For a collection, a cached lesson list decides by whether that lesson has an audio URL.
         * With no cache, no list, or too few entries, the item counts as having audio, so next and
         * previous stop on it. A single document is judged by its own audio URL.
         */
        public boolean hasAudio() {
            if (collection != null) {
                CourseLessonCache cache = CourseLessonCache.getInstance(context);
                if (cache != null) {
                    final List<ListDocument> documents =
                            cache.getDocuments(collection.getType(), collection.getIdentifier());
                    if (documents != null && documents.size() > index) {
                        return (documents.get(index).getAudioUrl() != null);
                    }
                }
                return true;
            } else {
                return (overrideDocument.getAudioUrl() != null);
            }
        }

        public boolean isStory() {
            return (collection != null && collection.getType() == CRCollection.Type.STORY);
        }
    }

    private final Context context;
    private final List<? extends Studiable> studiables;
    /**
     * Position in studiables; -1 until set, and currentCollection treats any out-of-range value as
     * no collection.
     */
    private int collectionIndex = -1;
    /**
     * Lesson within the current collection; next and previous set it to 0 when they land on a
     * plain document.
     */
    private int lessonIndex = -1;
    /**
     * Item for the current position; release clears it and getItem recreates it.
     */
    private LessonItem item;

    public LessonNavigator(Context context, List<? extends Studiable> studiables) {
        this.context = context;
        this.studiables = studiables;
    }

    /**
     * Cancels the current item so its request and callbacks stop, and makes getItem build a fresh
     * one.
     */
    public void release() {
        if (item != null) {
            item.cancel();
            item = null;
        }
    }

    /**
     * Returns the collection at collectionIndex, or the parent collection of a multi-lesson
     * chapter document. Plain documents and out-of-range indices give null, which callers treat as
     * a single-lesson entry.
     */
    public CRCollection currentCollection() {
        Studiable studiable;
        if (studiables == null) {
            return null;
        }
        if (collectionIndex >= 0 && collectionIndex < studiables.size()) {
            studiable = studiables.get(collectionIndex);
        } else {
            return null;
        }
        if (studiable instanceof ListDocument) {
            ListDocument document = (ListDocument) studiable;
            if (document.isMultiLessonChapter()) {
                return document.getCollection();
            }
        } else if (studiable instanceof CRCollection) {
            return (CRCollection) studiable;
        }
        return null;
    }

    public int getCollectionIndex() {
        return collectionIndex;
    }

    /**
     * Built on first use and reused until release; a collection position becomes a lesson item at
     * lessonIndex, anything else a document item.
     */
    public LessonItem getItem() {
        if (item == null) {
            CRCollection collection = currentCollection();
            if (collection != null) {
                item = new LessonItem(context, collection, lessonIndex);
            } else {
                item = new LessonItem(context, currentDocument());
            }
        }
        return item;
    }

    /**
     * For a collection, returns the cached lesson at lessonIndex, or null when it is not cached.
     * Otherwise it casts the entry at collectionIndex to ListDocument, which requires
     * collectionIndex to be in range.
     */
    public ListDocument currentDocument() {
        final CRCollection collection = currentCollection();
        if (collection != null) {
            CourseLessonCache cache = CourseLessonCache.getInstance(context);
            if (cache != null) {
                final List<ListDocument> documents =
                        cache.getDocuments(collection.getType(), collection.getIdentifier());
                if (documents != null && lessonIndex >= 0 && documents.size() > lessonIndex) {
                    return documents.get(lessonIndex);
                }
            }
        } else {
            return (ListDocument) studiables.get(collectionIndex);
        }
        return null;
    }

    /**
     * True at the last entry when it is a plain document or when lessonIndex has reached its
     * collection's last lesson, for example lesson 4 of a 5-lesson collection.
     */
    public boolean isLast() {
        boolean result = false;
        if (collectionIndex == studiables.size() - 1) {
            final CRCollection collection = currentCollection();
            if (collection == null) {
                result = true;
            } else if (lessonIndex >= collection.getLessonCount() - 1) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Advances one lesson, or moves to lesson 0 of the next entry when the current entry is a
     * plain document or is at its last lesson. Each step releases the old item and repeats until
     * an item reports audio, and it stops if it comes back to the starting position. With 3
     * entries at collection 2, the next collection index is (2 + 1) % 3 = 0.
     */
    public void next() {
        int startCollection = collectionIndex;
        int startLesson = lessonIndex;
        do {
            CRCollection collection = currentCollection();
            if (collection == null || lessonIndex >= collection.getLessonCount() - 1) {
                // wrap around if we've reached the end
                collectionIndex = (collectionIndex + 1) % studiables.size();
                lessonIndex = 0;
            } else {
                lessonIndex += 1;
            }
            if (collectionIndex == startCollection && lessonIndex == startLesson) {
                // stop at start
                return;
            } else {
                release();
            }
        } while (!getItem().hasAudio());
    }

    /**
     * Mirror of next. The size is added before the modulo so index 0 wraps to the last entry: (3 +
     * 0 - 1) % 3 = 2. On entering a collection it lands on its last lesson, or on 0 when the
     * collection has no lessons or the entry is a plain document.
     */
    public void previous() {
        int startCollection = collectionIndex;
        int startLesson = lessonIndex;
        do {
            CRCollection collection = currentCollection();
            if (collection == null || lessonIndex == 0) {
                collectionIndex = (studiables.size() + collectionIndex - 1) % studiables.size();
                // Re-read after moving so the lesson index comes from the new entry, not the old
                // one.
                collection = currentCollection();
                if (collection == null || collection.getLessonCount() == 0) {
                    lessonIndex = 0;
                } else {
                    lessonIndex = collection.getLessonCount() - 1;
                }
            } else {
                lessonIndex -= 1;
            }
            if (collectionIndex == startCollection && lessonIndex == startLesson) {
                return;
            } else {
                release();
            }
        } while (!getItem().hasAudio());
    }

    /**
     * Does not clear the current item; call release so getItem builds one for the new position.
     */
    public void setLessonIndex(int lessonIndex) {
        this.lessonIndex = lessonIndex;
    }

    /**
     * Like setLessonIndex, the existing item stays in place until release.
     */
    public void setCollectionIndex(int collectionIndex) {
        this.collectionIndex = collectionIndex;
    }

}
