/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. Each step records a PlaylistStatus in the status field
 * and in a private SharedPreferences file, so the static helpers let other components poll
 * progress without binding to the service. The loaded or expanded playlist is kept in a static
 * field, so an EXPAND or SAVE request works on whatever an earlier LOAD or EXPAND left there.
 * Cancel requests are caught in onStartCommand on the main thread, because queued intents reach
 * onHandleIntent only after the current one finishes.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218295_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds the last status, shared with getStatus, which reads it through
     * any ContextWrapper.
     */
    private static final String PM_STATE_PREFS_FILE = "com.mivorio.dev540217.app696646.Audio218295.PlaylistManager";
    private static final String PM_STATE_PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev540217.app696646.Audio218295.PlaylistManager.broadcast.ERROR";

    private static final String PM_PREFS_KEY_FILENAME = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME";
    private static final String PM_PREFS_KEY_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PM_PREFS_KEY_STATUS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS";
    private static final String PM_PREFS_KEY_PLAYLIST_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PM_PREFS_KEY_FILES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID";
    private static final String PM_PREFS_KEY_TITLES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PM_PREFS_KEY_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PM_PREFS_KEY_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PM_PREFS_KEY_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a LOAD intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_LOAD_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; onHandleIntent writes it on the worker thread.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are shared between the main thread (onStartCommand, onDestroy) and the
     * worker thread (onHandleIntent), so each write must be visible across threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND requests
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled = false;

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; setStatus writes the value as an enum name,
     * which valueOf maps back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus ss = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PM_STATE_PREFS_FILE, 0);
        if(prefs != null && prefs.contains(PM_STATE_PREFS_KEY_STATUS)){
            ss = PlaylistStatus.valueOf(prefs.getString(PM_STATE_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ss;
    }

    static void setCurrentPlaylist(Playlist p){
        currentPlaylist = p;
    }

    /**
     * These checks read the persisted status, not the instance field, so they work from any
     * component even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context){
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus ss = getStatus(context);
        return (ss == PlaylistStatus.LOADING || ss == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus ss = getStatus(context);
        return (ss == PlaylistStatus.SAVING || ss == PlaylistStatus.EXPANDING);
    }

    public Audio218295_PlaylistManager() {
        super("Audio218295_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may still be busy on the worker thread,
        // which is why cancellation is signalled through flags on the running loader and expander
        // rather than through a queued intent.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            if(loader != null){
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null){
                expander.cancel();
            }
            // The CANCEL intent is still passed to super below, which queues it; onHandleIntent
            // then ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a write in progress is not cut off; pending or
        // running loads and expansions are cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(PM_PREFS_KEY_FILENAME);
                // A value of zero or less turns off the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(PM_PREFS_KEY_MAX_AGE_MILLISECS, DEFAULT_MAX_LOAD_AGE_MILLISECS);
                // A name is required; a null or empty one ends as ERROR_LOADING with an error
                // broadcast that has no file name extra.
                if(fileName == null || "".equals(fileName)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist p = loadPlaylist(fileName, maxAgeMillisecs);
                // Checked after loading because a CANCEL can arrive on the main thread while
                // loadPlaylist runs; any cancel flag wins, and a loaded playlist is then
                // discarded. The expander check also catches one cancelled from an earlier EXPAND
                // in the same instance.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // On success the status stays FRESH, as set by loadPlaylist, and the playlist
                // becomes current before the broadcast, so receivers calling getCurrentPlaylist
                // see it.
                if (p != null) {
                    if (p != null) {
                        Intent broadcastMsg = new Intent();
                        broadcastMsg.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        broadcastMsg.putExtra(PM_PREFS_KEY_FILENAME, fileName);
                        sendBroadcast(broadcastMsg);
                    }
                }else{
                    Intent broadcastMsg = new Intent();
                    broadcastMsg.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING. If
                    // the loader reported failure, it is ERROR_LOADING.
                    broadcastMsg.putExtra(PM_PREFS_KEY_STATUS, status.name());
                    broadcastMsg.putExtra(PM_PREFS_KEY_FILENAME, fileName);
                    sendBroadcast(broadcastMsg);
                }
            }else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist is current, normally one from an earlier LOAD; with
                // none, the request ends in the outer else below as ERROR_EXPANDING with no ids.
                final Playlist p = currentPlaylist;
                String playlistId = null;
                Playlist expanded = null;
                if(p != null) {
                    playlistId = p.id;
                    // Each resource ID must name a string array, since getStringArray throws
                    // Resources.NotFoundException for an unknown ID, including the default 0.
                    final int filesResID = intent.getIntExtra(PM_PREFS_KEY_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(PM_PREFS_KEY_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(PM_PREFS_KEY_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(PM_PREFS_KEY_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(PM_PREFS_KEY_FILENAME);
                    // A null name passes this test, so with the flag set savePlaylist still runs
                    // and reports ERROR_SAVING; an empty name turns saving off.
                    boolean saveAfterExpand = (!"".equals(fileName) && intent.getBooleanExtra(PM_PREFS_KEY_SAVE_AFTER_EXPANDING, false));
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }else if(p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and name and
                            // copies its created, modified, source and count values, so the built
                            // playlist keeps that metadata plus the added tracks.
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                expander.created = p.created;
                                expander.modified = p.modified;
                                expander.source = p.source;
                                expander.count = p.count;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build because onStartCommand or onDestroy can cancel the
                    // expander from the main thread partway through.
                    if(expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    if(expanded != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expanded != null){
                            Intent broadcastMsg = new Intent();
                            broadcastMsg.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // which carries only its id.
                            currentPlaylist = expanded;
                            broadcastMsg.putExtra(PM_PREFS_KEY_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcastMsg);
                        }
                        // Saving runs after the EXPANDED broadcast, sends its own SAVED or error
                        // broadcast and moves the status on from EXPANDED.
                        if(saveAfterExpand){
                            savePlaylist(expanded, fileName);
                        }
                    }else{
                        // Reached when getResources returns null or build returns null; the
                        // playlist id tells receivers which playlist failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(PM_PREFS_KEY_FILENAME);
                // Saves the current playlist; savePlaylist turns a null playlist or a missing name
                // into ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh enough. Other paths return
     * null with the status set to ERROR_LOADING, STALE or NOT_FOUND, or leave it unchanged on
     * cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs){
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Time is taken before the load, so the load's own duration does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if(loader.isCancelled() || loader.hasFailed()) {
                    if(!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return p;
                }
                long loadAge = (now - loader.timestamp);
                // With the default limit, a timestamp 90,000,000 ms before now gives an age above
                // 86,400,000, so the status is STALE and null is returned. A negative age, meaning
                // a timestamp later than now, is also STALE.
                if(maxAgeMillisecs > 0 && (loadAge < 0 || loadAge > maxAgeMillisecs)){
                    setStatus(PlaylistStatus.STALE);
                }else {
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }catch(FileNotFoundException fnfe){
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch(IOException ioe){
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * A failed precondition or an IOException from the write falls through to ERROR_SAVING and an
     * error broadcast; only a successful write returns early with SAVED.
     */
    private void savePlaylist(Playlist p, String fileName){
        if(p != null && fileName != null && !"".equals(fileName)) {
            // SAVING is set before the loader is replaced, so onDestroy skips cancelling that
            // loader while it writes; the expand path needs this because it never set SAVING
            // itself.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if(loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastMsg = new Intent();
                    broadcastMsg.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastMsg.putExtra(PM_PREFS_KEY_FILENAME, fileName);
                    sendBroadcast(broadcastMsg);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so the
     * stored status is in place before any broadcast that follows and getStatus readers in other
     * components see it.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PM_STATE_PREFS_FILE, 0);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString(PM_STATE_PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status name so receivers can tell a cancel from a
     * failure; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId){
        Intent broadcastMsg = new Intent();
        broadcastMsg.setAction(ACTION_PLAYLIST_ERROR);
        broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMsg.putExtra(PM_PREFS_KEY_STATUS, status.name());
        if(fileName != null)
            broadcastMsg.putExtra(PM_PREFS_KEY_FILENAME, fileName);
        if(playlistId != null)
            broadcastMsg.putExtra(PM_PREFS_KEY_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastMsg);
    }
}
