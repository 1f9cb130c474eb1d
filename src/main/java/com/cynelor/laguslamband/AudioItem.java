/*
 * An immutable playlist entry; file is the URL a lookup queues and matches against FROM_URI.
 */
package com.cynelor.laguslamband;

/**
 * One playlist track: its audio URL, title, description and track type.
 */
class AudioItem {

    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    // The main screen's list shows the title.
    @Override
    public String toString() {
        return title;
    }
}
