/*
 * Runs playlist jobs one at a time on an IntentService worker thread: a load intent reads a
 * playlist file through Playlist.PlaylistLoader, an expand intent rebuilds the last loaded
 * playlist with tracks from string-array resources through Playlist.PlaylistExpander, and a save
 * intent writes the current playlist to a file. The static currentPlaylist carries results between
 * jobs, so an expand or save works on whatever a prior load, expand or setCurrentPlaylist left
 * there. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, which the static is/read helpers query from other components. Each outcome goes out
 * as a broadcast carrying the filename, playlist id or status. Cancel intents are acted on at once
 * from the main thread by flagging the live loader or expander.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218316_PlaylistManager extends IntentService
{
    // The current playlist is held in memory; the status of the
    // service is also stored in a shared preference so it can be
    // checked from outside the service.
    private static Playlist currentPlaylist = null;
    
    /**
     * Written by setStatus on the worker thread and read on the main thread in onDestroy, hence
     * volatile; broadcastError sends its name, so it must be set before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    
    /**
     * Replaced by each load and each save and published here so that onStartCommand and onDestroy,
     * on the main thread, can cancel the job in progress.
     */
    private volatile Playlist.PlaylistLoader loader;    
    /**
     * Replaced by each expand; it stays set after the expand ends, so the cancel check after a
     * later load also looks at it.
     */
    private volatile Playlist.PlaylistExpander expander;    
    /**
     * Set only by a cancel intent and checked after a load and before an expansion; nothing in
     * this class sets it back to false.
     */
    private volatile boolean cancelled;
    
    static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev540217.app696646.Audio218316.PlaylistManager";

    /*
     * Field name for preferences
     */
    private static final String STATUS = "STATUS";    
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; the stored string always comes from setStatus
     * via name(), so valueOf can map it back.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    private static final String ACTION_LOAD = "com.mivorio.dev540217.app696646.Audio218316.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev540217.app696646.Audio218316.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev540217.app696646.Audio218316.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev540217.app696646.Audio218316.PlaylistManager.action.CANCEL";
    
    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev540217.app696646.Audio218316.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696646.Audio218316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev540217.app696646.Audio218316.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696646.Audio218316.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev540217.app696646.Audio218316.PlaylistManager.broadcast.ERROR";

    /**
     * 86,400,000 ms is 24 hours, the age limit used when a load intent has no max-age extra.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Audio218316_PlaylistManager()
    {
        super("Audio218316_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    /**
     * Runs on the main thread for every start request, while onHandleIntent handles queued intents
     * one by one on the worker thread, so a cancel can reach a job that is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Cancel is handled here rather than queued, so it can
                // interrupt whatever is currently running.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Requests a stop, which leads to onDestroy, where pending or running work is
                // cancelled as well.
                stopSelf();
            }
        }
        // Every intent, a cancel included, still goes to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A running save is allowed to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending()
                || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before anything else so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Three cancel signals count: the flag, a loader cancelled mid-load, or an
                    // expander cancelled earlier; in any of these the loaded result is dropped and
                    // currentPlaylist is left as it was.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Let receiver know current playlist has been loaded.
                            Intent acknowledge = new Intent();
                            acknowledge.setAction(ACTION_PLAYLIST_LOADED);
                            acknowledge.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a fresh load; a stale, missing
                            // or unreadable file leaves the previous playlist in place.
                            currentPlaylist = playlist;
                            acknowledge.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(acknowledge);
                        }
                    }
                    else
                    {
                        // Let receiver know current playlist hasn't been loaded.
                        Intent acknowledge = new Intent();
                        acknowledge.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        acknowledge.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        acknowledge.putExtra(EXTRA_STATUS, status.name());
                        acknowledge.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(acknowledge);
                    }
                }
                else
                {
                    // A null or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the playlist that was last loaded.
                final Playlist original = currentPlaylist;
                Playlist expanded = null;

                if (original != null)
                {
                    String id = original.id;
                    // Each resource-id extra defaults to 0 and goes straight to getStringArray
                    // below, so an expand intent needs all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both the flag and a non-empty filename; a null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    }
                    else if (original != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The expander starts from the original's id and name and gets
                            // creator, image, annotation and info copied over before the resource
                            // tracks are added.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.creator = original.creator;
                                expander.image = original.image;
                                expander.annotation = original.annotation;
                                expander.info = original.info;
                                expanded = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }                    
                    // Order matters: a cancel already reported above is not reported again, a
                    // cancel seen by the expander comes next, and only then is the result judged.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // The cancel has already been reported above.
                    }
                    else if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expanded != null)
                    {
                        // currentPlaylist is replaced before the optional save, so the save writes
                        // the expanded playlist; on success the status then moves from EXPANDED
                        // through SAVING to SAVED within this same job.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null)
                        {
                            // Let receiver know current playlist has been expanded.
                            Intent acknowledge = new Intent();
                            acknowledge.setAction(ACTION_PLAYLIST_EXPANDED);
                            acknowledge.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            acknowledge.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(acknowledge);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    }
                    else
                    {
                        // Reached when no resources were available or build produced nothing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    // No playlist had been loaded or set, so there is nothing to expand and no id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds now; savePlaylist turns this into
                // ERROR_SAVING if that is null or the filename is empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here; cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * commit writes synchronously, so a receiver of the broadcast that follows a status change
     * already sees the new status through readStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {            
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }        
    }

    /*
     * Load the given playlist file if it is no older than the
     * given maximum age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // A fresh loader per load, stored in the field before loading so that a cancel arriving
        // meanwhile marks this instance.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so age is measured from the start of the load.
                // Example: a file stamped one hour before now, with the default limit, is fresh; a
                // timestamp later than now gives a negative age and counts as stale unless the
                // limit is zero or less.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If open fails without throwing, status becomes ERROR_LOADING and null is
                // returned. A cancel leaves status unchanged.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                	long age = now - loader.timestamp;
                    // A maximum age of zero or less means load whatever exists regardless of age.
                	if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Must precede the IOException handler because FileNotFoundException is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, which is why onDestroy checks for SAVING before
            // cancelling the loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent acknowledge = new Intent();
                    acknowledge.setAction(ACTION_PLAYLIST_SAVED);
                    acknowledge.addCategory(Intent.CATEGORY_DEFAULT);
                    acknowledge.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(acknowledge);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);                    
        }
    }

    /**
     * The status extra is the current field value, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent acknowledge = new Intent();
        acknowledge.setAction(ACTION_ERROR);
        acknowledge.addCategory(Intent.CATEGORY_DEFAULT);
        acknowledge.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            acknowledge.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            acknowledge.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(acknowledge);        
    }
}
