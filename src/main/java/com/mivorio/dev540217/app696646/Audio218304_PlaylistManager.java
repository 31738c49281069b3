/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND adds tracks from string-array resources to the current playlist, and SAVE writes the
 * current playlist to a file. Each outcome is reported by a broadcast. The playlist passes between
 * actions through the static currentPlaylist, so a LOAD or a setCurrentPlaylist call must come
 * before EXPAND or SAVE. Progress is kept in a volatile field and also committed to private
 * SharedPreferences, so the static is* helpers can query it from any context. CANCEL is acted on
 * in onStartCommand on the main thread, where it flags the loader and expander that the worker
 * checks after each step.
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

public class Audio218304_PlaylistManager extends IntentService {

    /**
     * Loader of the latest load or save, replaced by loadPlaylist and savePlaylist; volatile
     * because onDestroy and onStartCommand read it from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked by LOAD and EXPAND handling; nothing here sets it back to
     * false.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the status that setStatus persists; error and not-loaded broadcasts send
     * this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so a list loaded or expanded by one service instance is still visible to callers and
     * to later instances in the same process.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns the list only when the load was neither cancelled nor failed and the file is fresh;
     * otherwise it returns null with the status left at the caller's value or set to STALE,
     * NOT_FOUND or ERROR_LOADING. A maxAge of 0 or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) { return null; }

        Playlist list = null;
        try {
            // Taken before loading, so the time the load takes does not count toward the file's
            // age.
            long timeNow = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // On cancellation no status is set here, so the caller's LOADING stays; a failure sets
            // ERROR_LOADING. In both cases null is returned.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                // Example: with maxAge 86,400,000 and a file stamped 25 hours ago, loadAge is
                // 90,000,000, which exceeds maxAge, so the status is STALE. A stamp in the future
                // gives a negative age and is also treated as stale.
                long loadAge = timeNow - playlistFile.timestamp;
                if (maxAge > 0 && (loadAge < 0 || loadAge > maxAge)) {
                    // file is too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    list = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is a
            // subclass and would otherwise be taken there.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return list;
    }

    static void setCurrentPlaylist(Playlist list) { currentPlaylist = list; }

    /**
     * Reads the persisted status and gives UNKNOWN when none was stored. Enum valueOf throws
     * IllegalArgumentException for a stored string that names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this sees the new
     * value; it runs on the worker thread, not the UI thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    private void broadcastError(String filename, String listId) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell the kind of failure from the current status.
        result.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) { result.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename); }
        if (listId != null) { result.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", listId); }
        sendBroadcast(result);
    }

    /**
     * A null list or a null or empty filename ends in ERROR_SAVING with an error broadcast.
     * Otherwise the list is wrapped in a new loader, which becomes playlistFile, and a successful
     * save broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Assigning to playlistFile lets onDestroy see this save, and it skips cancelling while
        // the status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(list);
        if (playlistFile == null) { return; }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent result = new Intent();
            result.setAction("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.broadcast.PLAYLIST_SAVED");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(result);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * These read the persisted value, which may still hold the status left by an earlier run.
     * EXPANDING makes isLoading, isExpanding and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio218304_PlaylistManager() { super("Audio218304_PlaylistManager"); }

    @Override
    public void onCreate() { super.onCreate(); }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so the save may finish; the expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }

        Playlist list;
        String action = intent.getAction();

        if ("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.action.LOAD".equals(action)) {
            // Load playlist
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
            // The default age limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
            long maxAge = intent.getLongExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // Read playlist file
                list = loadPlaylist(filename,maxAge);

                // Check for cancellation before broadcasting the result
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                } else if (list != null) {
                    // Result broadcast
                    if (list != null) {
                        Intent result = new Intent();
                        result.setAction("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The list is stored before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new list.
                        setCurrentPlaylist(list);
                        result.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(result);
                    }
                } else {
                    // Broadcast that the playlist could not be loaded
                    Intent result = new Intent();
                    result.setAction("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the reason the list is null, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    result.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", status.name());
                    result.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(result);
                }
            }
        } else if ("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.action.EXPAND".equals(action)) {
            // Expand playlist
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the list set by an earlier LOAD or by setCurrentPlaylist.
            list = getCurrentPlaylist();
            if (list == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept before list can be replaced or set to null, so later error broadcasts can still
            // name the playlist.
            String listId = list.id;
            // Each of these four extras must name a string-array resource, since all four arrays
            // are read.
            int filesResourceId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResourceId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off, but a null one does not, since "".equals(null)
            // is false; in that case savePlaylist reports ERROR_SAVING.
            boolean saveAfterExpand = !"".equals(filename)
                    && intent.getBooleanExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, list.id);
                list = null;
                return;
            } else if (list != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(list.id, list.name);
                    if (expander != null) {
                        String[] trackFiles = resources.getStringArray(filesResourceId);
                        String[] trackTitles = resources.getStringArray(titlesResourceId);
                        String[] trackDescriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        // Copied so the built list keeps the source fields of the original.
                        expander.sourceDate = list.sourceDate;
                        expander.sourceFlag = list.sourceFlag;
                        expander.sourceSize = list.sourceSize;
                        expander.sourceCount = list.sourceCount;
                        list = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                    } else {
                        list = null;
                    }
                } else {
                    list = null;
                }
            }

            // Checked after the build because a CANCEL can reach the expander from the main thread
            // while tracks are being added.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, listId);
            } else if (list != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Result broadcast
                if (list != null) {
                    Intent result = new Intent();
                    result.setAction("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(list);
                    result.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", list.id);
                    sendBroadcast(result);
                }

                // Runs after the EXPANDED broadcast; savePlaylist then replaces EXPANDED with
                // SAVING and SAVED or ERROR_SAVING.
                if (saveAfterExpand) { savePlaylist(list, filename); }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, listId);
            }
        } else if ("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.action.SAVE".equals(action)) {
            // Save set playlist
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again, unless the list or filename is rejected.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME"));

        } else if ("com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so cancellation takes effect
        // while the worker is busy. The CANCEL intent is still passed to super and queued, and
        // onHandleIntent then does nothing with it.
        if (intent != null && "com.mivorio.dev540217.app696646.Audio218304.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) { playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
            if (expander != null) { expander.cancel(); }
            // stopSelf leads to onDestroy, which cancels the loader and expander again under its
            // own rules.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
