/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while a CANCEL request takes effect at once through onStartCommand on the main thread. Each
 * outcome goes through setStatus, which keeps it in the volatile status field and in shared
 * preferences under "STATUS", where readStatus and the isLoading, isExpanding and isSaving helpers
 * read it from any context. Each outcome is also sent as a broadcast. A successful load or expand
 * replaces the static currentPlaylist, which EXPAND and SAVE then read, so these need an earlier
 * LOAD or setCurrentPlaylist. The loader and expander fields hold the running work so that
 * cancellation from another thread can reach it.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio218277_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, so it is
     * volatile; broadcastError also reads it, so it must be set before any broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader last created by loadPlaylist or savePlaylist, so onStartCommand and
     * onDestroy can mark it CANCELLED while it runs.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL request; a new service instance starts with false.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance, which an IntentService stops once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when it is read without cancel or failure and is fresh; otherwise
     * it returns null. Either way it leaves a status set: CANCELLED_LOADING, ERROR_LOADING, STALE,
     * NOT_FOUND or FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed while reading the header; return null.
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);

                } else {
                    long age = now - loader.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off. With the one-day
                    // default of 86,400,000 ms, a timestamp two days old gives age 172,800,000 and
                    // is STALE, and a timestamp in the future gives a negative age, which is also
                    // STALE.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is built only once the header has been accepted as fresh.
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fe) {
                // This catch is listed before IOException because FileNotFoundException is its
                // subclass, and the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads the status that setStatus persisted, so it works without a running service instance;
     * it gives UNKNOWN when the STATUS key is absent.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager", 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // setStatus stores name(), which valueOf maps back to the same constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Lets other components install a playlist for a later EXPAND or SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio218277_PlaylistManager() {
        super("Audio218277_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while a save is in progress, so a save is not marked cancelled on
        // destroy; a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // A cancel request stops any running work and sets the cancelled flag
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running on the worker thread.
        if ((intent != null) && ("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The superclass queues every intent, CANCEL included; onHandleIntent then does nothing
        // for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = null;
                    pl = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load whatever its result, and it overrides
                    // the status that loadPlaylist stored.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { // check whether we got a cancellation request while we were loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if (pl == null) {
                        // check that we were able to load a playlist...
                        // the load status has already been stored by loadPlaylist
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // If the header read failed without an exception, status is ERROR_LOADING
                        // at this point.
                        resultIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(resultIntent);
                    } else {
                        if (pl != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, and before the broadcast,
                            // so receivers can fetch it through getCurrentPlaylist.
                            currentPlaylist = pl;
                            resultIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final String playlistId;
                final int tracksResId;
                final int titlesResId;
                final int descsResId;
                final int typesResId;
                final String filename;
                final boolean saveAfterExpanding;
                // The static is copied to a local, so a concurrent setCurrentPlaylist cannot swap
                // the playlist in the middle of an expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource-id extras must name string-array resources, because
                    // getStringArray is called on each of them.
                    tracksResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descsResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] tracks = res.getStringArray(tracksResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);
                                // Settings are copied from the source playlist, so the expanded
                                // playlist keeps its age rules, authentication and player.
                                expander.maxAgeMillis = playlist.maxAgeMillis;
                                expander.staleWhenUnknownAge = playlist.staleWhenUnknownAge;
                                expander.authenticated = playlist.authenticated;
                                expander.player = playlist.player;
                                // addTracks receives the four arrays together. A null result from
                                // build leads to ERROR_EXPANDING below.
                                expandedPlaylist = expander.addTracks(tracks, titles, descs, types).build();
                            }
                        }
                    }
                    // Cancellation of the expander takes precedence over a null result.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(resultIntent);
                        }
                        // The save comes after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // EXPAND without a current playlist fails here, and its error broadcast has
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * While the save runs the status stays SAVING, which makes onDestroy skip cancelling the
     * loader assigned here.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored only when save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(resultIntent);
                } catch (IOException ie) {
                    ie.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager", 0);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status, so callers set it before calling; filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev540217.app696646.Audio218277.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading, and isSaving also counts it as saving. With EXPANDING all
     * three helpers return true; with SAVED all three return false.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
}
