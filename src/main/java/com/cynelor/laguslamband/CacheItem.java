/*
 * A mutable cache entry; a new one has path "", status READY, progress 0 and flag false, which is
 * also what unknown keys read as.
 */
package com.cynelor.laguslamband;

/**
 * One entry of an AudioCacheMap: the local path of an audio URL, its status, download progress
 * and the flag that is set once the file was downloaded.
 */
class CacheItem {

    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    Status status = Status.READY;
    int progress;
    boolean flag;

    static CacheItem empty() {
        return new CacheItem();
    }
}
