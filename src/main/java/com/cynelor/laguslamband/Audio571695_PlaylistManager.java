/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can poll
 * it through readStatus and the is-helpers. The playlist from the last successful load or expand
 * is kept in a static field, which expand and save read. An expand or save therefore needs a prior
 * load or a setCurrentPlaylist call. Cancel requests are handled on the main thread in
 * onStartCommand, which marks the loader and expander the worker may be running.
 */
package com.cynelor.laguslamband;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.cynelor.laguslamband.Playlist.PlaylistExpander;
import com.cynelor.laguslamband.Playlist.PlaylistLoader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio571695_PlaylistManager extends IntentService {
	
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields, rather than locals, so that onStartCommand and onDestroy can reach the job
     * the worker is currently running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared here. Load checks it after its work is done;
     * expand checks it before starting.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager lbm;
    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist;

	public Audio571695_PlaylistManager() {
		super("Audio571695_PlaylistManager");
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		lbm = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
    public void onDestroy() {
		// Outside a save, a loader that is still loading or saving is marked cancelled. During
		// SAVING it is left alone so the write can complete.
		if (status != PlaylistStatus.SAVING) { 
			if (loader != null && (loader.state == PlaylistLoader.LoaderState.LOADING || loader.state == PlaylistLoader.LoaderState.SAVING)) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.state == PlaylistExpander.ExpanderState.RUNNING || expander.state == PlaylistExpander.ExpanderState.PENDING)) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The worker is busy until the current intent returns, so a cancel must be handled
			// here to reach the running job. The intent is still queued by super, and
			// onHandleIntent ignores it.
			if (action != null && ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is one day. createLoadIntent passes 0, which turns off the age
				// check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist;
				// A null or empty filename reports ERROR_LOADING through the error broadcast, and
				// no NOT_LOADED broadcast is sent.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading, so a cancelled load reports CANCELLED_LOADING even if
				// loadPlaylist already built a playlist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only on a successful, uncancelled load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						lbm.sendBroadcast(broadcastIntent);
					}
				} else {
					// The status here comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					// If the loader ended in FAILED without an exception, the status is still
					// LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					lbm.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final String filename;
				// Read once into a local, so the whole expansion works from one playlist even if
				// the static field changes.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.playlistId;
					// Missing resource ids default to 0, which is not a valid resource, so callers
					// must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.playlistId);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
				    		// Stored in the field so a cancel can reach it while expand runs. The
				    		// source playlist's title, description and extras are carried over to
				    		// the result.
				    		expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.sourceId);
				    		if (expander != null) {
				    			String[] files = res.getStringArray(filesResId);
				        		String[] titles = res.getStringArray(titlesResId);
				        		String[] descriptions = res.getStringArray(descriptionsResId);
				        		String[] trackTypes = res.getStringArray(trackTypesResId);
				        		expander.title = sourcePlaylist.title;
				        		expander.extra = sourcePlaylist.extra;
				        		expander.description = sourcePlaylist.description;
				        		expander.extraInfo = sourcePlaylist.extraInfo;
				                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				    		}
						}
					}
					// A cancel during expansion is reported before any success broadcast is sent.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the expanded one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							lbm.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Saving moves the status on through SAVING to SAVED or ERROR_SAVING,
							// so EXPANDED is not the final recorded status.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// Reached only when no current playlist exists; the error carries neither a
				// filename nor a playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist records ERROR_SAVING and broadcasts an
				// error.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null for a stale, missing, failed or cancelled load, and sets the matching status in
	 * each case except failed or cancelled. The age is measured from the time captured before the
	 * load. With a max age of one day, a timestamp two days old is STALE, as is any timestamp in
	 * the future; a max age of 0 accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && loader.state != PlaylistLoader.LoaderState.FAILED) {
					long delta = now - loader.timestamp;
					if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;		
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, so a later cancel or onDestroy sees the saving loader
		// instead of the one that loaded.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
            loader.state = PlaylistLoader.LoaderState.SAVING;
            DataOutputStream dos = null;
            try {
            	// openFileOutput with MODE_PRIVATE writes an app-private file and replaces any
            	// existing file of the same name.
            	dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                loader.write(dos);
                loader.state = PlaylistLoader.LoaderState.SAVED;
            } catch (IOException e) {
            	loader.state = PlaylistLoader.LoaderState.FAILED;
                // Rethrown so the outer catch records ERROR_SAVING and broadcasts. The finally
                // block flushes and closes the stream first.
                throw e;
            } finally {
                if (dos != null) {
                	try {
                		// The flush sits in its own try so close still runs if flush throws. An
                		// exception from either one also reaches the outer catch.
                		dos.flush();
                	} finally {
                		dos.close();
                	}
                }
            }
            setStatus(PlaylistStatus.SAVED);
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		lbm.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

	private static final String PRIVATE_PREFIX = "com.cynelor.laguslamband.Audio571695.PlaylistManager";
    public static final String ACTION_PREFIX = PRIVATE_PREFIX + ".";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_PREFIX = "com.cynelor.laguslamband.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
	public static final String BROADCAST_PREFIX = PRIVATE_PREFIX + ".broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String SHAREDPREF_NAME = "com.cynelor.laguslamband.Audio571695.PlaylistManager";
	private static final String SHAREDPREF_STATUS = "STATUS";

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHAREDPREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHAREDPREF_STATUS, status.name());
				// commit writes synchronously on the worker thread, so when it returns, readers
				// elsewhere see the new status.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHAREDPREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(SHAREDPREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context)  == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Carries the current status name so receivers can tell which step failed. The filename and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		lbm.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context packageContext, String filename) {
		// An explicit component, so the intent reaches only this service. A max age of 0 turns off
		// the staleness check.
		Intent result = new Intent(ACTION_LOAD, null, packageContext, Audio571695_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

}
