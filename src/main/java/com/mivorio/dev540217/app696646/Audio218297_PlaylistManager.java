/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each phase in two ways: by saving a PlaylistStatus name in SharedPreferences, which
 * the static readers can query from any context, and by sending broadcasts. A load reads a file
 * through a Playlist.PlaylistLoader and keeps the result only if the file's timestamp is within
 * the allowed age. An expand builds a new playlist from four string-array resources on top of the
 * static current playlist, so a load or setCurrentPlaylist must set that playlist first; the
 * expand may then save the result. A cancel intent is caught in onStartCommand on the main thread,
 * so it can flag the running loader or expander while onHandleIntent is still busy.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218297_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file that holds the status under the STATUS key, so readStatus can see it
	 * from other components even after this service has stopped.
	 */
	private static final String PLAYLIST_MANAGER_SETTINGS = "com.mivorio.dev540217.app696646.Audio218297.PlaylistManager";
	private static final String PLAYLIST_MANAGER_SETTINGS_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Replaced by each load or save; volatile because onStartCommand and onDestroy read it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives any one service instance and is shared with other classes through
	 * getCurrentPlaylist and setCurrentPlaylist; null until a load or expand succeeds or a caller
	 * sets it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Only ever set to true, by ACTION_CANCEL, so for the rest of this instance later load and
	 * expand requests also report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the latest updateStatus value; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Read the status of any current or already-completed playlist loading.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when the preferences or the key are missing; valueOf throws
		// IllegalArgumentException if the stored name is not a PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
			PLAYLIST_MANAGER_SETTINGS, 0);
		if (settings != null) {
			if (settings.contains(PLAYLIST_MANAGER_SETTINGS_STATUS)) {
				String statusName = settings.getString(
					PLAYLIST_MANAGER_SETTINGS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Check the status of any current playlist expansion.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check the status of any current playlist loading or expansion.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check the status of any current playlist saving or expansion.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	public Audio218297_PlaylistManager() {
		super("Audio218297_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader created for a save is left alone, so its write is not marked cancelled; any
		// other running or pending loader is flagged by setting its state directly.
		if (status != PlaylistStatus.SAVING && fileStore != null) {
			if (fileStore.isRunning() || fileStore.isPending()) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != expander
			&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here, before the intent is queued, because onHandleIntent takes
			// intents one by one and would only see the cancel after the current request had
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != fileStore) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Absent the extra, the age limit is 86400000 ms, i.e. 24 hours.
				long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				// A null or empty name gives ERROR_LOADING, and the error broadcast then has a
				// filename extra only if the name was empty rather than null.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loading; an expander left cancelled by an
					// earlier expand in this instance also counts.
					if (cancelled || (null != fileStore && fileStore.isCancelled())
						|| (null != expander && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// If maxPlaylistAgeMillisecs is used as the criterion,
						// it is already checked in loadPlaylist, which returns
						// null if we should load the playlist fresh. 
						if (p != null) {
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							if (p != null) {
								// Post PlaylistLoaded message.
								Intent mIntent = new Intent();
								mIntent.setAction("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.broadcast.PLAYLIST_LOADED");
								mIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;
								mIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(mIntent);
							}
						} else {
							// Broadcast "playlist not loaded" message.
							Intent mIntent = new Intent();
							mIntent.setAction("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							mIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set by loadPlaylist to STALE, NOT_FOUND or ERROR_LOADING.
							mIntent.putExtra(EXTRA_STATUS, status.name());
							mIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(mIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// Expanding needs an existing playlist; without one the result is ERROR_EXPANDING
				// and an error broadcast with no filename or id.
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					String filename = "";
					boolean savePostExpand = false;
					// All four ids must name string-array resources; a missing extra gives 0.
					int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so the save flag is still read, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						savePostExpand = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						
						if (currentPlaylist != null) {
							
							Resources res = getResources();
							if (res != null) {
								// The expander takes the current playlist's id and name and copies
								// its id and extension settings, so the added tracks follow the
								// same naming scheme.
								expander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
	
									expander.useMd5ForPlaylistId = currentPlaylist.useMd5ForPlaylistId;
									expander.includeFileExtension = currentPlaylist.includeFileExtension;
									expander.audioFileExtension = currentPlaylist.audioFileExtension;
									expander.imageFileExtension = currentPlaylist.imageFileExtension;
	
									// p stays null if the build gives null, which is reported
									// below as ERROR_EXPANDING.
									p = expander
										.addTracks(
											files,
											titles,
											descriptions,
											trackTypes)
										.build();
								}
							}
						}
					}
						
					// Checked in order: service-wide cancel, then expander cancel, then a null
					// result, then success.
					if (cancelled) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if (null != expander && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						updateStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent mIntent = new Intent();
							mIntent.setAction("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							mIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before the broadcast, which carries the
							// new playlist's id.
							currentPlaylist = p;
							mIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							sendBroadcast(mIntent);
						}
						
						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// the status goes from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (savePostExpand) {
							savePlaylist(p, filename);
						}
					}
					
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set again inside savePlaylist; a null current playlist or an empty
				// filename ends in ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// An action of this type is handled in onStartCommand.
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		// A fresh loader replaces any earlier one, so cancel and onDestroy act on the latest.
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// now is taken before the load, so the time spent loading does not count toward
				// the age. With a limit of 86400000 and a timestamp 90000000 ms before now, the
				// age is over the limit, the status becomes STALE and null is returned. A
				// timestamp in the future gives a negative age, which is also STALE, and a limit
				// of 0 or less turns the age check off.
				long now = System.currentTimeMillis();
				
				fileStore.load(this, filename);
				
				// If the loader was cancelled without failing, no status is set here and it stays
				// LOADING; the caller's cancel check reports it.
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long age = now - fileStore.timestamp;
					if (maxAgeMillisecs > 0
						&& (age < 0 || age > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						p = fileStore.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				} else if (fileStore.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Nothing here checks for cancellation; the method ends with either a PLAYLIST_SAVED broadcast
	 * or ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean errored = false;
		if (p == null || filename == null || "".equals(filename)) {
			errored = true;
		} else {
			updateStatus(PlaylistStatus.SAVING);
			// The save loader is stored in fileStore while the status is SAVING, which is what
			// tells onDestroy to leave it running.
			fileStore = new Playlist.PlaylistLoader(p);
			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					
					// Post PlaylistSaved message.
					Intent mIntent = new Intent();
					mIntent.setAction("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.broadcast.PLAYLIST_SAVED");
					mIntent.addCategory(Intent.CATEGORY_DEFAULT);
					mIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(mIntent);
					
				} catch (IOException e) {
					e.printStackTrace();
					errored = true;
				}
			}
		} // end if no errors
		
		if (errored) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	} // end savePlaylist
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_SETTINGS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * @param filename The name of the file that can't be loaded or saved (unless it's blank or null).
	 * @param playlistId The ID of the playlist, if this is an error while expanding.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send ACTION_ERROR broadcast.
		Intent mIntent = new Intent();
		mIntent.setAction("com.mivorio.dev540217.app696646.Audio218297.PlaylistManager.broadcast.ERROR");
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			mIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			mIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(mIntent);
	}
	
}
