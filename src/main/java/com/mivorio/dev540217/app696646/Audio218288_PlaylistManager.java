/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from the intent action. Each job records its progress through setStatus, which
 * also writes it to shared preferences under "STATUS", so other components can read it through the
 * static getStatus helpers without holding the service. Results go out as broadcasts:
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR carrying the
 * status name. The static currentPlaylist is shared by every instance: a successful load or expand
 * replaces it, and SAVE and EXPAND read it. A CANCEL request is caught in onStartCommand on the
 * main thread and flags the loader or expander that the worker is using.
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

public class Audio218288_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives each service instance; a LOAD must set it before EXPAND or SAVE can
	 * succeed.
	 */
	static private Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the current load or save, so onStartCommand and onDestroy can mark it
	 * CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

	
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Set by CANCEL and never cleared, so any later LOAD or EXPAND handled by this instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled = false;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the preferences or the key are missing; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev540217.app696646.Audio218288.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw)==PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * commit() writes synchronously, so the new status is in preferences before any broadcast that
	 * follows this call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app696646.Audio218288.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	public Audio218288_PlaylistManager() {
		super("Audio218288_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app696646.Audio218288.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms; a value of zero
				// or less turns off the staleness check in loadPlaylist.
				long maxAgeMS = intent.getLongExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS",24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMS);
					// If CANCEL arrived or the loader or expander was cancelled, CANCELLED_LOADING
					// overrides whatever status loadPlaylist set.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (p != null) {
	
							if (p != null) {
								// Broadcast PLAYLIST_LOADED intent
								Intent bIntent = new Intent();
								bIntent.setAction("com.mivorio.dev540217.app696646.Audio218288.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;
								bIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(bIntent);
	
							}
						} else {
							// Broadcast PLAYLIST_NOT_LOADED intent
							Intent bIntent = new Intent();
							// A null playlist means missing, stale or failed; the status
							// loadPlaylist left (such as STALE or NOT_FOUND) is sent so receivers
							// can tell these apart.
							bIntent.setAction("com.mivorio.dev540217.app696646.Audio218288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS",status.name());
							bIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
				}
			} else if ("com.mivorio.dev540217.app696646.Audio218288.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist; with none loaded the job ends with
				// ERROR_EXPANDING.
				Playlist def = currentPlaylist;
				if (def == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				} else {
					final String defaultPlaylist = def.id;
					// Resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID",0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID",0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// Only a non-empty filename allows saving; a null filename passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
					}
					Playlist p = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,def.id);
					} else {
						final Resources res = getResources();
						if (res != null) {
							// The expander takes the current playlist's id and name, and the lines
							// below copy its author, image, description and link into the new
							// playlist.
							expander = new Playlist.PlaylistExpander(def.id,def.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = def.author;
								expander.imageUrl = def.imageUrl;
								expander.description = def.description;
								expander.link = def.link;
								p = expander.addTracks(files,titles,descriptions,trackTypes).build();
							}
						}
					}
					// The expander's own cancel flag is set by onStartCommand or onDestroy; the
					// status test stops a second error broadcast when the cancelled branch above
					// already sent one.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,defaultPlaylist);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							// Broadcast PLAYLIST_EXPANDED intent
							Intent bIntent = new Intent();
							bIntent.setAction("com.mivorio.dev540217.app696646.Audio218288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							bIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(bIntent);
						}
						// The save runs after the broadcast, so receivers get PLAYLIST_EXPANDED
						// before PLAYLIST_SAVED or ERROR.
						if (save) {
							savePlaylist(p,filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,defaultPlaylist);
					}
				}
			} else if ("com.mivorio.dev540217.app696646.Audio218288.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the shared currentPlaylist; with none loaded savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist,filename);
			} else if ("com.mivorio.dev540217.app696646.Audio218288.PlaylistManager.action.CANCEL".equals(action)) {
				// Do Nothing - Use startService compatibility to flag cancelled operation!
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the status first; filename and playlistId are
	 * added only when non-null.
	 */
	private void broadcastError(String filename,String playlistId) {
		Intent bIntent = new Intent();
		bIntent.setAction("com.mivorio.dev540217.app696646.Audio218288.PlaylistManager.broadcast.ERROR");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS",status.name());
		if (filename != null) {
			bIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bIntent);
	}

	/**
	 * Null playlist or a null or empty filename fails at once; otherwise only an IOException from
	 * save counts as failure.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			boolean saved = false;
			// Kept in the loader field, but onDestroy does not cancel it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (saved) {
				setStatus(PlaylistStatus.SAVED);
				// Broadcast PLAYLIST_SAVED intent
				Intent bIntent = new Intent();
				bIntent.setAction("com.mivorio.dev540217.app696646.Audio218288.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bIntent);
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded and is not stale; otherwise returns null with the
	 * status giving the reason, STALE, NOT_FOUND or ERROR_LOADING, or LOADING left unchanged when
	 * the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// A stored playlist older than maxAgeMS (or dated in the future) is stale
					long elapsed = start - loader.timestamp;
					if (maxAgeMS > 0 && (elapsed < 0 || elapsed > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fne) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which is how CANCEL reaches a job
		// already running on the worker; the intent still goes to super and later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && "com.mivorio.dev540217.app696646.Audio218288.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader working while status is SAVING is left to finish; an expander that is running
		// or pending is cancelled regardless.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


}
