/*
 * Keeps one CacheItem per audio URL in a concurrent map and creates an entry on the first write to
 * a key. Whenever an entry's path is replaced by a different one, the old local file is deleted
 * and deleteListener is told. Status changes are reported to statusListener; other field changes
 * are not. Lookups of unknown keys return a fresh empty item that is not stored, so reads never
 * add entries. save writes a snapshot, and read adds a file's entries to those already held.
 */
package com.cynelor.laguslamband;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map from audio URL to its CacheItem. AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * keep it in one file format, through save and read: the count, then key, path, status, progress
 * and flag of each entry.
 */
class AudioCacheMap {

    interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Shared by every user of EMPTY, so a write to it changes it for all of them.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    StatusListener statusListener;
    // Written on the main thread and read by the saver's worker thread.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean containsKey(String key) {
        // A null key gives false here instead of reaching ConcurrentHashMap, which rejects null
        // keys.
        return key != null && items.containsKey(key);
    }

    // An entry that has a local path.
    boolean hasEntry(String key) {
        // False for an unknown key, since its empty item's path is "".
        return getPath(key).length() > 0;
    }

    CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // The empty item is new on each call and is not put in the map, so changing it changes no
        // entry.
        return item != null ? item : CacheItem.empty();
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    // A file that the entry held before under another path is deleted.
    void setPath(String key, String path) {
        CacheItem item = itemFor(key);
        // Runs before the path is replaced, while the old path is still known; setting the same
        // path again deletes nothing.
        deleteReplaced(key, item.path, path);
        item.path = path;
    }

    void setStatus(String key, CacheItem.Status status) {
        CacheItem item = itemFor(key);
        // The listener hears only real changes: setting DOWNLOADED twice notifies once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    void setFlag(String key, boolean flag) {
        itemFor(key).flag = flag;
    }

    // Where downloads go: the app's own music folder.
    String getDirectory() {
        return AudioApplication.context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    // Example: http://127.0.0.1:8000/a.mp3 gives <music folder>/http___127.0.0.1_8000_a.mp3.
    String createPath(String url) {
        return new File(getDirectory(), url.replaceAll("[^A-Za-z0-9._-]", "_")).getAbsolutePath();
    }

    // The other map's entries are taken over, replacing this map's entries for the same keys.
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Items are shared with other, not copied, so later changes through either map show in
            // both.
            CacheItem replaced = items.put(entry.getKey(), entry.getValue());
            if (replaced != null) {
                deleteReplaced(entry.getKey(), replaced.path, entry.getValue().path);
            }
        }
    }

    // Writes the app-private file of that name.
    void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Copying first means the count written matches the entries written, even while the
            // main thread changes items.
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                // Statuses are stored by enum name, so renaming a Status constant makes read fail
                // on older files.
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.flag);
            }
        }
    }

    void read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Entries are put straight into items, replacing any with the same key without
            // deleting their files or telling a listener.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.path = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.flag = in.readBoolean();
                items.put(key, item);
            }
        }
    }

    private CacheItem itemFor(String key) {
        // computeIfAbsent creates at most one item per key, even under concurrent calls.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    private void deleteReplaced(String key, String oldPath, String newPath) {
        File old = new File(oldPath);
        // Only an old path that is non-empty, different and existing is deleted, and the listener
        // hears only of that delete's success or failure.
        if (oldPath.length() > 0 && !oldPath.equals(newPath) && old.exists()) {
            boolean success = old.delete();
            if (deleteListener != null) {
                deleteListener.onDelete(key, oldPath, success);
            }
        }
    }
}
