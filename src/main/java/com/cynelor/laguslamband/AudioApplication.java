/*
 * Stores the Application in a static field during onCreate.
 */
package com.cynelor.laguslamband;

import android.app.Application;
import android.content.Context;

/**
 * Hands the app's context, once at start, to the parts that have none: NetworkUtils and
 * AudioCacheMap.getDirectory.
 */
public class AudioApplication extends Application {

    /**
     * Null before that onCreate runs; getDirectory dereferences it.
     */
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
