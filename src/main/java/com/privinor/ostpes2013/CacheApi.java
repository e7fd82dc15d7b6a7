/*
 * Declares the cache operations that AudioCacheMap implements: setters keyed by file name, getters
 * for each item field, and generatePath, which says where a download should go. The test reaches
 * these through the service's binder.
 */
package com.privinor.ostpes2013;

import com.privinor.ostpes2013.CacheItem.CacheItemStatus;

/**
 * The audio cache: file names (URLs) with the state of their local copies.
 */
public interface CacheApi {
    CacheItem getItem(String fileName);

    /** The directory that downloaded files are written to. */
    String getCachePath();

    /**
     * In AudioCacheMap only setStatus calls this listener, and there is a single listener at a
     * time.
     */
    void setListener(CacheListener listener);

    void setProgress(String fileName, int progress);

    void setProgressAndStatus(String fileName, int progress, CacheItemStatus status);

    void setStatus(String fileName, CacheItemStatus status);

    void setLocalPath(String fileName, String localPath);

    /** The flag tells that the file is in the cache. */
    void setFlag(String fileName, boolean flag);

    boolean contains(String fileName);

    /**
     * True only when the name is known and its flag is set.
     */
    boolean isCached(String fileName);

    CacheItemStatus getStatus(String fileName);

    String getLocalPath(String fileName);

    String getErrorMessage(String fileName);

    /** A path under getCachePath() of the name's own. */
    String generatePath(String fileName);
}
