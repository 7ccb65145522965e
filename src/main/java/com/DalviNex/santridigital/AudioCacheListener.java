/*
 * Declares the callback that AudioCacheMap.setItemStatus calls when a URI's item gets a different
 * status.
 */
package com.DalviNex.santridigital;

/**
 * Listeners of the audio cache.
 */
public interface AudioCacheListener {
    /**
     * Told each time the status of an item of the cache changes.
     */
    interface StatusListener {
        void onStatusChanged(String mediaUri, CacheItem.Status status);
    }
}
