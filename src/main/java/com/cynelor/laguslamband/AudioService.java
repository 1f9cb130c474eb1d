/*
 * Two static hooks that receive a loaded or expanded playlist; both have empty bodies, and the
 * class can't be instantiated.
 */
package com.cynelor.laguslamband;

/**
 * Stand-in for the playback side, which this app does not hold: no player is built, so the
 * playlist manager's hooks have nothing to hand the playlist on to.
 */
final class AudioService {

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }
}
