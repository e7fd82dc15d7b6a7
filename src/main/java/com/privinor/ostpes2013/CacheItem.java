/*
 * Holds the mutable fields of one entry, which AudioCacheMap writes directly within the package
 * and serializes together with the map.
 */
package com.privinor.ostpes2013;

import java.io.Serializable;

/**
 * The state of one file in the audio cache.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed, so a saved map can still be read after changes that would alter a computed UID.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheItemStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    CacheItemStatus status = CacheItemStatus.NONE;
    int progress;
    String localPath = "";
    /** The file is in the cache. */
    boolean flag;
    String errorMessage = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
