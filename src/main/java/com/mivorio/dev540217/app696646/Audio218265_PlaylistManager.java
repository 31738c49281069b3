/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome in a broadcast intent. LOAD reads a file through PlaylistLoader and
 * keeps the result in the static currentPlaylist. EXPAND builds a new playlist from that one plus
 * track arrays from resources through PlaylistExpander, and can then save it. SAVE writes
 * currentPlaylist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so the static is...() helpers can follow progress from other
 * components, while CANCEL skips the queue and marks the running loader and expander as cancelled.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev540217.app696646.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app696646.Playlist.PlaylistLoader;
import com.mivorio.dev540217.app696646.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218265_PlaylistManager extends IntentService {
	// Constants
	private static final String MY_PACKAGE_NAME= "com.mivorio.dev540217.app696646";
	/**
	 * Private preferences file holding the single "STATUS" key, which setStatus() writes and
	 * readStatus() reads.
	 */
	private static final String PREF_FILE_NAME= MY_PACKAGE_NAME + ".Audio218265.PlaylistManager";
	
	private static final String ACTION_LOAD = MY_PACKAGE_NAME + ".Audio218265.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = MY_PACKAGE_NAME + ".Audio218265.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = MY_PACKAGE_NAME + ".Audio218265.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = MY_PACKAGE_NAME + ".Audio218265.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_ERROR = MY_PACKAGE_NAME + ".Audio218265.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = MY_PACKAGE_NAME + ".Audio218265.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = MY_PACKAGE_NAME + ".Audio218265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = MY_PACKAGE_NAME + ".Audio218265.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = MY_PACKAGE_NAME + ".Audio218265.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_STATUS = MY_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = MY_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = MY_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = MY_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = MY_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = MY_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = MY_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = MY_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = MY_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Variables
	private static Playlist currentPlaylist = null;
	/**
	 * Replaced by each load or save; volatile because onStartCommand() and onDestroy() read it on
	 * the main thread while onHandleIntent() sets it on the worker thread.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	
	/**
	 * Set by a CANCEL intent and never cleared in this class, so a LOAD or EXPAND checked later by
	 * this instance is reported as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Last status passed to setStatus(); broadcastError() and the PLAYLIST_NOT_LOADED broadcast
	 * send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio218265_PlaylistManager() {
		super("Audio218265_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader, so it is not marked cancelled; a
		// running or pending expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// A save in progress is left to finish.
				loader.state = LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check for specific actions that can be processed
		// asynchronously
		if (intent != null) {
			// CANCEL
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Runs on the main thread as soon as the intent arrives, ahead of queued work, so
				// the worker thread sees these flags while onHandleIntent() is still busy.
				cancelled = true;
				
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				
				if (expander != null)
					expander.cancel();
				
				// The CANCEL intent is still passed to super.onStartCommand() and queued, but
				// onHandleIntent() does nothing with it.
				stopSelf();
			}
		}
		
		// All other actions are done in order of receipt
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// now is taken before load(), so the time spent reading the file does not add to
				// the age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A playlist is built only when the loader is neither finished nor failed.
				// onHandleIntent() treats isCancelled() as a cancel.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: maxAgeMillis of one day (86400000) and a timestamp 25 hours before
					// now give an age of 90000000, which is over the limit, so the status becomes
					// STALE and null is returned.
					long age = now - loader.timestamp;
					
					// A maxAgeMillis of 0 or less turns the age check off; a negative age, meaning
					// a timestamp later than now, counts as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.isCancelled()) {
					// A cancelled load sets no status here and leaves the report to
					// onHandleIntent().
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // loader != null

		// Null for every outcome except FRESH.
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status is stored; valueOf() relies on setStatus() storing only enum
	 * names and throws IllegalArgumentException for any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and goes straight to
		// ERROR_SAVING with an error broadcast carrying the filename.
		boolean badSave = (playlist == null || filename == null || "".equals(filename));

		if (!badSave) {
			setStatus(PlaylistStatus.SAVING);
			// Status is SAVING before this loader replaces the field, so onDestroy() leaves it
			// running.
			loader = new PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent bmsg = new Intent();
					bmsg.setAction(BROADCAST_PLAYLIST_SAVED);
					bmsg.addCategory(Intent.CATEGORY_DEFAULT);
					bmsg.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bmsg);
					return;
				} catch (IOException e) {
					// The IOException falls through to the ERROR_SAVING path below.
					e.printStackTrace();
				}
			} else
				return;
		} // !badSave
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously on the calling thread, so a readStatus() call made after this
	 * returns sees the new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist ID are added only when non-null, so receivers must allow either to
	 * be absent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent bmsg = new Intent();
		
		bmsg.setAction(BROADCAST_ERROR);
		bmsg.addCategory(Intent.CATEGORY_DEFAULT);
		bmsg.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			bmsg.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistID != null)
			bmsg.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		
		sendBroadcast(bmsg);
	}
	
	/**
	 * These helpers read the persisted status, not the field, so any context can call them without
	 * an instance of this service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Check for specific actions that cannot be processed
		// asynchronously. These actions will be executed in order
		// of receipt.
		if (intent != null) {
			final String action = intent.getAction();
			
			// LOAD
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists older than one day are treated as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename skips loading and ends in ERROR_LOADING below.
				boolean hasError = (filename == null || "".equals(filename));
				
				if (!hasError) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation takes priority over the result: even a playlist that loaded
					// fine is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bmsg = new Intent();
							bmsg.setAction(BROADCAST_PLAYLIST_LOADED);
							bmsg.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a FRESH playlist reaches this branch and replaces
							// currentPlaylist.
							currentPlaylist = playlist;
							bmsg.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bmsg);
						}
					} else {
						// STALE, NOT_FOUND and ERROR_LOADING all land here, and the status extra
						// lets the receiver tell them apart.
						Intent bmsg = new Intent();
						bmsg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bmsg.addCategory(Intent.CATEGORY_DEFAULT);
						bmsg.putExtra(EXTRA_STATUS, status.name());
						bmsg.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bmsg);
					}
				}
				
				if (hasError) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			// EXPAND
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copy of the static field, so the whole expansion works on one playlist even if
				// setCurrentPlaylist() is called meanwhile.
				Playlist temp = currentPlaylist;
				
				if (temp != null) {
					String playlistID = temp.id;
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					Playlist playlist = null;
					
					// A null filename still passes this check; if saving is then requested,
					// savePlaylist() reports ERROR_SAVING.
					if (!"".equals(filename))
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, temp.id);
						return;
					} else if (temp != null) {
						Resources res = getResources();
						
						if (res != null) {
							expander = new PlaylistExpander(temp.id, temp.name);
							
							if (expander != null) {
								// The four arrays come from the resource IDs in the intent, each 0
								// when its extra is missing, and are passed to addTracks() in this
								// order.
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes= res.getStringArray(trackTypesResID);
								
								// The header fields are copied so the expanded playlist keeps the
								// creation time, version, author and description of the current
								// one.
								expander.createdTime = temp.createdTime;
								expander.version = temp.version;
								expander.author = temp.author;
								expander.description = temp.description;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						// The expanded playlist replaces currentPlaylist and is broadcast before
						// any save, so status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent bmsg = new Intent();
							bmsg.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bmsg.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bmsg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(bmsg);
						}
						
						if (save)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			// SAVE
			else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds; when it is null, savePlaylist()
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			
			// CANCEL
			else if (ACTION_CANCEL.equals(action)) {
				// CANCEL is handled asynchronously (see onStartCommand()).
				// This code is just left as a placeholder to remember that
				// the action exists.
			}
			
			// Unknown action
			else {
				// Ignore
			}
		}
	}
}
