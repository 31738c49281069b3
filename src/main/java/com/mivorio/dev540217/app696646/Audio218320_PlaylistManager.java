/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, chosen by the intent action. Each step records its progress in a status that
 * is kept both in a field and in private SharedPreferences, so the static query methods can read
 * it from any context without a running service. Finished playlists go into a static field shared
 * across the process, and every outcome is announced by a broadcast whose extras carry the
 * filename, the playlist id or the status name. A CANCEL intent is acted on in onStartCommand on
 * the calling thread, because onHandleIntent would only reach it after the running job ends.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218320_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value given to setStatus. It is volatile because the worker thread writes
     * it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and save, and kept in a field so the main thread can cancel the
     * running one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and read by the LOAD and EXPAND paths on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Name of the preferences file that holds the status string under PREFS_KEY_STATUS.
     */
    private final static String PREFS_TAG = "com.mivorio.dev540217.app696646.Audio218320.PlaylistManager";
    private final static String PREFS_KEY_STATUS = "STATUS";
    /**
     * Shared by every caller in the process. LOAD and EXPAND replace it on success, while SAVE and
     * EXPAND read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance.
     * The status stays SAVING or EXPANDING until the next setStatus call.
     */
    static boolean isSavingOrExpanding(ContextWrapper anyContextWrapper) {
        PlaylistStatus status = getStatus(anyContextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper anyContextWrapper) {
        PlaylistStatus status = getStatus(anyContextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper anyContextWrapper) {
        PlaylistStatus status = getStatus(anyContextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gives UNKNOWN when the key has never been written. Enum valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper anyContextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = anyContextWrapper.getSharedPreferences(PREFS_TAG, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio218320_PlaylistManager() {
        // The name given here is used for the IntentService worker thread.
        super("Audio218320_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancelling here reaches a job that is already running on the worker thread. The loader
        // is stopped by setting its state directly, while the expander has its own cancel method.
        if (intent != null && String.valueOf("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The super call still queues this intent, so a CANCEL also reaches onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while SAVING so that a save in progress is not cut off.
        // Otherwise a running or pending loader or expander is cancelled.
        if (status != PlaylistStatus.SAVING && (loader != null && (loader.isRunning() || loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (String.valueOf("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
                // The default is 86400000 ms, which is 24 hours. A value of zero or less turns off
                // the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); //24 hours

                // A null filename is left out of the error broadcast, and an empty one is sent as
                // is.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after the load returns, because a cancel can arrive meanwhile. A
                    // loader that reports isCancelled also counts as cancelled, and loadPlaylist builds
                    // nothing in that case.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(String.valueOf("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.broadcast.PLAYLIST_LOADED"));
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status extra gives the reason set by loadPlaylist. For example, a
                        // file older than maxAge yields STALE and a missing file yields NOT_FOUND.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(String.valueOf("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", status.name());
                        loadedIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    }
                }

            } else if (String.valueOf("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Work on a snapshot, the shared playlist may be replaced meanwhile
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    Playlist playlist = null;
                    // The id is captured up front so that error broadcasts can still name the
                    // playlist when no new one is built.
                    final String playlistId = playlistToExpand.id;

                    Resources resources = null;
                    String filename;
                    String[] files, titles, descriptions, track_types;

                    // Each id defaults to 0, and Resources.getStringArray throws NotFoundException
                    // for an id that is not an array resource. The caller must therefore pass all
                    // four ids.
                    final int filesRes = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRes = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsRes = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int track_typesRes = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
                    // An empty filename forces no save. A null filename with the flag set reaches
                    // savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel that arrived before this job started ends it here, before any
                    // expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;

                    } else if (playlistToExpand != null && (resources = getResources()) != null) {
                        // The expander copies the timestamp, version, source URL and flags from
                        // the snapshot, so the built playlist keeps that metadata. addTracks takes
                        // four parallel arrays read from resources.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            files = resources.getStringArray(filesRes);
                            titles = resources.getStringArray(titlesRes);
                            descriptions = resources.getStringArray(descriptionsRes);
                            track_types = resources.getStringArray(track_typesRes);
                            expander.timestamp = playlistToExpand.timestamp;
                            expander.version = playlistToExpand.version;
                            expander.sourceUrl = playlistToExpand.sourceUrl;
                            expander.flags = playlistToExpand.flags;
                            playlist = expander
                                    .addTracks(files, titles, descriptions, track_types)
                                    .build();
                        }
                    }

                    // Catches a cancel made from the main thread while addTracks was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        // EXPANDED is broadcast first. An optional save then moves the status
                        // through SAVING to SAVED or ERROR_SAVING and sends its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(String.valueOf("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(loadedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (String.valueOf("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current. A null playlist or a null or empty filename
                // makes savePlaylist report ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);

            } else if (String.valueOf("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.action.CANCEL").equals(action)) {
            }
        }
    }

    /**
     * commit writes synchronously, which is acceptable on the worker thread. As a result,
     * getStatus called from elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_TAG, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The loader is stored in the field before loading so that a CANCEL can reach it. The current
     * time is taken before the load, and the file's timestamp is compared with it. For example,
     * with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge, so the result is
     * STALE and null is returned. A timestamp in the future gives a negative age and is also
     * STALE. A cancelled load leaves the status unchanged and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    final long age = now - loader.timestamp;
                    final long maxAge = maxAgeMillis;

                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before IOException because it is a subclass of
                // it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * SAVING is set again here because the EXPAND path calls this directly. saved becomes true
     * only after save returns, so null input and an IOException both lead to exactly one
     * ERROR_SAVING and one error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(String.valueOf("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.broadcast.PLAYLIST_SAVED"));
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra is taken from the field, so callers set the status before calling this.
     * Null arguments are left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(String.valueOf("com.mivorio.dev540217.app696646.Audio218320.PlaylistManager.broadcast.ERROR"));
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
}
