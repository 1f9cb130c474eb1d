/*
 * Works on the registered map when there is one, so the in-memory map and its file agree.
 * Otherwise it reads the file into a map of its own, changes it and rewrites the file. A failure
 * to read or write answers ERROR.
 */
package com.cynelor.laguslamband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for another cache than the current one: KEY gets PATH, its
 * flag and DOWNLOADED in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in its
 * file), which is written back to that file. Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.enterForeground(this);
        String filename = intent.getStringExtra("com.cynelor.laguslamband.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cynelor.laguslamband.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(null);
                // With no map and no file, the new map holds only this key, and saving creates the
                // file.
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    cache.read(file);
                }
            }
            // If the key held another existing file, setPath deletes it; a map built here has no
            // listener to hear of that.
            cache.setPath(key, intent.getStringExtra("com.cynelor.laguslamband.extra.PATH"));
            cache.setFlag(key, true);
            // Status is set last, so a registered map's statusListener sees the path and flag
            // already updated.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent("com.cynelor.laguslamband.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, KEY and AUDIO_CACHE_FILENAME included, are copied so receivers can
        // tell which update this was.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
