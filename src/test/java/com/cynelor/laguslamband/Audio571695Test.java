/*
 * Drives Audio571695 end to end under Robolectric, with a local HTTP server as the only remote
 * host. Each track-info test first writes a one-track playlist file, so that the start loads it.
 * The test then clicks the first row and drains the services the click started through AppStart.
 * Finally it reads the info dialog's text, the toast or the activity's fields. The start test
 * writes no file and relies on the playlist built from resources.
 */
package com.cynelor.laguslamband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;

/**
 * The main screen as the app joins it: start, and the three outcomes of a track info lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio571695Test {

    private HttpServer server;
    private String url;

    @Before
    public void serveOneTrack() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into url once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // Any query string turns the same path into a 404 HTML page, so one handler serves
            // both the good and the failing download.
            boolean found = exchange.getRequestURI().getQuery() == null;
            byte[] body = (found ? "ID3 audio" : "<html>gone</html>").getBytes();
            exchange.getResponseHeaders().set("Content-Type", found ? "audio/mpeg" : "text/html");
            // The body length is sent as a fixed content length before the body is written, and
            // close ends the exchange.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    // Saves a playlist of one track, so that the start loads it instead of the resource arrays.
    private Audio571695 startWith(String file) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // PLAYLIST_FILENAME serves both as the playlist id and, below, as the file name.
        Playlist.PlaylistExpander header = new Playlist.PlaylistExpander(Audio571695.PLAYLIST_FILENAME, "test");
        Playlist playlist = header.expand(new String[] {file}, new String[] {"Song"},
                new String[] {"A test song"}, new String[] {"audio"}).build();
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file; the layout is the one
        // PlaylistLoader.load reads back.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(Audio571695.PLAYLIST_FILENAME, 0))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
        return AppStart.start();
    }

    // Dialog 2's text once the lookup has ended (dialog 3 closed), or null without dialog 2.
    private String chooseFirstItem(Audio571695 activity) throws Exception {
        ListView list = activity.findViewById(R.id.list);
        // Position 0 with id 0 acts as a tap on the first row.
        list.performItemClick(list, 0, 0);
        // Drains what the click started and delivers its broadcasts, so the lookup has ended
        // before the dialogs are read.
        AppStart.runStartedServices();
        // Dialog 3 still existing would mean the lookup had not ended.
        assertNull(shadowOf(activity).getDialogById(3));
        AlertDialog trackInfo = (AlertDialog) shadowOf(activity).getDialogById(2);
        // Null means dialog 2 was never created.
        return trackInfo == null ? null : shadowOf(trackInfo).getMessage().toString();
    }

    // In both orientations the cover keeps its picture's ratio within 40% of the root's height, at
    // full width in portrait, and the list shows every title in the rest.
    @Test
    public void start_listsTheResourcePlaylistsTitlesBelowTheCover() throws Exception {
        for (String screen : new String[] {"w480dp-h800dp-port", "w800dp-h480dp-land"}) {
            // The qualifiers set screen size and orientation before each start, and each pass
            // builds a new activity.
            RuntimeEnvironment.setQualifiers(screen);
            Audio571695 activity = AppStart.start();
            ListView list = activity.findViewById(R.id.list);
            View root = activity.findViewById(R.id.root);
            View cover = activity.findViewById(R.id.cover);
            // Three child views means all three rows are laid out at once.
            assertEquals(3, list.getChildCount());
            assertEquals("Track 1", list.getItemAtPosition(0).toString());
            // Height equals width times 180/320, within one pixel for rounding.
            assertEquals(cover.getWidth() * 180 / 320.0, cover.getHeight(), 1);
            assertTrue(screen, cover.getHeight() <= 0.4 * root.getHeight());
            assertEquals(cover.getBottom(), list.getTop());
            // Integer division of 3/5 of the root height, minus 1, allows for rounding.
            assertTrue(list.getHeight() >= root.getHeight() * 3 / 5 - 1);
            // The cover spans the full root width exactly when the screen is portrait, and is
            // narrower in landscape.
            assertEquals(screen.endsWith("port"), cover.getWidth() == root.getWidth());
        }
    }

    @Test
    public void trackInfo_showsTheTagsOfTheDownloadedFile() throws Exception {
        // The local path the cache map derives for url; tags registered on it make the shadow
        // retriever answer for that file.
        String path = new AudioCacheMap(null).createPath(url);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String text = chooseFirstItem(startWith(url));
        // No album tag was registered, and none appears between artist and year.
        assertEquals("Song\nThe Artist\n1999\nA test song", text);
    }

    @Test
    public void trackInfo_offlineShowsTitleAndDescriptionOnly() throws Exception {
        Audio571695 activity = startWith(url);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the text holds only the playlist's title and description, with
        // no tags.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("Song\nA test song", chooseFirstItem(activity));
    }

    @Test
    public void trackInfo_failedDownloadClosesTheLookupWithAToast() throws Exception {
        // The "?missing" query makes the server answer 404 with an HTML body.
        Audio571695 activity = startWith(url + "?missing");
        assertNull(chooseFirstItem(activity));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The activity keeps the failed response's body and clears its showing flag.
        assertEquals("<html>gone</html>", activity.lastBadHtml);
        assertFalse(activity.showingTrackInfo);
    }
}
