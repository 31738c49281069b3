/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * recording each phase as a PlaylistStatus both in the status field and in private shared
 * preferences. Other components read that status through the static is/get helpers without binding
 * to the service. The loaded or expanded playlist is kept in the static currentPlaylist, so expand
 * and save depend on an earlier load or setPlaylist call. ACTION_CANCEL is acted on in
 * onStartCommand on the main thread: it sets flags that the worker checks, cancels the loader and
 * expander, and stops the service. Each outcome is announced with a broadcast carrying
 * CATEGORY_DEFAULT.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218328_PlaylistManager extends IntentService {
    public static final String ACTION_EXPAND = "com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.action.CANCEL";
    /**
     * Result broadcasts; BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED carry the failing
     * status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app696646.Audio218328.PlaylistManager.broadcast.ERROR";
    /**
     * getStatus parses the value under PREFS_PLAYLIST_STATUS with PlaylistStatus.valueOf, so only
     * enum constant names may be stored there, as setStatus does.
     */
    public static final java.lang.String PREFS_FILENAME = "com.mivorio.dev540217.app696646.Audio218328.PlaylistManager";
    public static final java.lang.String PREFS_PLAYLIST_STATUS = "STATUS";
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile com.mivorio.dev540217.app696646.Playlist.PlaylistLoader loader;
    private volatile com.mivorio.dev540217.app696646.Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives each service instance within the process and is shared with
     * getPlaylist and setPlaylist callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true, in onStartCommand; once set, every later load or expand handled by
     * this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio218328_PlaylistManager() {
        super("Audio218328_PlaylistManager");
    }


    static Playlist getPlaylist() {
        return currentPlaylist;
    }


    /**
     * Mode 0 is MODE_PRIVATE; an absent key yields UNKNOWN, and a stored string that is not a
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus toReturn = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, 0);
        if (prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS)) {
            toReturn = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return toReturn;
    }


    /**
     * Lets callers supply the playlist that a later expand or save request works on, without
     * loading it from a file.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Returns a playlist only when the load succeeds and is fresh enough; stale, missing, failed
     * and cancelled loads all return null, with status set to STALE, NOT_FOUND or ERROR_LOADING
     * and left unchanged on cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist toReturn = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Captured before load so the time the load takes is not counted toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // A failed load is an error; a cancel is reported by the caller
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long lastSave = now - loader.timestamp;

                    // A maxAgeMillis of zero or less turns the check off. With the one-day default
                    // of 86400000, a timestamp 90000000 ms old is STALE, and so is a timestamp in
                    // the future, because lastSave comes out negative.
                    if (maxAgeMillis > 0 && (lastSave < 0 || lastSave > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        toReturn = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return toReturn;
    }


    /**
     * Reads the persisted status, not this instance's field, so it reflects the last status
     * written by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * The loader object also performs saves, so a loader is cancelled only when no save is in
     * progress; an expander in flight is always cancelled.
     */
    @Override
    public void onDestroy() {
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


    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        long maxAgeMillis;
        String[] files, titles, descriptions, trackTypes;
        Resources resources;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename check so queries see LOADING as soon as the
                // request starts.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, i.e. 24 hours, when the extra is absent.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation takes priority over the result, so even a successfully loaded
                    // playlist is dropped and not published.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null) {
                        // If it wasn't null, it must be a playlist so we don't really need to check
                        if (p != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getPlaylist already
                            // see the new playlist.
                            currentPlaylist = p;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is whatever loadPlaylist set, normally STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist; with none, it falls through to
                // ERROR_EXPANDING.
                Playlist p = currentPlaylist;
                Playlist result = null;

                if (p != null) {
                    final String playlistId = p.id;
                    boolean saveAfterExpanding = false;

                    // An absent extra yields 0, which is not a valid resource id, so callers must
                    // supply all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; with the flag set, savePlaylist then
                    // rejects it and reports ERROR_SAVING after the expansion succeeds.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    // Snapshot taken so that a cancel arriving later takes the separate
                    // expander.isCancelled branch, and an early cancel is broadcast only once.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    }
                    else if (p != null
                            && (resources = getResources()) != null
                            && (expander = new Playlist.PlaylistExpander(p.id, p.name)) != null) {

                        expander.author = p.author;
                        expander.copyright = p.copyright;
                        expander.description = p.description;
                        expander.imageUrl = p.imageUrl;

                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }

                    // Cancellation is checked before success, so a result built before a cancel
                    // took effect is discarded.
                    if (cancelledBeforeExpanding) {
                        // Already reported before expanding.
                    }
                    else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (result != null) {
                            // Status becomes EXPANDED before any save, which then moves it on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // If result wasn't null, it must be a playlist so we don't really need to check
                            if (result != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                sendBroadcast(broadcast);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(result, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static playlist holds; savePlaylist reports an error if it is
                // null.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here...
            }
        }
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING. Status is set to
     * SAVING before the loader is replaced so onDestroy will not cancel the save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Overwrites the loader field, so a cancel arriving after this point targets the save
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field feeds broadcastError and the NOT_LOADED extra, while the preference serves the
     * static queries. commit writes synchronously, so a getStatus call that follows sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, 0);
        SharedPreferences.Editor prefsEdit;

        if (prefs != null && (prefsEdit = prefs.edit()) != null) {
            prefsEdit.putString(PREFS_PLAYLIST_STATUS, status.name());
            prefsEdit.commit();
        }
    }


    /**
     * The status extra comes from the field, so callers set the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcast);
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches loading or
     * expansion already running on the worker thread. The intent is still passed to super, which
     * queues it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Asks the system to stop the service, which leads to onDestroy cancelling any loader
            // or expander still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
