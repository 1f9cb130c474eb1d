/*
 * Keeps one current AudioCacheMap that maps source URIs to local file paths, and runs the
 * downloads, loads and saves around it as separate services. A download starts FileDownloader
 * tagged with the current cache filename. Loads and saves pass only a filename, and the map
 * travels through the static caches registry. Results come back as local broadcasts to the inner
 * receivers. These update item status, the set of URIs in flight, the active-download counter and
 * the foreground notification, then re-broadcast AudioCache.broadcast.* intents to clients.
 * onCreate must run before any other call, because every broadcast goes through the
 * LocalBroadcastManager it obtains.
 */
package com.cynelor.laguslamband;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AudioCacheService extends Service implements AudioCache {

    @SuppressWarnings("SpellCheckingInspection")
    private static final String PREFS_BASENAME = "AudioCacheService";
    @SuppressWarnings("SpellCheckingInspection")
    private static final String NOT_FOUND_PREFIX = "notfound_";
    // Registry shared by all instances, mapping a cache filename to its map. It stays null until
    // the first registerCache with a non-empty filename, so getCache returns null until then.
    private static Map<String, AudioCacheMap> caches;

    // Each of these receivers is created and registered in onCreate, and unregistered and reset to
    // null in onDestroy.
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    // Assigned in onCreate. Every broadcast helper and receiver registration dereferences it.
    LocalBroadcastManager localBroadcastManager;

    // Time of the last SAVED result that matched pendingSaveFile. hasUnsavedChanges compares it
    // with lastActivityTime.
    private long lastSavedTime;
    // Bumped on every item status change and after a load or merge, so any such event marks the
    // cache as changed.
    private long lastActivityTime;

    // Number of started downloads still holding the foreground notification. Every decrement is
    // clamped so it never goes below zero.
    private int activeDownloads;
    // Created lazily by trackDownload and set back to null whenever it becomes empty, so every
    // reader checks it for null first.
    private Set<String> downloadingUris;
    // Filename of the save in flight, or "" when there is none. A second save for the same name is
    // dropped, and only results matching this name are handled.
    private String pendingSaveFile;
    // Filename of the load in flight, or "" when there is none. It is cleared when a LOADED,
    // CANCELLED, FILE_NOT_FOUND or ERROR for that name is handled.
    private String loaderFile;
    // Built once and reused, so progress updates rewrite the same notification rather than
    // creating new ones.
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    // Filename of the selected cache, or "" before selectFile runs. Downloads are tagged with it,
    // and loader results are matched against it.
    String currentFile = "";
    // A load to run after the save in flight finishes. The saver receiver starts it and then
    // empties it, and loadCache clears it when it starts a load for that name.
    private String pendingLoadFile = "";
    // Turns the result of a deletion driven by the map into either a DELETED broadcast or an ERROR
    // broadcast that carries a formatted message naming the path.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(
                        key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    // Initial map, replaced by selectFile or by a merge. onCreate swaps in a fresh map if this is
    // null or the shared EMPTY instance.
    AudioCacheMap currentCache = new AudioCacheMap(deleteListener);
    // Attached to whichever map is current. It marks activity for hasUnsavedChanges, broadcasts
    // STATUS_CHANGE with the status enum name and the item key, then forwards the change to
    // externalListener when one is set.
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cynelor.laguslamband.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cynelor.laguslamband.extra.STATUS", status.name());
            intent.putExtra("com.cynelor.laguslamband.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };
    private StatusListener externalListener;

    // Null or empty filenames are ignored. A null cache removes the mapping instead, because
    // ConcurrentHashMap rejects null values.
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    // filename must be non-null, since its length is read directly. An empty name returns false
    // without touching the preferences, and so does a name that was never marked.
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_BASENAME, MODE_PRIVATE);
            if (prefs != null) {
                String key = NOT_FOUND_PREFIX + filename;
                notFound = prefs.getBoolean(key, false);
            }
        }
        return notFound;
    }

    // Starts a save of the current map under currentFile only when something changed after the
    // last confirmed save.
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFile, currentCache);
        }
    }

    // Publishes the map in the static registry under the filename before starting the saver, which
    // is given only the filename. A repeat request for the name already pending is dropped. A
    // different name replaces pendingSaveFile, so results for the earlier save no longer match in
    // AudioCacheSaverReceiver.
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 &&
            cache != null) {
            if (!filename.equals(pendingSaveFile)) {
                final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCache(filename, cache);
                saveIntent.putExtra("com.cynelor.laguslamband.extra.FILENAME", filename);
                pendingSaveFile = filename;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    // Returns null for a null or empty key, when nothing has been registered yet, or when the key
    // has no entry.
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap cache = null;
        if (key != null && key.length() > 0) {
            if (caches != null) {
                cache = caches.get(key);
            }
        }
        return cache;
    }

    // Sets the not-found flag for the filename. apply() writes the change to disk in the
    // background.
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_BASENAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = NOT_FOUND_PREFIX + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    // Example: activity at 1000 and last save at 900 gives true. A SAVED result at 1200 makes it
    // false until the next status change.
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSavedTime;
    }

    // Uses the "audio_cache" channel created in onCreate. The notification is ongoing and alerts
    // only once, so later progress updates stay silent.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // The set ignores duplicates. This does not touch activeDownloads.
    private void trackDownload(String fromUri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(fromUri);
    }

    // Sends ERROR with an empty FILE extra, for failures that have no item key.
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguslamband.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguslamband.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // Always saves currentCache, whatever filename is given.
    final void saveCache(String filename) {
        startSave(filename, currentCache);
    }

    // No-op once onDestroy has cleared currentCache.
    public final void setItemProgress(final String key, final int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setItemStatus(final String key, final CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguslamband.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguslamband.extra.FROM_URI", fromUri);
        intent.putExtra("com.cynelor.laguslamband.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // With no registered map, a fresh empty map is registered under the name and a load is
    // started. When that load's LOADED arrives for currentFile, the receiver calls back here and
    // finds the registered map. With an existing map, the listeners are moved onto it and, if
    // asked, the previous current map's entries are merged into it.
    final void selectFile(String filename, boolean loadIfNotCached) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // New cache to be filled from loader
            currentCache = new AudioCacheMap(deleteListener);
            currentCache.statusListener = statusListener;
            AudioCacheService.registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            // Make sure listeners are updated
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // A merge only happens when a different map was current. Merging a map into itself is
            // skipped.
            if (loadIfNotCached && currentCache != null && cache != currentCache) {
                // Merge the previous cache into the selected one
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches, after the map switch, so later downloads and loader results use
        // the new name.
        currentFile = filename;
    }

    // Returns true when the URI is already downloading, when it is cached and its file exists, or
    // when a download was started. It returns false with no current map, an empty URI, or while
    // offline.
    public final boolean download(final String fromUri, final boolean forceOverwrite,
                                  final boolean forAutoplay, final PendingIntent autoplayIntent) {

        if (isDownloading(fromUri)) {
            // Already being downloaded
            return true;
        }

        if (currentCache != null) {

            if (fromUri != null && fromUri.length() > 0) {

                if (!forceOverwrite) {
                    // Check the cache
                    if (currentCache.containsKey(fromUri)) {
                        // Get the cached path
                        String toPath = currentCache.getPath(fromUri);
                        // If the entry exists but its file is gone, this falls through and
                        // downloads the file again.
                        if (new File(toPath).exists()) {
                            currentCache.setStatus(fromUri, CacheItem.Status.READY);
                            // Alert client
                            Intent infoBroadcast = new Intent();
                            infoBroadcast.setAction("com.cynelor.laguslamband.AudioCache.broadcast.ALREADY_IN_CACHE");
                            infoBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            infoBroadcast.putExtra("com.cynelor.laguslamband.extra.FROM_URI", fromUri);
                            infoBroadcast.putExtra("com.cynelor.laguslamband.extra.TO_PATH", toPath);
                            localBroadcastManager.sendBroadcast(infoBroadcast);
                            return true;
                        }
                    }
                }

                // Only download when online
                if (NetworkUtils.isOnline()) {

                    // QUEUED is set before the path is created, and the status listener broadcasts
                    // it to clients at once.
                    currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

                    // Compute the local path
                    new File(currentCache.getDirectory()).mkdirs();
                    // The new path is stored in the map first, and the intent reads it back from
                    // the map.
                    String toPath = currentCache.createPath(fromUri);
                    currentCache.setPath(fromUri, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.cynelor.laguslamband.extra.FROM_URI", fromUri);
                    intent.putExtra("com.cynelor.laguslamband.extra.TO_PATH", currentCache.getPath(fromUri));
                    intent.putExtra("com.cynelor.laguslamband.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.cynelor.laguslamband.extra.AUTOPLAY", forAutoplay);
                    // The receiver treats a result as this service's own only while currentFile
                    // still equals this tag. Otherwise it relies on the current map holding the
                    // URI.
                    intent.putExtra("com.cynelor.laguslamband.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.cynelor.laguslamband.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.cynelor.laguslamband.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.cynelor.laguslamband.extra.OVERWRITE", false);

                    // Content types that are not accepted as audio
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    // An HTML reply, such as an error or login page, is listed as a type not
                    // accepted as audio.
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.cynelor.laguslamband.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                    // Clears the file name left in the text by an earlier download's progress.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // activeDownloads counts requests that started a downloader and so hold the
                    // foreground notification. The receivers decrement it for each finished,
                    // cancelled or failed download, and leave the foreground state when it reaches
                    // zero.
                    activeDownloads++;
                    // Uses the same notification id as the progress updates, so those updates
                    // replace this notification.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);

                    // Tracked only after the downloader was started, so a failure before this
                    // point leaves no trace in downloadingUris.
                    trackDownload(fromUri);
                    return true;
                }
            }
        }

        // Couldn't start download
        return false;
    }

    // Cache-respecting download with no autoplay.
    public final boolean queueDownload(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    // A load for the name already in flight is dropped. It is started as a plain service, unlike
    // the saver.
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loaderFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cynelor.laguslamband.extra.FILENAME", filename);
                loaderFile = filename;
                startService(intent);
                // A deferred load for this name is now satisfied, so it is not run again after the
                // next save.
                if (filename.equals(pendingLoadFile)) {
                    pendingLoadFile = "";
                }
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguslamband.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguslamband.extra.FROM_URI", fromUri);
        intent.putExtra("com.cynelor.laguslamband.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(final String key, final boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    // FILE carries the item key and ERROR_MESSAGE carries readable text, unlike broadcastError,
    // which sends an empty FILE.
    final void broadcastErrorFor(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguslamband.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguslamband.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cynelor.laguslamband.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    // False for a null URI or when no download is tracked.
    final boolean isDownloading(String uri) {
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Must come first: the receiver registrations below and every broadcast use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Notifications
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW); // IMPORTANCE_LOW == no ping sound

            // Hide on the lockscreen
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY instance, so listeners are never attached to
        // the shared one.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(deleteListener);
        }

        currentCache.statusListener = statusListener;

        // Register for all file-downloader broadcasts
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cynelor.laguslamband.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cynelor.laguslamband.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cynelor.laguslamband.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cynelor.laguslamband.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelor.laguslamband.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cynelor.laguslamband.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cynelor.laguslamband.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelor.laguslamband.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // "" means no save is pending, so the first startSave is not suppressed.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cynelor.laguslamband.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cynelor.laguslamband.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cynelor.laguslamband.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelor.laguslamband.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // "" means no load is pending, so the first loadCache goes through.
                loaderFile = "";
            }
        }

        // Receives the result of forwarding a finished download to a cache that is not current.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cynelor.laguslamband.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cynelor.laguslamband.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelor.laguslamband.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    // Receivers are dropped before the final save. pendingSaveFile is reset to "" first, so a save
    // still pending cannot suppress this one.
    @Override
    public void onDestroy() {

        // Unregister local broadcast receivers

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // If anything was changed, save it before dying
        saveIfChanged();

        // The map can stay in the static registry, so its listeners are detached to stop it
        // calling into this destroyed service. After this, the public getters return their
        // defaults.
        if (currentCache != null) {
            currentCache.deleteListener = null;
            currentCache.statusListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    // The intent and its action must be non-null. START, SET_ITEM and unknown actions do nothing.
    // START_NOT_STICKY means the system will not recreate the service after killing it.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.cynelor.laguslamband.AudioCache.action.START")) {
        } else if (action.equals("com.cynelor.laguslamband.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cynelor.laguslamband.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache.
            if (filename == null || filename.length() == 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
            // confirmed save.
            boolean change_only = intent.getBooleanExtra("com.cynelor.laguslamband.extra.ONLY_IF_CHANGED", false);
            if (!change_only || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.cynelor.laguslamband.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cynelor.laguslamband.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFile;
            }
            loadCache(filename);
        } else if (action.equals("com.cynelor.laguslamband.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cynelor.laguslamband.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.cynelor.laguslamband.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cynelor.laguslamband.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cynelor.laguslamband.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelor.laguslamband.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cynelor.laguslamband.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.cynelor.laguslamband.extra.FROM_URI");
            deleteCache(uri);
        }

        return START_NOT_STICKY;
    }

    // Returns false, doing nothing, with no current map, an empty name, while offline, or when the
    // name is not in the map. Otherwise it returns true at once, even if the file deletion is
    // still running or the path is empty.
    public final boolean deleteCache(final String name) {
        if (currentCache == null || name == null || name.length() == 0 ||
                NetworkUtils.isOnline() == false || currentCache.containsKey(name) == false) {
            return false;
        }

        final String path = currentCache.getPath(name);

        if (path == null || path.length() == 0) {
            // No point in deleting empty or null files
        } else if (new File(path).exists() == false) {
            currentCache.setFlag(name, false);
            currentCache.setStatus(name, CacheItem.Status.READY);
        } else {
            // Deletion runs as a task. Flag, status and broadcasts follow only in its callback,
            // on the map that held the entry, which onDestroy may have let go by then.
            final AudioCacheMap cache = currentCache;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        cache.setFlag(name, false);
                        cache.setStatus(name, CacheItem.Status.READY);
                        broadcastDeleted(name, path);
                    } else {
                        broadcastErrorFor(
                                name,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
        }
        return true;
    }

    // Falls back to CacheItem.empty() after onDestroy.
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasCacheEntry(final String name) {
        if (currentCache != null) {
            return currentCache.hasEntry(name);
        }
        return false;
    }

    public final boolean isInCache(final String name) {
        if (currentCache != null) {
            return currentCache.containsKey(name);
        }
        return false;
    }

    // Returns "" rather than null when there is no map.
    public final String getCachePath(final String name) {
        if (currentCache != null) {
            return currentCache.getPath(name);
        }
        return "";
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    @SuppressWarnings({"EmptyMethod", "BooleanMethodIsAlwaysInverted"})
    public boolean onUnbind(Intent intent) {
        return true; //We want to call onRebind() when we return
    }

    // Tells clients that the named cache is now current, or that a merge finished.
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguslamband.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguslamband.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Shared by the cancelled save and cancelled load results.
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguslamband.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguslamband.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Handles results of forwarding a download to another cache file, keyed by the KEY extra. A
    // SAVED result fires the autoplay intent if one was requested. For a URI this service tracks,
    // it also finishes the download bookkeeping.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelor.laguslamband.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelor.laguslamband.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.cynelor.laguslamband.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.cynelor.laguslamband.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelor.laguslamband.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the DOWNLOADED
                                // broadcast below still goes out.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only tracked URIs decrement activeDownloads. Untracked ones are still
                    // reported as downloaded.
                    if (isDownloading(fromUri)) {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris != null && downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: with two active, the first result leaves 1. The second reaches
                        // 0, saves any changes and removes the foreground notification, because
                        // stopForeground(true) removes it.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.cynelor.laguslamband.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel only releases the tracking and the counter. It sends no broadcast.
                String fromUri = intent.getStringExtra("com.cynelor.laguslamband.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris != null && downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cynelor.laguslamband.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same release as a cancel, with no error broadcast here.
                String fromUri = intent.getStringExtra("com.cynelor.laguslamband.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris != null && downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.cynelor.laguslamband.extra.AUDIO_CACHE_FILENAME");
            // Marks a result as this service's own when it was tagged with the selected cache
            // filename. Other results are acted on only when the current map already holds the
            // URI.
            boolean mine = cacheFilename != null && cacheFilename.equals(currentFile);

            if ("com.cynelor.laguslamband.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelor.laguslamband.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (mine || currentCache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.cynelor.laguslamband.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // A download started elsewhere is also tracked here. This adds no count,
                        // and the clamp at zero in the finishing branches covers the later
                        // decrement.
                        trackDownload(fromUri);
                        Intent infoBroadcast = new Intent();
                        infoBroadcast.setAction("com.cynelor.laguslamband.AudioCache.broadcast.DOWNLOADING");
                        infoBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        infoBroadcast.putExtra("com.cynelor.laguslamband.extra.FROM_URI", fromUri);
                        infoBroadcast.putExtra("com.cynelor.laguslamband.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(infoBroadcast);
                    }
                }
            }

            if ("com.cynelor.laguslamband.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.cynelor.laguslamband.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (mine || currentCache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.cynelor.laguslamband.extra.TO_PATH");
                        // Flagging the item and setting DOWNLOADED both go through the map, so the
                        // status listener broadcasts the change.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.cynelor.laguslamband.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelor.laguslamband.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // The counter is decremented only for a download tagged with this cache or
                        // tracked here, so unrelated results leave the foreground state alone.
                        boolean downloading = mine;
                        if (downloadingUris != null) {
                            downloading |= downloadingUris.contains(fromUri);
                        }
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (downloading && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    // Update the cache elsewhere
                    if (!mine) {
                        String key = intent.getStringExtra("com.cynelor.laguslamband.extra.FROM_URI");
                        String path = intent.getStringExtra("com.cynelor.laguslamband.extra.TO_PATH");
                        // All three values must be non-empty, or nothing is forwarded.
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.cynelor.laguslamband.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.cynelor.laguslamband.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.cynelor.laguslamband.extra.KEY", key);
                            updateIntent.putExtra("com.cynelor.laguslamband.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.cynelor.laguslamband.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelor.laguslamband.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (mine || currentCache.hasEntry(fromUri)) {
                        // Missing byte counts default to 0.
                        long bytes = intent.getLongExtra("com.cynelor.laguslamband.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.cynelor.laguslamband.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.cynelor.laguslamband.extra.TO_PATH");
                        if (toPath == null) {
                            toPath = "";
                        }
                        // Example: "/data/x/song.mp3" gives index 7 and shows "song.mp3". A
                        // backslash is searched only when there is no slash, and with neither
                        // separator the whole string is shown.
                        int sepIndex = toPath.lastIndexOf('/');
                        if (sepIndex < 0) {
                            sepIndex = toPath.lastIndexOf('\\');
                        }
                        if (sepIndex >= 0) {
                            // Get only the name to display
                            toPath = toPath.substring(sepIndex + 1);
                        }
                        // Reposts under the foreground notification id, replacing its text and
                        // progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int) totalBytes, (int) bytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.cynelor.laguslamband.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelor.laguslamband.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (mine || currentCache.hasEntry(fromUri)) {
                        // CANCELLED is recorded whether or not the download was counted here.
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean downloading = mine;
                        if (downloadingUris != null) {
                            downloading |= downloadingUris.contains(fromUri);
                        }
                        if (downloading) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(fromUri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // An ERROR result sets the item's ERROR status, sends an error broadcast, and then
            // releases tracking like a cancel.
            if ("com.cynelor.laguslamband.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelor.laguslamband.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (mine || currentCache.hasEntry(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.cynelor.laguslamband.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // A non-empty message is broadcast in the FILE extra. Without one,
                            // broadcastError sends an empty FILE.
                            Intent updateBroadcast = new Intent();
                            updateBroadcast.setAction("com.cynelor.laguslamband.AudioCache.broadcast.ERROR");
                            updateBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            updateBroadcast.putExtra("com.cynelor.laguslamband.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(updateBroadcast);
                        } else {
                            broadcastError();
                        }
                        boolean downloading = mine;
                        if (downloadingUris != null) {
                            downloading |= downloadingUris.contains(fromUri);
                        }
                        if (downloading) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(fromUri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /*
        Results of cache saving
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Results of the saver are acted on only when they name pendingSaveFile. On each outcome
         * the pending save is cleared and any deferred load is then started.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelor.laguslamband.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelor.laguslamband.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Marks the save time, so changes up to now count as saved.
                    lastSavedTime = System.currentTimeMillis();
                    Intent updateBroadcast = new Intent();
                    updateBroadcast.setAction("com.cynelor.laguslamband.AudioCache.broadcast.SAVED");
                    updateBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    updateBroadcast.putExtra("com.cynelor.laguslamband.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(updateBroadcast);
                    pendingSaveFile = "";
                    // The deferred load runs only after pendingSaveFile is cleared, so loading
                    // does not overlap this save.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.cynelor.laguslamband.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelor.laguslamband.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.cynelor.laguslamband.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cynelor.laguslamband.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    // With MERGE_AND_DELETE, a loaded cache other than the current one takes over as current. It
    // absorbs the current entries and is registered under currentFile. Its own file is deleted,
    // flagged not found, and dropped from the registry. Without the flag, only a load of
    // currentFile is acted on.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelor.laguslamband.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.cynelor.laguslamband.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergingAndDeleting = intent.getBooleanExtra(
                            "com.cynelor.laguslamband.extra.MERGE_AND_DELETE", false);
                    if (mergingAndDeleting) {
                        boolean toDeleteLoaded = false;
                        if (fileName != null && fileName.length() > 0 &&
                                fileName.equals(currentFile) == false) {
                            // Nothing happens if the loaded map was not registered under its
                            // filename.
                            AudioCacheMap cache = AudioCacheService.getCache(fileName);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                // Merge the current entries into the one we just loaded
                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                // The merged map now stands for currentFile, so the next save
                                // writes it under that name.
                                AudioCacheService.registerCache(currentFile, currentCache);
                                // Delete the loaded file
                                File file = getFileStreamPath(fileName);
                                final String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // Result is ignored
                                        }
                                    }).execute(absolutePath);
                                }
                                toDeleteLoaded = true;
                                // Flags the old filename so isNotFound reports it from now on, and
                                // removes its registry entry.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (caches != null) {
                                    caches.remove(fileName);
                                }
                            }
                        }
                        if (toDeleteLoaded) {
                            // Counting the merge as activity makes hasUnsavedChanges true, so the
                            // merged map gets saved.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Compare names to see if I care about this broadcast
                        if (fileName.equals(currentFile)) {
                            // Switches to the registered map for this name and merges in the
                            // entries the previous map held.
                            selectFile(fileName, true);
                            if (fileName.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loaderFile = "";
                        }
                    }
                }
            } else if ("com.cynelor.laguslamband.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loaded = intent.getStringExtra("com.cynelor.laguslamband.extra.FILENAME");
                // A cancel is reported only for the load this service is waiting on.
                if (loaded != null && loaded.equals(loaderFile)) {
                    broadcastCancelled(loaded);
                    loaderFile = "";
                }
            } else if ("com.cynelor.laguslamband.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loaded = intent.getStringExtra("com.cynelor.laguslamband.extra.FILENAME");
                boolean mergingAndDeleting = intent.getBooleanExtra(
                        "com.cynelor.laguslamband.extra.MERGE_AND_DELETE", false);
                // In merge mode, a missing file is only flagged not found and no error is
                // broadcast.
                if (mergingAndDeleting) {
                    AudioCacheService.markNotFound(AudioCacheService.this, loaded);
                } else {
                    if (loaded != null && loaded.equals(loaderFile)) {
                        broadcastError();
                        loaderFile = "";
                    }
                }
            } else if ("com.cynelor.laguslamband.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loaded = intent.getStringExtra("com.cynelor.laguslamband.extra.FILENAME");
                boolean mergingAndDeleting = intent.getBooleanExtra(
                        "com.cynelor.laguslamband.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are ignored. Otherwise only the awaited load reports an
                // error.
                if (!mergingAndDeleting && loaded != null && loaded.equals(loaderFile)) {
                    broadcastError();
                    loaderFile = "";
                }
            }
        }

    }

}
