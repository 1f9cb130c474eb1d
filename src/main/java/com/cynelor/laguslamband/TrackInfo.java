/*
 * Immutable holder of three tag strings, set once in the constructor and read through its final
 * fields.
 */
package com.cynelor.laguslamband;

/**
 * Artist, album and year of a track, as its file's tags give them; a missing tag is null.
 */
class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
