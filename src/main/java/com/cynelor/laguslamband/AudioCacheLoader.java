/*
 * A background service that loads one saved cache map and reports the result as a local broadcast,
 * echoing the file name and the MERGE_AND_DELETE flag.
 */
package com.cynelor.laguslamband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new AudioCacheMap, registers it under that name and
 * answers LOADED, FILE_NOT_FOUND or ERROR. A MERGE_AND_DELETE request is marked so in its answer.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cynelor.laguslamband.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // Stays FILE_NOT_FOUND when no such file exists, and then nothing is registered.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            AudioCacheMap cache = new AudioCacheMap(null);
            try {
                cache.read(file);
                // The map is registered only after the whole file was read, so a read that throws
                // leaves no partial map registered.
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Example action: com.cynelor.laguslamband.AudioCacheLoader.broadcast.LOADED.
        Intent answer = new Intent("com.cynelor.laguslamband.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.cynelor.laguslamband.extra.FILENAME", filename);
        // False when the request had no such extra.
        answer.putExtra("com.cynelor.laguslamband.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cynelor.laguslamband.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
