/*
 * Operations a bound client calls on the audio cache: starting or queueing downloads, deleting and
 * looking up entries, and setting an entry's status, progress and flag.
 */
package com.cynelor.laguslamband;

import android.app.PendingIntent;

/**
 * What a client calls on the bound AudioCacheService.
 */
interface AudioCache {

    boolean download(String fromUri, boolean forceOverwrite, boolean forAutoplay, PendingIntent autoplayIntent);

    /**
     * Audio571695 takes false as nothing being queued and falls back to the title and description.
     */
    boolean queueDownload(String fromUri);

    boolean deleteCache(String name);

    CacheItem getCacheItem(String key);

    boolean hasCacheEntry(String name);

    boolean isInCache(String name);

    String getCachePath(String name);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    void setItemFlag(String key, boolean flag);
}
