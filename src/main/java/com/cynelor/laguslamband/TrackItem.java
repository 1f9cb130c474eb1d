/*
 * Immutable pair of strings, fixed at construction and read through final fields.
 */
package com.cynelor.laguslamband;

/**
 * An item's audio as the cache holds it: its URL and local path.
 */
class TrackItem {

    final String url;
    final String path;

    TrackItem(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
