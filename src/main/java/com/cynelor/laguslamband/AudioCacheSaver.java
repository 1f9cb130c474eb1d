/*
 * A background service that persists one registered cache map and reports the outcome by local
 * broadcast. It first enters the foreground, which AudioCacheUpdater also does through
 * enterForeground.
 */
package com.cynelor.laguslamband;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app-private file of that name, and
 * answers SAVED, or ERROR when no map is registered or the file can't be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started with startForegroundService, the service shows itself on the "audio_cache" channel.
    static void enterForeground(Service service) {
        // A service started with startForegroundService must call startForeground soon after
        // starting, so both onHandleIntent methods call this first.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        enterForeground(this);
        String filename = intent.getStringExtra("com.cynelor.laguslamband.extra.FILENAME");
        // Only a map already registered with AudioCacheService can be saved; nothing is read from
        // disk here.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                // The answer does not tell a failed write from a missing map: both give ERROR.
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Example action: com.cynelor.laguslamband.AudioCacheSaver.broadcast.SAVED.
        Intent answer = new Intent("com.cynelor.laguslamband.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.cynelor.laguslamband.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
