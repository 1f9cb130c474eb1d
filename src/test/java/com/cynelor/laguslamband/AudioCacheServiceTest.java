/*
 * Exercises AudioCacheService against a local HTTP server, with the service bound through
 * AppStart. setUp registers two local receivers. One records each AudioCache broadcast as its last
 * action segment plus any STATUS extra. The other keeps FileDownloader error intents whole. Tests
 * call onStartCommand or the service's methods, then drain started services, so queued downloads,
 * loads and saves finish before the test checks files on disk and map entries.
 */
package com.cynelor.laguslamband;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService's jobs, run as its clients run them, with downloads from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes of the extra keys and action names; a suffix such as STATUS or DOWNLOAD completes
     * each one.
     */
    private static final String EXTRA = "com.cynelor.laguslamband.extra.";
    private static final String ACTION = "com.cynelor.laguslamband.AudioCache.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order on the main looper; tests clear it to check only the next job's
     * sequence.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * FileDownloader error intents, kept whole so their code and message extras can be read.
     */
    private final List<Intent> downloaderErrors = new ArrayList<>();
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path. .mp3 paths get an audio/mpeg body and all others HTML.
        // Paths beginning with /missing answer 404 with that same body, so /missing.mp3 returns
        // audio text with 404.
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            boolean audio = name.endsWith(".mp3");
            byte[] body = (audio ? "audio of " + name : "<html>" + name + "</html>").getBytes();
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(name.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Binding resets LocalBroadcastManager, so the receivers below must be registered after it
        // to land on the instance the service uses.
        service = AppStart.bindAudioCache();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        IntentFilter filter = new IntentFilter();
        for (String what : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED",
                "LOADED", "DELETED", "STATUS_CHANGE"}) {
            filter.addAction("com.cynelor.laguslamband.AudioCache.broadcast." + what);
        }
        // An intent's categories must all be in the filter, so adding DEFAULT lets broadcasts that
        // carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, an action ending ".STATUS_CHANGE" with STATUS QUEUED is recorded as
                // "STATUS_CHANGE QUEUED"; without a STATUS extra only the segment is kept.
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
            }
        }, filter);
        IntentFilter errors = new IntentFilter("com.cynelor.laguslamband.FileDownloader.broadcast.ERROR");
        errors.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloaderErrors.add(intent);
            }
        }, errors);
        // FileDeleteTask's work runs at once, and its result reaches the main looper as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start(String action, String extra, String value) throws Exception {
        // Every command gets start id 1, and the drain lets its work and broadcasts finish before
        // the method returns.
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
        AppStart.runStartedServices();
    }

    @Test
    public void download_fetchesIntoTheMapsFolderThenServesTheCachedFile() throws Exception {
        String url = base + "/a.mp3";
        // Selects map file "x" and runs that step, whose broadcasts are then cleared.
        service.selectFile("x", false);
        AppStart.runStartedServices();
        broadcasts.clear();
        start("DOWNLOAD", "FROM_URI", url);
        // After the download, the service is no longer in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"), broadcasts);
        String path = service.getCachePath(url);
        assertEquals("audio of /a.mp3", new String(Files.readAllBytes(new File(path).toPath())));
        assertTrue(service.hasCacheEntry(url) && service.getCacheItem(url).flag);

        broadcasts.clear();
        // On a cached url, queueDownload returns true and starts no service. The two broadcasts
        // arrive when the drain idles the main looper.
        assertTrue(service.queueDownload(url));
        assertNull(shadowOf(app).getNextStartedService());
        AppStart.runStartedServices();
        assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), broadcasts);
        assertTrue(shadowOf(service).isForegroundStopped());

        // A cached file that is gone is fetched again; the map's file then holds every download.
        new File(path).delete();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        start("DOWNLOAD", "FROM_URI", url);
        start("DOWNLOAD", "FROM_URI", base + "/b.mp3");
        assertTrue(new File(path).exists() && shadowOf(service).isForegroundStopped());
        // A fresh map read from file "x" shows both urls flagged, so each download was written to
        // the selected map's file.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.read(app.getFileStreamPath("x"));
        assertTrue(saved.getItem(url).flag && saved.getItem(base + "/b.mp3").flag);
    }

    @Test
    public void download_failuresCarryTheServersPageAndACode() throws Exception {
        // /page answers 200 with HTML instead of audio, and the entry ends in ERROR.
        start("DOWNLOAD", "FROM_URI", base + "/page");
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(base + "/page").status);
        assertTrue(broadcasts.contains("ERROR"));
        start("DOWNLOAD", "FROM_URI", base + "/missing.mp3");
        // With the server stopped, the next download cannot connect.
        server.stop(0);
        start("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        assertEquals(3, downloaderErrors.size());
        // The three failures in order are an HTML page, a 404 and no connection. They are reported
        // with codes -1, -3 and -2, and only the first two carry the server's body as the message.
        int[] codes = {-1, -3, -2};
        String[] pages = {"<html>/page</html>", "audio of /missing.mp3", null};
        for (int i = 0; i < 3; i++) {
            assertEquals(codes[i], downloaderErrors.get(i).getIntExtra(EXTRA + "ERROR_CODE", 0));
            assertEquals(pages[i], downloaderErrors.get(i).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        }
        // The failed download leaves no file at the cache path.
        assertFalse(new File(service.getCachePath(base + "/a.mp3")).exists());
    }

    @Test
    public void download_offlineOrWithoutAUrlReturnsFalse() {
        // An empty url is refused before any connectivity check matters.
        assertFalse(service.queueDownload(""));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload(base + "/a.mp3"));
        // Refused requests start no service and post no foreground notification.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void saveThenLoad_givesBackPathsFlagsAndStatusesMergedWithNewEntries() throws Exception {
        String url = base + "/a.mp3";
        // The file does not exist yet, and selecting it broadcasts only ERROR.
        service.selectFile("saved-cache", false);
        AppStart.runStartedServices();
        assertEquals(List.of("ERROR"), broadcasts);
        start("DOWNLOAD", "FROM_URI", url);
        start("SAVE_CACHE", "FILENAME", "saved-cache");
        assertTrue(broadcasts.contains("SAVED"));

        // The first instance is destroyed and a second one is created; the entries checked below
        // must then come from the saved file.
        service.onDestroy();
        AudioCacheService.registerCache("saved-cache", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.selectFile("saved-cache", true);
        // An entry set before the load finishes is kept alongside the loaded ones, as the QUEUED
        // status of "new" shows.
        service.setItemStatus("new", CacheItem.Status.QUEUED);
        AppStart.runStartedServices();
        assertTrue(broadcasts.contains("LOADED"));
        CacheItem loaded = service.getCacheItem(url);
        // The loaded entry keeps the path the map derives for url, its flag and its DOWNLOADED
        // status.
        assertEquals(new AudioCacheMap(null).createPath(url), loaded.path);
        assertTrue(loaded.flag);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.status);
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("new").status);
    }

    @Test
    public void mergeAndDeleteLoad_takesTheCurrentEntriesAndRemovesTheLoadedFile() throws Exception {
        // Writes an old map file directly, without the service.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("old", CacheItem.Status.DOWNLOADED);
        old.save(app, "old-cache");
        service.selectFile("current-cache", false);
        service.setItemStatus("current", CacheItem.Status.QUEUED);
        // AudioCacheLoader is not AudioCacheService, so the drain runs its onHandleIntent on a new
        // instance.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old-cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        AppStart.runStartedServices();
        assertTrue(service.isInCache("old") && service.isInCache("current"));
        assertFalse(app.getFileStreamPath("old-cache").exists());
        // Once the loaded file is deleted, the service reports it as not found.
        assertTrue(AudioCacheService.isNotFound(app, "old-cache"));
    }

    @Test
    public void delete_removesTheFileAndUnflagsTheEntry() throws Exception {
        String url = base + "/a.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        String path = service.getCachePath(url);
        broadcasts.clear();
        start("DELETE", "FROM_URI", url);
        // A deletion sets the entry back to READY before the DELETED broadcast.
        assertEquals(List.of("STATUS_CHANGE READY", "DELETED"), broadcasts);
        assertFalse(new File(path).exists() || service.getCacheItem(url).flag);
        // A deletion that ends after the service is destroyed still unflags the entry of its map.
        start("DOWNLOAD", "FROM_URI", url);
        // Keeps the map object so that it can be checked after the service owning it is gone.
        AudioCacheMap map = service.currentCache;
        // deleteCache returns at once; the task's result waits on the main looper until the idle
        // below, after onDestroy.
        assertTrue(service.deleteCache(url));
        service.onDestroy();
        shadowOf(getMainLooper()).idle();
        assertFalse(new File(path).exists() || map.getItem(url).flag);
    }

    @Test
    public void downloadForAnotherMap_isRecordedInItsFileByTheUpdater() throws Exception {
        String url = base + "/a.mp3";
        service.selectFile("first-cache", false);
        // An immutable broadcast PendingIntent that the download sends when it finishes.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // Queued while first-cache is selected; switching to second-cache before the drain makes
        // the download finish for a map that is no longer current.
        assertTrue(service.download(url, false, true, autoplay));
        service.selectFile("second-cache", false);
        AppStart.runStartedServices();
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // The first app-wide broadcast is the autoplay intent, which shows that the PendingIntent
        // was sent.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        AudioCacheMap first = new AudioCacheMap(null);
        first.read(app.getFileStreamPath("first-cache"));
        assertTrue(first.getItem(url).flag);
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url).status);
        // The map that is current at completion does not gain the entry.
        assertFalse(service.isInCache(url));
    }
}
