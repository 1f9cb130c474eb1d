/*
 * Loading, expanding and saving each have a running value, a success and an error; loading and
 * expanding also have a cancelled value.
 */
package com.cynelor.laguslamband;

/**
 * Status of Audio571695_PlaylistManager's last job, as stored in its shared preferences.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
