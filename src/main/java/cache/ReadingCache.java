package cache;

import android.content.Context;

import app.cache.ResponseFileCache;

/**
 * The cached reading content: the lesson-list responses kept by ResponseFileCache. clear() drops
 * them, so the lists are fetched again; statistics files are left alone.
 */
public class ReadingCache {

    private final ResponseFileCache responses;

    private ReadingCache(Context context) {
        responses = ResponseFileCache.Companion.getFactory().getInstance(context);
    }

    public static ReadingCache from(Context context) {
        return new ReadingCache(context);
    }

    public void clear() {
        responses.clearCache(ResponseFileCache.CacheType.READ);
        responses.clearCache(ResponseFileCache.CacheType.STORIES);
        responses.clearCache(ResponseFileCache.CacheType.COURSES);
        responses.clearCache(ResponseFileCache.CacheType.ARTICLES);
        responses.clearCache(ResponseFileCache.CacheType.MY_PAGE);
        responses.clearCache(ResponseFileCache.CacheType.LESSON_LIST);
    }
}
