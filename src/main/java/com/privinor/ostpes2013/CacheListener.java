/*
 * A single callback that AudioCacheMap.setStatus invokes on the caller's thread, with the name and
 * the new status.
 */
package com.privinor.ostpes2013;

import com.privinor.ostpes2013.CacheItem.CacheItemStatus;

/**
 * Told of each status that is set on a cache item.
 */
public interface CacheListener {
    void onStatusChanged(String fileName, CacheItemStatus status);
}
