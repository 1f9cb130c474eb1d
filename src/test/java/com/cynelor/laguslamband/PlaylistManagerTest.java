/*
 * Tests a background service that loads, expands and saves playlists by calling its intent handler
 * directly under Robolectric, then checking the status it stores and the local broadcasts it
 * sends. setUp clears the static current playlist, creates a service and registers a receiver that
 * records every broadcast in got. Each run clears that list, handles one intent synchronously and
 * drains the main looper; check then compares the stored status and the exact broadcast sequence.
 * Helpers build load, expand and save intents, and saveExpanded leaves a saved file on disk for
 * the load tests.
 */
package com.cynelor.laguslamband;

import static com.cynelor.laguslamband.Audio571695_PlaylistManager.*;
import static com.cynelor.laguslamband.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the playlist manager's load, expand and save jobs and checks statuses and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * KEYS and IDS are parallel arrays: expand sends each array resource id under EXTRA_PREFIX +
     * key + "_RES_ID", and the expand test expects item i to take element i of every array.
     */
    private static final String[] KEYS = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
    private static final int[] IDS = {R.array.playlist_files, R.array.playlist_titles,
            R.array.playlist_descriptions, R.array.playlist_track_types};
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private Audio571695_PlaylistManager service;

    @Before
    public void setUp() {
        // The current playlist is static, so without this reset a playlist left by an earlier test
        // would change what expand, save and load see.
        setCurrentPlaylist(null);
        service = Robolectric.buildService(Audio571695_PlaylistManager.class).create().get();
        IntentFilter f = new IntentFilter();
        // An intent matches only if each of its categories is in the filter, so listing the
        // default category lets broadcasts that carry it reach the receiver.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {BROADCAST_ACTION_PLAYLIST_LOADED, BROADCAST_ACTION_PLAYLIST_EXPANDED,
                BROADCAST_ACTION_PLAYLIST_SAVED, BROADCAST_ACTION_PLAYLIST_NOT_LOADED, BROADCAST_ACTION_ERROR}) {
            f.addAction(a);
        }
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, f);
    }

    private void run(Intent intent) {
        got.clear();
        service.onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so without idling the queued
        // broadcasts would not be in got when check runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Both count and order must match exactly; an expand that also saves must produce
     * PLAYLIST_EXPANDED and then PLAYLIST_SAVED, and nothing else.
     */
    private void check(PlaylistStatus status, String... actions) {
        assertEquals(status, readStatus(ctx));
        assertEquals(actions.length, got.size());
        for (int i = 0; i < actions.length; i++) {
            assertEquals(BROADCAST_PREFIX + actions[i], got.get(i).getAction());
        }
    }

    /**
     * Flattens the header fields, then four fields per item, so two playlists compare by content
     * field by field.
     */
    private static List<String> fields(Playlist p) {
        List<String> l = new ArrayList<>(Arrays.asList(p.playlistId, p.sourceId, p.title, p.extra,
                p.description, p.extraInfo));
        for (AudioItem a : p.items) {
            l.addAll(Arrays.asList(a.file, a.title, a.description, a.trackType));
        }
        return l;
    }

    private String status() {
        // Reads the STATUS extra from the first broadcast only, which is the sole broadcast in
        // every test that calls this.
        return got.get(0).getStringExtra(EXTRA_PREFIX + "STATUS");
    }

    private static Playlist header() {
        // Builds a playlist with header fields and no items; expand later appends the items from
        // the resource arrays.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("pl1", "src1");
        e.title = "T";
        e.extra = "X";
        e.description = "D";
        e.extraInfo = "I";
        return e.build();
    }

    private static Intent expand(String filename) {
        Intent i = new Intent(ACTION_EXPAND).putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        for (int k = 0; k < 4; k++) {
            i.putExtra(EXTRA_PREFIX + KEYS[k] + "_RES_ID", IDS[k]);
        }
        return i;
    }

    private static Intent load(String filename, long maxAge) {
        return new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent save(String filename) {
        return new Intent(ACTION_PREFIX + "action.SAVE").putExtra(EXTRA_FILENAME, filename);
    }

    private Playlist saveExpanded(String filename) {
        setCurrentPlaylist(header());
        run(expand(filename));
        Playlist saved = getCurrentPlaylist();
        // Clearing the playlist after saving means a later load has to read the file to fill it
        // again.
        setCurrentPlaylist(null);
        return saved;
    }

    @Test
    public void load_givesBackTheSavedPlaylist() {
        Playlist saved = saveExpanded("a.pl");
        run(createLoadIntent(ctx, "a.pl"));
        check(FRESH, "PLAYLIST_LOADED");
        assertEquals("pl1", got.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        // The resource arrays supply three entries each, so expanding yields three items.
        assertEquals(3, saved.items.size());
        assertEquals(fields(saved), fields(getCurrentPlaylist()));
    }

    @Test
    public void expand_buildsTheResourceItemsAndSaves() {
        setCurrentPlaylist(header());
        run(expand("b.pl"));
        check(SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals("pl1", got.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        List<String> want = fields(header());
        for (int i = 0; i < 3; i++) {
            for (int id : IDS) {
                want.add(ctx.getResources().getStringArray(id)[i]);
            }
        }
        assertEquals(want, fields(getCurrentPlaylist()));
    }

    @Test
    public void save_writesTheCurrentPlaylist() {
        setCurrentPlaylist(header());
        run(save("c.pl"));
        check(SAVED, "PLAYLIST_SAVED");
        assertEquals("c.pl", got.get(0).getStringExtra(EXTRA_FILENAME));
        assertTrue(ctx.getFileStreamPath("c.pl").length() > 8);
    }

    @Test
    public void jobsWithoutPlaylist_fail() {
        // setUp left no current playlist, so both jobs fail and save writes no file.
        run(expand("d.pl"));
        check(ERROR_EXPANDING, "ERROR");
        run(save("d.pl"));
        check(ERROR_SAVING, "ERROR");
        assertFalse(ctx.getFileStreamPath("d.pl").exists());
    }

    @Test
    public void load_checksTheMaxAge() throws Exception {
        saveExpanded("e.pl");
        // Sleeping 5 ms makes the file older than the 1 ms max age, giving STALE; the default load
        // intent then accepts the same file.
        Thread.sleep(5);
        run(load("e.pl", 1));
        check(STALE, "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", status());
        assertNull(getCurrentPlaylist());
        run(createLoadIntent(ctx, "e.pl"));
        check(FRESH, "PLAYLIST_LOADED");
    }

    @Test
    public void load_reportsBadFiles() throws Exception {
        run(load("missing.pl", 0));
        check(NOT_FOUND, "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", status());
        try (FileOutputStream out = ctx.openFileOutput("bad.pl", Context.MODE_PRIVATE)) {
            out.write(new byte[] {1, 2, 3});
        }
        run(load("bad.pl", 0));
        check(ERROR_LOADING, "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", status());
        // An empty filename sends the generic ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        run(load("", 0));
        check(ERROR_LOADING, "ERROR");
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void cancel_stopsLoadAndExpand() {
        saveExpanded("f.pl");
        // A fresh instance receives CANCEL through onStartCommand before any job, and the cancel
        // stays in force for both following jobs; expand stops before saving, so g.pl is never
        // written.
        service = Robolectric.buildService(Audio571695_PlaylistManager.class).create().get();
        service.onStartCommand(new Intent(ACTION_PREFIX + "action.CANCEL"), 0, 1);
        run(load("f.pl", 0));
        check(CANCELLED_LOADING, "ERROR");
        assertNull(getCurrentPlaylist());
        setCurrentPlaylist(header());
        run(expand("g.pl"));
        check(CANCELLED_EXPANDING, "ERROR");
        assertEquals("CANCELLED_EXPANDING", status());
        assertFalse(ctx.getFileStreamPath("g.pl").exists());
    }

    @Test
    public void statusQueries_readTheStoredStatus() {
        String[] statuses = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Each row matches one status and holds isLoading, isExpanding and isSaving in that order;
        // EXPANDING is the only status for which all three are true.
        boolean[][] want = {{true, false, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            // commit writes synchronously, so the status queries that follow see the new value.
            ctx.getSharedPreferences(SHAREDPREF_NAME, 0).edit().putString("STATUS", statuses[i]).commit();
            assertArrayEquals(want[i], new boolean[] {isLoading(ctx), isExpanding(ctx), isSaving(ctx)});
        }
    }
}
