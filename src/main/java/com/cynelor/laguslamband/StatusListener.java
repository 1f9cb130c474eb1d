/*
 * Receives a key and the CacheItem status that key changed to.
 */
package com.cynelor.laguslamband;

interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
