/*
 * Holds a playlist header with its AudioItem list, plus two builders for it. PlaylistLoader writes
 * a playlist to an app-private file and reads it back in the same field order. PlaylistExpander
 * builds one from parallel arrays. Either builder can be stopped midway by setting its volatile
 * state to CANCELLED. That keeps the items gathered so far and prevents the LOADED or FINISHED
 * state. The loader-based constructor takes the loader's item list itself, while the expander's
 * build hands over a copy.
 */
package com.cynelor.laguslamband;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's playlist: a header and its tracks. It is read from a file by PlaylistLoader, or made
 * from resource arrays by PlaylistExpander.
 */
class Playlist {

    final String playlistId;
    final String sourceId;
    final String title;
    final String extra;
    final String description;
    final String extraInfo;
    final List<AudioItem> items;

    private Playlist(String playlistId, String sourceId, String title, String extra,
                     String description, String extraInfo, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.sourceId = sourceId;
        this.title = title;
        this.extra = extra;
        this.description = description;
        this.extraInfo = extraInfo;
        this.items = items;
    }

    Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlistId, loader.sourceId, loader.title, loader.extra, loader.description,
                loader.extraInfo, loader.items);
    }

    /**
     * Reads or writes one playlist file: the save time, the header and then each item. Null text
     * is written as "".
     */
    static class PlaylistLoader {

        enum LoaderState { LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        // Set to CANCELLED from the main thread to stop a running load.
        volatile LoaderState state;
        /**
         * Save time in milliseconds: write sets it to the current time, and load restores it from
         * the file's first long.
         */
        long timestamp;
        private String playlistId, sourceId, title, extra, description, extraInfo;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistLoader() {
        }

        /**
         * Takes the header and the item references, so that write can store an existing playlist.
         */
        PlaylistLoader(Playlist playlist) {
            playlistId = playlist.playlistId;
            sourceId = playlist.sourceId;
            title = playlist.title;
            extra = playlist.extra;
            description = playlist.description;
            extraInfo = playlist.extraInfo;
            items.addAll(playlist.items);
        }

        // True once the loader was stopped by a cancel.
        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        // A missing file throws FileNotFoundException, a short or unreadable one IOException.
        void load(Context context, String filename) throws IOException {
            // Setting LOADING here overwrites a CANCELLED set before the call, so a cancel only
            // takes effect once load is running.
            state = LoaderState.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // Fields are read in exactly write's order; changing the order or a type on one
                // side misreads every later field.
                timestamp = in.readLong();
                playlistId = in.readUTF();
                sourceId = in.readUTF();
                title = in.readUTF();
                extra = in.readUTF();
                description = in.readUTF();
                extraInfo = in.readUTF();
                // The count comes from the file, and zero or a negative count adds nothing. Items
                // are appended, so a second load on the same loader adds to the first load's
                // items.
                for (int count = in.readInt(); count > 0; count--) {
                    // Checked before each item, so a cancel stops at the next item boundary; the
                    // items read so far are kept and try-with-resources still closes the stream.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    // Java evaluates the arguments left to right, so the four strings arrive in
                    // the order write stores them and the expander passes them.
                    items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            }
            // Only a load that was not cancelled meanwhile becomes LOADED; a cancel that comes
            // after the last item keeps CANCELLED.
            if (state == LoaderState.LOADING) {
                state = LoaderState.LOADED;
            }
        }

        /**
         * Writes the layout load reads: a long timestamp, six header strings, an int item count,
         * then four strings per item. timestamp is changed even if a later write throws.
         */
        void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            for (String text : new String[] {playlistId, sourceId, title, extra, description, extraInfo}) {
                writeText(out, text);
            }
            out.writeInt(items.size());
            for (AudioItem item : items) {
                writeText(out, item.file);
                writeText(out, item.title);
                writeText(out, item.description);
                writeText(out, item.trackType);
            }
        }

        /**
         * writeUTF cannot take null, so null is stored as "" and reads back as "", not null. A
         * string whose encoding exceeds 65535 bytes makes writeUTF throw UTFDataFormatException.
         */
        private static void writeText(DataOutputStream out, String text) throws IOException {
            out.writeUTF(text == null ? "" : text);
        }
    }

    /**
     * Makes a playlist from the header fields and four parallel arrays, one AudioItem per index.
     */
    static class PlaylistExpander {

        enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Starts PENDING; being volatile, a cancel from another thread is seen by expand's loop at
         * its next index.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Header text is assigned directly by the caller before build, and any field left unset
         * stays null.
         */
        String title, extra, description, extraInfo;
        private final String playlistId, sourceId;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(String playlistId, String sourceId) {
            this.playlistId = playlistId;
            this.sourceId = sourceId;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        // Stops at the first index reached after a cancel.
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel made before expand keeps CANCELLED, so the loop returns on its first check
            // with no items.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // files.length sets the item count, and the other three arrays must be at least that
            // long or an ArrayIndexOutOfBoundsException ends expand. For example, one entry in
            // each array gives one AudioItem.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancel during the loop keeps CANCELLED. Calling expand again after FINISHED
            // appends the new arrays and stays FINISHED, because state is no longer PENDING.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        Playlist build() {
            // build does not check state, so a cancelled expander yields a partial playlist; the
            // copy keeps later expand calls out of it.
            return new Playlist(playlistId, sourceId, title, extra, description, extraInfo, new ArrayList<>(items));
        }
    }
}
