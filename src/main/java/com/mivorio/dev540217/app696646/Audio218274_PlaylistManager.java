/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by intent action and reporting each outcome as a broadcast. Loading reads a
 * stored playlist through a PlaylistLoader and keeps it only if its timestamp is within the
 * requested maximum age. Expanding builds a new playlist from the current one plus four
 * string-array resources and can save it afterwards. A playlist that loads or expands is held in a
 * static field shared across the package. Each status change goes into a volatile field and into
 * private shared preferences, so the static helpers can read it from any context. A CANCEL intent
 * is acted on in onStartCommand, before queuing, by setting flags the worker checks.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218274_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread through setStatus and read in onDestroy, which runs on the main
     * thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load or save; onStartCommand and onDestroy may mark it cancelled from the
     * main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Also checked by the LOAD branch, so a cancelled expander left by an earlier EXPAND makes a
     * later load on this instance end as cancelled.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL and never cleared, so every later LOAD with a filename and every later EXPAND
     * with a current playlist on this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance; LOAD and EXPAND set it, and EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null unless a stored playlist is read. The status becomes FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING, or stays as it was if the loader is finished.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader per call, so cancel and failure state from an earlier request does not
        // carry over.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: with the default 86400000 ms, a playlist stamped 90000000 ms before
                    // now is STALE and null is returned; a timestamp after now gives a negative
                    // age, which is STALE too unless the max age is zero or less.
                    long age = now - playlistStore.timestamp;
                    // A non-positive max age accepts a stored playlist of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ffe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // Returning here skips the error reporting below, which serves both rejected input
                // and a failed save.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows and getStoredStatus in a receiver already sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status goes into every error broadcast so receivers can tell which step failed
     * or was cancelled; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the stored status, not the field, so they need only a context and no
     * service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored; stored values come from setStatus, which
	 * writes name(), so valueOf maps them back.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
	
    public Audio218274_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio218274_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled except while saving, so a save under way
        // is left to finish.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isRunning() || playlistStore.isPending()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, handling queued intents one at a time in arrival order.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			if ("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day, when the extra is absent.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// The loaded result is dropped if CANCEL arrived, the loader was cancelled,
					// or the expander was cancelled.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						// A null result keeps the status set by loadPlaylist, such as STALE or
						// NOT_FOUND, and the NOT_LOADED broadcast carries it so receivers can tell
						// the cause.
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast, so receivers
								// can fetch it with getCurrentPlaylist; status stays FRESH.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename fails without touching storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					// Taken up front so error broadcasts name the source playlist even when no new
					// playlist is built.
					String playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
					// The save flag is dropped for an empty filename; a null filename passes and
					// savePlaylist answers it with ERROR_SAVING.
					boolean save = ((!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A CANCEL that came earlier stops the work before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is seeded with the current playlist's id, name and four
							// options, then given tracks from the four string-array resources.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypeNames = res.getStringArray(trackTypesResId);
								playlistExpander.option1 = currentPlaylist.option1;
								playlistExpander.option2 = currentPlaylist.option2;
								playlistExpander.option3 = currentPlaylist.option3;
								playlistExpander.option4 = currentPlaylist.option4;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypeNames).build();
							}
						}
					}
					// Cancellation during the build takes precedence over a result, so a cancelled
					// expansion never replaces the current playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// The current playlist is replaced and PLAYLIST_EXPANDED sent before any
						// save, so status runs EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries no
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can act while
	 * the worker is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag, the loader state and the expander are each marked, because
				// loadPlaylist, the LOAD branch and the EXPAND branch check different ones.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
