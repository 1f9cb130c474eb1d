/*
 * A broadcast receiver for one URL's lookup; it must be registered with createFilter's filter and
 * ignores answers for other URLs. Success and failure arrive as different actions from different
 * senders, and each is mapped to a Listener call.
 */
package com.cynelor.laguslamband;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * One item's track lookup: receives the cache's answer for the item's URL and hands the listener
 * a TrackItem, or the error message and code of a failed download, after which onFailure runs.
 */
class ItemCallback extends BroadcastReceiver {

    interface Listener {
        void onError(String message, int code);

        void onTrackItem(TrackItem trackItem);
    }

    private final String url;
    private final Listener listener;
    private final Runnable onFailure;

    ItemCallback(String url, Listener listener, Runnable onFailure) {
        this.url = url;
        this.listener = listener;
        this.onFailure = onFailure;
    }

    // The answers that end a lookup.
    static IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter("com.cynelor.laguslamband.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.cynelor.laguslamband.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.cynelor.laguslamband.FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every download shares these actions, so the FROM_URI extra picks out this lookup's
        // answers.
        if (url.equals(intent.getStringExtra("com.cynelor.laguslamband.extra.FROM_URI"))) {
            if ("com.cynelor.laguslamband.FileDownloader.broadcast.ERROR".equals(intent.getAction())) {
                listener.onError(intent.getStringExtra("com.cynelor.laguslamband.extra.ERROR_MESSAGE"),
                        intent.getIntExtra("com.cynelor.laguslamband.extra.ERROR_CODE", -2));
                // Runs after the listener, so the error message is stored before the failure is
                // shown.
                onFailure.run();
            } else {
                // ALREADY_IN_CACHE and DOWNLOADED are treated alike, and the path comes from the
                // answer's TO_PATH extra.
                listener.onTrackItem(new TrackItem(url, intent.getStringExtra("com.cynelor.laguslamband.extra.TO_PATH")));
            }
        }
    }
}
