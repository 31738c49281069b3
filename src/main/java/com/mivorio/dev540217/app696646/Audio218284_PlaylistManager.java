/*
 * Runs playlist work as an IntentService for the LOAD, SAVE and EXPAND actions, and answers a
 * CANCEL action in onStartCommand. Progress is kept as a PlaylistStatus that is also written to
 * private shared preferences, and each outcome goes out as a broadcast. LOAD reads a file through
 * PlaylistLoader and refuses it as STALE when it is older than a maximum age. EXPAND builds a new
 * playlist from four string-array resources through PlaylistExpander and can then save it. Queued
 * intents run one at a time on the worker thread, while cancellation runs on the main thread and
 * reaches the running work through volatile fields and the static current playlist.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218284_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
	 * on the main thread to cancel the running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so every component in the process sees one current playlist. Only a successful LOAD
	 * or EXPAND replaces it, and SAVE and EXPAND both read it.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Mirrors the value last written to preferences. The broadcast helpers put this field's name
	 * into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reads the status that setStatus last committed and returns UNKNOWN when nothing was stored
	 * yet. valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev540217.app696646.Audio218284.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save to shared preferences so other components can see our status
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev540217.app696646.Audio218284.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is readable by getStatus before
				// any broadcast that follows.
				prefsEditor.commit();
			}
		}
	}
	/**
	 * Sends an ERROR broadcast carrying the current status. The filename and playlist-id extras
	 * are added only when they are non-null, so receivers must check that they are present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540217.app696646.Audio218284.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(intent);
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expand may end with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Set by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Returns a playlist only when the load succeeds and the file is fresh enough, which sets
	 * FRESH. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING. A
	 * cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load starts, so age is measured from the request. With the
				// one-day default of 86,400,000 ms, a timestamp 90,000,000 ms old makes
				// playlistAge exceed the limit and gives STALE. A timestamp in the future gives a
				// negative age and is also STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.timestamp;
					// A maximum age of zero or less turns off the age check entirely.
					if ((maxPlaylistAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxPlaylistAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// POST: Returned Playlist not valid if status != FRESH
		return result;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * status moves from SAVING to SAVED, followed by a PLAYLIST_SAVED broadcast, or to
	 * ERROR_SAVING with an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev540217.app696646.Audio218284.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
			this.sendBroadcast(intent);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	public Audio218284_PlaylistManager() {
		super("Audio218284_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is flagged for cancellation only when no save is running, so a write in
		// progress is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) &&
					((loader.isRunning()) || (loader.isPending())) ) {
				// Known safe to cancel
				loader.state = Playlist.PlaylistLoader.LoaderState.PENDING_CANCEL;
			}
		}
		if ((expander != null) &&
			((expander.isRunning() || (expander.isPending())) )
		   ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the action string. Each branch sets a working status first, so the static
	 * query helpers report progress while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if ("com.mivorio.dev540217.app696646.Audio218284.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
			// The default of 1000 × 60 × 60 × 24 gives 86,400,000 ms, which is one day.
			final long maxPlaylistAgeInMillisecs = intent.getLongExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L); // Default to a day
			if ((filename != null) && (!"".equals(filename))) {
				Playlist playlist = loadPlaylist(filename, maxPlaylistAgeInMillisecs);
				// Cancellation wins even if a playlist was read, and the result is then discarded.
				// Both the flag set by onStartCommand and the loader's own state are checked.
				if (cancelled || ((loader != null) && (loader.isCancelled()))
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						// Broadcast a PLAYLIST_LOADED intent
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app696646.Audio218284.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							// Send intent extras here
							broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The STATUS extra tells receivers why nothing was loaded, for example
						// STALE or NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev540217.app696646.Audio218284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Send intent extras here
						broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.mivorio.dev540217.app696646.Audio218284.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
			// A null currentPlaylist is handled inside savePlaylist, which reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.mivorio.dev540217.app696646.Audio218284.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand != null) {
				String playlistId = playlistToExpand.id;
				// Missing extras default to 0, so callers must supply all four array resource ids.
				int filesArrayResId            = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", 0);
				int destinationTitlesArrayResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", 0);
				int destinationDetailsArrayResId  = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int destinationAudioTypesArrayResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
				// Saving after the expand needs the flag and a filename that is not empty. A null
				// filename passes this test and is then rejected by savePlaylist.
				boolean saveAfterExpanding  = ((!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist result = null;
				// Checked before any resources are read, so a cancel that arrived earlier skips
				// the whole expansion.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources res = this.getResources();
					if (res != null) {
						// The new playlist keeps the source's id and name. It copies the source's
						// four playback flags and gets its tracks from the four resource arrays.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesArrayResId);
							String[] destinationTitles = res.getStringArray(destinationTitlesArrayResId);
							String[] destinationDetails = res.getStringArray(destinationDetailsArrayResId);
							String[] destinationAudioTypes = res.getStringArray(destinationAudioTypesArrayResId);
							expander.autoPlay = playlistToExpand.autoPlay;
							expander.repeat = playlistToExpand.repeat;
							expander.shuffle = playlistToExpand.shuffle;
							expander.continuousPlay = playlistToExpand.continuousPlay;
							result = expander.addTracks(files, destinationTitles, destinationDetails, destinationAudioTypes).build();
						}
					}
				}
				// Cancellation is checked before the result, so a playlist built just as a cancel
				// arrived is dropped.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev540217.app696646.Audio218284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", result.id);
						this.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				// Chains a save only after a successful expand. The status then moves from
				// EXPANDED through SAVING to SAVED or ERROR_SAVING.
				if ((status == PlaylistStatus.EXPANDED) && (result != null) && (saveAfterExpanding)) {
					savePlaylist(result, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.mivorio.dev540217.app696646.Audio218284.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * CANCEL is acted on here on the main thread because onHandleIntent would see it only after
	 * the queued work ends. The intent still reaches the queue through super, and its branch there
	 * does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivorio.dev540217.app696646.Audio218284.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					// Known safe to cancel
					loader.state = Playlist.PlaylistLoader.LoaderState.PENDING_CANCEL;
				}
				if (expander != null) {
					// Known safe to cancel
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
