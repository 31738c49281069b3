/*
 * Runs playlist work on the IntentService worker thread for three actions: LOAD reads a saved
 * playlist and rejects it if it is too old, EXPAND adds tracks from string-array resources to the
 * current playlist, and SAVE writes the current playlist to a file. Each result is announced by
 * broadcast, and the status is kept both in a volatile field and in SharedPreferences, so the
 * static queries can read it from any context. The current playlist sits in a static field: LOAD
 * and setPlaylist set it, EXPAND reads and replaces it, and SAVE writes it out, so EXPAND and SAVE
 * depend on an earlier LOAD or setPlaylist. CANCEL is handled on the main thread and sets flags
 * that the worker checks.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218269_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives each service instance; an IntentService stops itself once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only CANCEL sets this, and nothing here clears it, so it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled = false;

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the saved
	 * timestamp is within maxPosAge; otherwise it returns null and the status tells why. A
	 * maxPosAge of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxPosAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before the load, so time spent loading does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// If the loader is cancelled, null is returned and status is left unchanged; if it
				// has failed, status becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// For example, with maxPosAge 86,400,000 and a playlist saved two days ago,
					// age is 172,800,000, which is over the limit, so the status is STALE. A
					// timestamp in the future gives a negative age and is also STALE.
					if (maxPosAge <= 0 || (age >= 0 && age <= maxPosAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the stored status and gives UNKNOWN when none was saved. A stored name that matches no
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and goes to ERROR_SAVING with
	 * an error broadcast, as does an IOException while saving.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the ERROR_SAVING lines
				// below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
	}

	/**
	 * commit writes synchronously, so a getStatus call right after this already sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", value.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the status field, so callers must call setStatus before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio218269_PlaylistManager() {
		super("Audio218269_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save in progress can finish writing its
		// file.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent runs queued intents one at a time, so
			// a queued CANCEL would only arrive after the work it was meant to stop.
			if ("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// Every intent, CANCEL included, is still queued for onHandleIntent; for CANCEL the branch
		// there is empty.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
				// The default is 24 × 3600 × 1000 = 86,400,000 ms.
				long maxPosAge = intent.getLongExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000); // 1 day default
				if (filename == null || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxPosAge);
					// Cancellation is checked before the result, so a load that was cancelled
					// reports CANCELLED_LOADING even if it returned a playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String)null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent intnt = new Intent();
							intnt.setAction("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intnt.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so a receiver that
							// calls getPlaylist gets the new playlist.
							currentPlaylist = playlist;
							intnt.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intnt);
						}
					}
					else {
						Intent listnerIntent = new Intent();
						listnerIntent.setAction("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						listnerIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						listnerIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", status.name());
						listnerIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(listnerIntent);
					}
				}
			}
			else if ("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getPlaylist();
				if (currentPlaylist != null) {
					String currentPlaylistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and sets
					// ERROR_SAVING.
					boolean bSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion stops it before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, currentPlaylistId);
						return;
					}
					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.sourceC = currentPlaylist.sourceC;
								expander.sourceB = currentPlaylist.sourceB;
								expander.sourceA = currentPlaylist.sourceA;
								expander.sourceD = currentPlaylist.sourceD;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked again after build, because the expander may have
					// been cancelled during the work.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, currentPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent listenerIntent = new Intent();
							listenerIntent.setAction("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							listenerIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before receivers are
							// told.
							Audio218269_PlaylistManager.currentPlaylist = expandedPlaylist;
							listenerIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(listenerIntent);
							if (bSaveAfterExpanding) {
								// The save runs after the EXPANDED broadcast, so the status then
								// moves on to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, currentPlaylistId);
					}
				}
				else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			}
			else if ("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev540217.app696646.Audio218269.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
