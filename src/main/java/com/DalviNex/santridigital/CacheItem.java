/*
 * Holds one audio cache entry: the file path, whether the download finished, and the download's
 * progress and status.
 */
package com.DalviNex.santridigital;

/**
 * An entry of the audio cache: where the audio of a URI is kept, whether it has been downloaded,
 * and the state of its download.
 */
public final class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Starts empty rather than null, so AudioCacheMap.save can write it.
     */
    String path = "";
    boolean downloaded;
    int progress;
    /**
     * Only the path and the downloaded flag are saved, so after a load the status is READY again.
     */
    Status status = Status.READY;

    /**
     * The item of a URI that has no entry.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
