/*
 * Runs playlist work queued as intents on the IntentService worker thread. A load reads a playlist
 * file and checks its age, an expand rebuilds the current playlist from string-array resources,
 * and a save writes the current playlist out. Results go into the static currentPlaylist, which
 * load and expand replace and which callers reach through the static accessors. Each step records
 * a status both in a volatile field and in private shared preferences, so other components can
 * poll it, and each outcome is announced by a broadcast. A cancel intent is acted on at once in
 * onStartCommand on the main thread, by flagging the loader and the expander the worker thread is
 * using.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through broadcasts.
 */
public class Audio218292_PlaylistManager extends IntentService {
	/**
	 * Last status set by updateStatus; it is volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it, and broadcastError copies it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader for the current load or save; onStartCommand and onDestroy mark it CANCELLED from the
	 * main thread, and savePlaylist replaces it with one wrapping the playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and never cleared in this class, so once set, every later load or
	 * expand handled by this service instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a service instance: expand starts from it, save writes it, and a load
	 * or a successful expand replaces it.
	 */
	private static Playlist currentPlaylist;

	// Name of the shared preferences that hold the current status
	public static final String TAG = "com.mivorio.dev540217.app696646.Audio218292.PlaylistManager";
	public static final String KEY_STATUS = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app696646.Audio218292.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Long extra; when it is absent a load uses one day, and zero or a negative value turns the
	 * age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean extra, read only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio218292_PlaylistManager() {
		super("Audio218292_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check for cancel request
		if (intent != null && Audio218292_PlaylistManager.ACTION_CANCEL.equals(intent
				.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel any task that's in progress or pending
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 1000*60*60*24 = 86,400,000 ms, one day.
				final long defMaxAgeMillis = 1000 * 60 * 60 * 24;
				final long maxAgeMillis = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defMaxAgeMillis);

				// A missing or empty name gives ERROR_LOADING and an error broadcast that omits
				// EXTRA_FILENAME when the name is null.
				if (fileName == null || "".equals(fileName)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist result = loadPlaylist(fileName, maxAgeMillis);

					// A cancel that arrived during the load wins over any result: the status is
					// overwritten with CANCELLED_LOADING even if loadPlaylist returned a fresh
					// playlist.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (result != null) {
						if (result != null) {
							// Send information on the loaded playlist to any interested listeners
							final Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored statically before the broadcast goes out, so
							// receivers can fetch it through getCurrentPlaylist.
							currentPlaylist = result;
							doneIntent.putExtra(EXTRA_FILENAME, fileName);

							sendBroadcast(doneIntent);
						}
					} else {
						// Indicate the playlist could not be loaded,
						// Let any components using it know
						final Intent doneIntent = new Intent();
						doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status still holds what loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers learn why nothing was loaded.
						doneIntent.putExtra(EXTRA_STATUS, status.name());
						doneIntent.putExtra(EXTRA_FILENAME, fileName);

						sendBroadcast(doneIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				final Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					String playlistId = origPlaylist.id;
					final int filesResourceId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean doSave = false;
					// A null file name passes this test, so the flag is still read; savePlaylist
					// then rejects the null name with ERROR_SAVING.
					if (!"".equals(fileName)) {
						doSave = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;

					// A cancelled expansion returns before anything is built, so no save follows.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id,
									origPlaylist.name);

							if (playlistExpander != null) {
								final String[] files_list = res
										.getStringArray(filesResourceId);

								final String[] titles_list = res
										.getStringArray(titlesResourceId);

								final String[] descriptions_list = res
										.getStringArray(descriptionsResourceId);

								final String[] track_types_list = res
										.getStringArray(trackTypesResourceId);

								// The expander gets the original's id and name through its
								// constructor, and its lastModified, flags, sourceName and options
								// here, before any tracks are added.
								playlistExpander.lastModified = origPlaylist.lastModified;
								playlistExpander.flags = origPlaylist.flags;
								playlistExpander.sourceName = origPlaylist.sourceName;
								playlistExpander.options = origPlaylist.options;

								expandedPlaylist = playlistExpander
										.addTracks(files_list, titles_list,
												descriptions_list,
												track_types_list).build();

							}
						}
					}

					// Cancellation during addTracks or build is checked first, so a cancelled
					// expansion is neither published nor saved even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Send information on the expanded playlist to any interested listeners
							final Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							doneIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);

							sendBroadcast(doneIntent);
						}
						// The save runs after the expanded broadcast, so listeners get EXPANDED
						// first and then SAVED or an error for the same playlist.
						if (doSave) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand; the error broadcast
					// carries neither a file name nor an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Loads fileName with a new loader kept in playlistLoader so the main thread can cancel it,
	 * and returns the playlist only when it is fresh; every other path returns null and leaves the
	 * reason in status. The age is the time taken before loading minus the loader's timestamp:
	 * with the default 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE, one 3,600,000 ms
	 * old gives FRESH, and a future timestamp, with a negative difference, also gives STALE.
	 */
	private Playlist loadPlaylist(final String fileName, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			long curTimeMillis;
			try {
				curTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, fileName);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long timeDiff = curTimeMillis - playlistLoader.timestamp;
					if (0 < maxAgeMillis
							&& (timeDiff < 0 || timeDiff > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				} else {
					updateStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
							: PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				result = null;
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns the status last stored by updateStatus, or UNKNOWN when nothing is stored; it takes
	 * any ContextWrapper, so components other than the service can call it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				TAG, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				final String statusString = preferences.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus curStatus = readStatus(context);
		if (curStatus == PlaylistStatus.LOADING
				|| curStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	/**
	 * True for EXPANDING as well as SAVING, so it holds during every expansion, whether or not a
	 * save follows.
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus curStatus = readStatus(context);
		if (curStatus == PlaylistStatus.SAVING
				|| curStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus curStatus = readStatus(context);
		if (curStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	/**
	 * Saves through a new loader wrapping the playlist. On success it sends
	 * BROADCAST_PLAYLIST_SAVED and returns; a null playlist, a null or empty name or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				updateStatus(PlaylistStatus.SAVED);

				// Indicate that the playlist has been saved
				final Intent doneIntent = new Intent();
				doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra(EXTRA_FILENAME, fileName);

				sendBroadcast(doneIntent);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Copies the status field, so callers must call updateStatus first; the file name and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		// Let any interested components know about the error
		final Intent doneIntent = new Intent();
		doneIntent.setAction(BROADCAST_ERROR);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			doneIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(doneIntent);
	}

}
