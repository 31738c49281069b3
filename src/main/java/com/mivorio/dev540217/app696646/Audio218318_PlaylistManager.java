/*
 * Runs playlist work on an IntentService worker thread, one intent at a time. LOAD reads a file
 * through Playlist.PlaylistLoader and checks its age, EXPAND builds a fuller playlist from four
 * string-array resources with Playlist.PlaylistExpander, and SAVE writes the current playlist
 * through a new loader. The static currentPlaylist passes results between these steps: LOAD and
 * EXPAND replace it, and EXPAND and SAVE read it. Each step persists its status and ends in a
 * broadcast naming the file or playlist id, and CANCEL takes effect in onStartCommand.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218318_PlaylistManager extends IntentService {

	/**
	 * updateStatus writes the status to this SharedPreferences file under the key STATUS, and
	 * readStatus reads it back from the same file, so both must keep this name.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev540217.app696646.Audio218318.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.action.";

	static final String BROADCAST_ERROR = "com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app696646.Audio218318.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String STATUS = "STATUS";

	/**
	 * Set to true only by a CANCEL intent in onStartCommand and never cleared here. onHandleIntent
	 * checks it after loading and before expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader of the latest load or save. The worker thread writes it, and the main
	 * thread reads it in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Holds the last value passed to updateStatus. broadcastError and the NOT_LOADED broadcast
	 * send its name in EXTRA_STATUS, so the status must be updated before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives the service and is shared with setCurrentPlaylist callers. A later
	 * EXPAND or SAVE works on whatever LOAD, EXPAND or setCurrentPlaylist left last.
	 */
	private static Playlist currentPlaylist = null;

	public Audio218318_PlaylistManager() {
		super("Audio218318_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN until a status has been stored. updateStatus always stores an enum name,
	 * which valueOf turns back into the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
  		// Cancel the playlist file operation, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
  		// Cancel expanding
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms. loadPlaylist
				// treats a value of 0 or less as no limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes precedence over the result: even a playlist that loaded
					// is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent bcastIntent = new Intent();
								bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// On success the status stays FRESH, as loadPlaylist set it, and
								// this playlist becomes the one EXPAND and SAVE use.
								currentPlaylist = playlist;
								bcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(bcastIntent);
							}
						}
						else {
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING. A loader that reports an error without throwing
							// also gives ERROR_LOADING.
							bcastIntent.putExtra(EXTRA_STATUS, status.name());
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcastIntent);
						}
					}
				}
				else {
					// A null or empty filename fails at once, and broadcastError leaves a null
					// filename out of the intent.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Read once, so the whole expansion works on a single playlist even if
				// currentPlaylist is reassigned meanwhile.
				final Playlist thePlaylist = currentPlaylist;
				if (thePlaylist != null) {
					final String playlistId = thePlaylist.id;
					// Resource-id extras that are missing default to 0.
					final int fileIdsArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleIdsArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionIdsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeIdsArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces this to false. A null filename still reads the
					// flag, and if the flag is true, savePlaylist then fails with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					// Sampled once. A CANCEL that arrives during addTracks is detected instead
					// through the expander's own cancelled state.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylist.id);
					}
					else {
						if (thePlaylist != null) {
							// Expand the playlist from the resource arrays
							final Resources resources = getResources();
							if (resources != null) {
								// The expander takes the current playlist's id and name and copies
								// its description, image, author and link. addTracks adds the four
								// arrays, and build returns the new playlist.
								playlistExpander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.name);
								if (playlistExpander != null) {
									final String[] fileIds = resources.getStringArray(fileIdsArrayId);
									final String[] titleIds = resources.getStringArray(titleIdsArrayId);
									final String[] descriptionIds = resources.getStringArray(descriptionIdsArrayId);
									final String[] trackTypeIds = resources.getStringArray(trackTypeIdsArrayId);

									playlistExpander.description = thePlaylist.description;
									playlistExpander.image = thePlaylist.image;
									playlistExpander.author = thePlaylist.author;
									playlistExpander.link = thePlaylist.link;
									expandedPlaylist = playlistExpander.addTracks(fileIds, titleIds, descriptionIds, trackTypeIds).build();
								}
							}
						}
					}
					if (cancelledBeforeExpanding) {
						// Cancellation was already reported above
					}
					else if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							// The status becomes EXPANDED before the broadcast. With
							// saveAfterExpanding it then moves to SAVING and ends at SAVED or
							// ERROR_SAVING.
							updateStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								final Intent bcastIntent = new Intent();
								bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(bcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// No current playlist exists, so the error carries neither a filename nor an
					// id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist checks its arguments, so a null current playlist or filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here (cancel is dealt with in onStartCommand())
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which again cancels any pending or running loader
				// and expander unless a save is in progress.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file loads and is recent enough. Every path leaves the
	 * outcome in status as FRESH, STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// load.
				long timestamp = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Nothing usable if loading was cancelled or failed
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long lastModified = playlistFile.timestamp;
					// Example with a limit of 86,400,000 ms: a timestamp 2 hours back gives an
					// elapsedTime of 7,200,000, which is FRESH, and 3 days back gives 259,200,000,
					// which is STALE. A timestamp later than now makes elapsedTime negative, which
					// is also STALE unless the limit is 0 or less.
					long elapsedTime = timestamp - lastModified;
					if (maxAgeMillisecs <= 0 || (elapsedTime >= 0 && elapsedTime <= maxAgeMillisecs)) {
						playlist = playlistFile.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
					else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException fnfe) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * ok becomes true only when save returns without an IOException. Every path ends in a SAVED or
	 * ERROR broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// playlistFile now refers to this save loader, so onDestroy and CANCEL act on it
			// instead of on the earlier load loader.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					ok = true;
				} catch (final IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (ok) {
			updateStatus(PlaylistStatus.SAVED);
			final Intent bcastIntent = new Intent();
			bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(bcastIntent);
		}
		else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set first, then the name is written with commit, which is synchronous, so
	 * readStatus in other components sees the new value once this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The intent always carries the current status name. The filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bcastIntent);
	}

}
