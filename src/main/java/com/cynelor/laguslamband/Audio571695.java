/*
 * Lists the current playlist's titles and, on a tap, shows one track's info in a dialog. onCreate
 * registers for the playlist manager's broadcasts, binds the cache service and asks for the saved
 * playlist. A missing playlist is expanded from resources and saved, and each loaded or expanded
 * playlist refills the list. A tap registers an ItemCallback for the item's URL and queues its
 * download while dialog 3 shows. The answer leads to readTrackInfo and then LookupResult, or to
 * LookupFailed; when nothing could be queued it leads to ShowTitleAndDescription. The trackInfo
 * fields carry the result from those steps to composeTrackInfoText and dialog 2.
 */
package com.cynelor.laguslamband;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The main screen: a cover picture and the current playlist's titles. Choosing a title looks up
 * the track's info through AudioCacheService and shows it in dialog 2; dialog 3 shows while the
 * lookup runs.
 */
public class Audio571695 extends Activity {

    /**
     * One name serves the load request in onCreate, the expand request and the file the expanded
     * playlist is saved under, so the playlist saved on first run is the name that the load
     * request asks for.
     */
    static final String PLAYLIST_FILENAME = "playlist";

    /**
     * Holds the server's page from the last lookup that failed with code -3 or -1; later lookups
     * never clear it.
     */
    String lastBadHtml;
    /**
     * The trackInfo fields are filled by LookupResult or ShowTitleAndDescription and read only by
     * composeTrackInfoText; a null or empty field is left out of the text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Dialog 2's message, read only when onCreateDialog builds that dialog.
     */
    String trackInfoText;
    boolean showingTrackInfo;

    private LocalBroadcastManager lbm;
    /**
     * The list's rows: clicking row n looks up the item at position n of this adapter.
     */
    private ArrayAdapter<AudioItem> titles;
    /**
     * Null until the service connects and after it disconnects; showTrackInfo then skips the
     * download.
     */
    private AudioCache audioCache;
    /**
     * The one ItemCallback registered for the running lookup, or null; endLookup unregisters and
     * clears it.
     */
    private ItemCallback lookup;

    // A saved playlist, or one just expanded, is listed; with none saved the header playlist is
    // made current and expanded from the resource arrays, then saved.
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio571695_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                Playlist.PlaylistExpander header = new Playlist.PlaylistExpander(PLAYLIST_FILENAME, "res");
                header.title = getString(R.string.app_name);
                Audio571695_PlaylistManager.setCurrentPlaylist(header.build());
                String extra = Audio571695_PlaylistManager.EXTRA_PREFIX;
                // An EXPANDED broadcast that follows this request takes the else branch below,
                // which lists the playlist.
                startService(new Intent(Audio571695_PlaylistManager.ACTION_EXPAND, null, Audio571695.this, Audio571695_PlaylistManager.class)
                        .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(extra + "SAVE_AFTER_EXPANDING", true)
                        .putExtra(Audio571695_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME));
            } else {
                // Clearing first keeps a second LOADED or EXPANDED broadcast from listing the
                // items twice.
                titles.clear();
                titles.addAll(Audio571695_PlaylistManager.getCurrentPlaylist().items);
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only the cast to ServiceBinder is checked at run time; the AudioCache type argument
            // is not.
            audioCache = ((ServiceBinder<AudioCache>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on, showTrackInfo finds no cache and shows the title and description
            // alone.
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.list);
        list.setAdapter(titles);
        list.setOnItemClickListener((parent, view, position, id) -> showTrackInfo(titles.getItem(position)));
        lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(Audio571695_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        filter.addAction(Audio571695_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
        filter.addAction(Audio571695_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(playlistReceiver, filter);
        // BIND_AUTO_CREATE starts AudioCacheService if needed; audioCache stays null until
        // onServiceConnected runs.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // The load is asked for only after playlistReceiver is registered, so the LOADED or
        // NOT_LOADED answer has a receiver.
        startService(Audio571695_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistering a pending lookup here keeps its answer from touching this activity's
        // dialogs after destroy.
        endLookup(this);
        lbm.unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // trackInfoText is read here only, when the dialog is first built.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            // Has no buttons; it is closed by removeDialog(3) in LookupResult,
            // ShowTitleAndDescription or LookupFailed.
            return new AlertDialog.Builder(this).setMessage(R.string.looking_up_track_info).create();
        }
        return super.onCreateDialog(id);
    }

    // Shows dialog 3 and asks the cache for the item's file; a cache that can't fetch it gives
    // the title and description alone.
    private void showTrackInfo(AudioItem item) {
        // A lookup still running for an earlier tap is ended first, so its answer can't overwrite
        // this tap's dialog.
        endLookup(this);
        showDialog(3);
        // item.file is the URL that the callback matches against FROM_URI in each answer.
        lookup = new ItemCallback(item.file, new LookupListener(this, item), new LookupFailed(this));
        // Registered before the download is queued, so an answer sent from then on reaches it.
        lbm.registerReceiver(lookup, ItemCallback.createFilter());
        if (audioCache == null || !audioCache.queueDownload(item.file)) {
            // runOnUiThread runs the task at once when called on the main thread, as a click is;
            // ShowTitleAndDescription also unregisters the receiver registered above.
            runOnUiThread(new ShowTitleAndDescription(this, item));
        }
    }

    // Reads artist, album and year from the item's file and hands them, or null when the file
    // has none, to the lookup dialog's result.
    static void readTrackInfo(Audio571695 activity, AudioItem item, TrackItem trackItem) {
        TrackInfo trackInfo = null;
        // try-with-resources closes the retriever on every path, including a failing
        // setDataSource.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(trackItem.path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // One tag is enough: artist "X" with no album or year gives TrackInfo("X", null,
            // null), and composeTrackInfoText later skips the nulls.
            if (artist != null || album != null || year != null) {
                trackInfo = new TrackInfo(artist, album, year);
            }
        } catch (IOException | RuntimeException e) {
            // A file that the platform can't read has no tags to show.
        }
        // Runs whether or not reading worked, so every TrackItem ends with dialog 3 replaced by
        // dialog 2.
        new LookupResult(activity, item).onResult(trackInfo);
    }

    // Dialog 2's text: the title, then each trackInfo field that has a value.
    static void composeTrackInfoText(Audio571695 activity) {
        // Example: title "Song", artist "Band", album "", year null, shoutcast "" and description
        // "Live" give "Song\nBand\nLive".
        StringBuilder text = new StringBuilder(activity.trackInfoTitle);
        for (String field : new String[] {activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear,
                activity.trackInfoShoutcast, activity.trackInfoDescription}) {
            // Null and empty fields are both skipped, which is why the result paths blank unused
            // fields with "".
            if (field != null && field.length() > 0) {
                text.append('\n').append(field);
            }
        }
        activity.trackInfoText = text.toString();
    }

    // Ends the running lookup: its answers are no longer received.
    static void endLookup(Audio571695 activity) {
        // With no lookup running this does nothing, so a second call after the first has no
        // effect.
        if (activity.lookup != null) {
            activity.lbm.unregisterReceiver(activity.lookup);
            activity.lookup = null;
        }
    }

    // Drops the previous dialog 2, so that showDialog(2) builds it with the new text.
    static void removeTrackInfoDialog(Audio571695 activity) {
        activity.removeDialog(2);
    }

    /**
     * Listener for one item's track lookup. On error codes -3 and -1 the message is kept in
     * lastBadHtml; other errors are dropped.
     */
    static final class LookupListener
        implements ItemCallback.Listener
    {
        final Audio571695 activity;
        final AudioItem item;

        LookupListener(Audio571695 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onError(String message, int code)
        {
            // Code -2, used for any other download failure and as the default when the answer has
            // no code, comes with no page, so it is not kept.
            if ((code == -3) || (code == -1))
                this.activity.lastBadHtml = message;
        }

        @Override
        public final void onTrackItem(TrackItem trackItem)
        {
            // Local broadcasts are delivered on the main thread, so the tags are read there before
            // the dialog changes.
            readTrackInfo(this.activity, this.item, trackItem);
        }
    }

    /**
     * Handles the lookup dialog's result: closes dialog 3, fills the trackInfo fields for this item
     * and opens dialog 2.
     */
    static final class LookupResult
        implements DialogCallback
    {
        final Audio571695 activity;
        final AudioItem item;

        LookupResult(Audio571695 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo trackInfo)
        {
            // Dialog 3 is closed before dialog 2 opens, and the lookup ends so that no later
            // answer for the same URL runs this again.
            this.activity.removeDialog(3);
            endLookup(this.activity);
            this.activity.trackInfoTitle = this.item.title;
            // A null result still opens the dialog, with artist, album and year blanked so no values
            // remain from a previous track.
            if (trackInfo != null)
            {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            }
            else
            {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // A looked-up track never shows a shoutcast line.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            composeTrackInfoText(this.activity);
            // Every trackInfo field is assigned before showDialog(2) is called.
            this.activity.showingTrackInfo = true;
            removeTrackInfoDialog(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Shows the info dialog with only the item's title and description. Every other field is blanked
     * so nothing carries over from an earlier track.
     */
    static final class ShowTitleAndDescription
        implements Runnable
    {
        final Audio571695 activity;
        final AudioItem item;

        ShowTitleAndDescription(Audio571695 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // The receiver registered in showTrackInfo is still live when queueing failed, so it
            // is ended here too.
            this.activity.removeDialog(3);
            endLookup(this.activity);
            removeTrackInfoDialog(this.activity);
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            composeTrackInfoText(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast when track info could not be fetched.
     */
    static final class LookupFailed
        implements Runnable
    {
        final Audio571695 activity;

        LookupFailed(Audio571695 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // The trackInfo fields and dialog 2 are left as they were; the lookup's receiver stays
            // registered until the next tap or onDestroy calls endLookup.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
