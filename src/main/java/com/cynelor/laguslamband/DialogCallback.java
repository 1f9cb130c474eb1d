/*
 * LookupResult implements it, and readTrackInfo calls it after reading tags.
 */
package com.cynelor.laguslamband;

/**
 * The track lookup dialog's result: the track's info, or null when its file has none.
 */
interface DialogCallback {
    void onResult(TrackInfo trackInfo);
}
