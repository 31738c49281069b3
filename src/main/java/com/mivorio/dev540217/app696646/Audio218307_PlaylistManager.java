/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picked by the intent action, and reports each outcome by broadcast. Each step goes through
 * setStatus, which keeps the latest PlaylistStatus in a field and in shared preferences, so the
 * static helpers such as isLoadingOrExpanding can read it from other components. The static
 * currentPlaylist is the shared result. A load sets it, an expand reads it and replaces it with
 * the built playlist, and a save writes it out, so expand and save need an earlier successful load
 * or a call to setCurrentPlaylist. A cancel intent is caught in onStartCommand, before it is
 * queued, and marks the live loader or expander cancelled.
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
 * PlaylistManager is an IntentService that provides services for playlist loading, expansion and saving.
 * Intent-filter broadcasts are issued indicating the completion/failure/cancellation of a task.
 * Static methods give other classes access to the stored status and the current playlist.
 */
public class Audio218307_PlaylistManager extends IntentService
{
    // commands...
    final static private String ACTION_LOAD = "com.mivorio.dev540217.app696646.Audio218307.PlaylistManager.action.LOAD";
    final static private String ACTION_EXPAND = "com.mivorio.dev540217.app696646.Audio218307.PlaylistManager.action.EXPAND";
    final static private String ACTION_SAVE = "com.mivorio.dev540217.app696646.Audio218307.PlaylistManager.action.SAVE";
    final static private String ACTION_CANCEL = "com.mivorio.dev540217.app696646.Audio218307.PlaylistManager.action.CANCEL";

    // extras...
    final static private String STATUS_EXTRA = "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS";
    /**
     * Used as input for load and save, and also put back into the loaded, not-loaded, saved and
     * error broadcasts so receivers can tell which file the result is for.
     */
    final static private String FILENAME_EXTRA = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME";
    final static private String PLAYLIST_ID_EXTRA = "com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four resource-ID extras are read only by the expand task, with a default of 0, and are
     * passed straight to Resources.getStringArray.
     */
    final static private String FILES_RES_ID_EXTRA = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID";
    final static private String TITLES_RES_ID_EXTRA = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID";
    final static private String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static private String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static private String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check in loadPlaylist, so any loaded playlist
     * counts as FRESH.
     */
    final static private String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // broadcasts...
    final static private String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev540217.app696646.Audio218307.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static private String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev540217.app696646.Audio218307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent for cancellation as well as failure. It always carries STATUS_EXTRA, and carries the
     * filename or playlist id only when the caller has one.
     */
    final static private String ERROR_BROADCAST = "com.mivorio.dev540217.app696646.Audio218307.PlaylistManager.broadcast.ERROR";
    final static private String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev540217.app696646.Audio218307.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static private String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev540217.app696646.Audio218307.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // preferences...
    final static private String PREFERENCES_FILENAME = "com.mivorio.dev540217.app696646.Audio218307.PlaylistManager";

    // constants...
    final static private int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

    // the current playlist
    static private Playlist currentPlaylist;

    // current task status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // cancellation flag
    private volatile boolean cancelled;

    // loader/saver and expander...
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader field also holds the saver during savePlaylist. Both fields are volatile because
     * onStartCommand and onDestroy read them on the main thread while the worker thread replaces
     * them.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Create a new instance.
     */
    public Audio218307_PlaylistManager()
    {
        // The name is handed to IntentService for its worker thread.
        super("Audio218307_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * When the service stops, for example after stopSelf from a cancel, a pending or running
     * loader is marked cancelled unless the status is SAVING. The same field holds the saver
     * during a save. The expander is cancelled in every status.
     */
    @Override
    public void onDestroy()
    {
        // cancel loader and expander...
        if (status != PlaylistStatus.SAVING)  // a running save is not interrupted
        {
            // loader...
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // expander...
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread with one intent at a time, in arrival order, so an expand queued
     * after a load sees the playlist that the load stored.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written before the file is read so isLoadingOrExpanding reports it
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);

                // load extras...
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long max_age = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);

                // With a null or empty filename nothing is loaded; for a null name the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist l = loadPlaylist(filename, max_age);
                    // Any one of these three checks makes the load count as cancelled: the
                    // service-wide flag, the loader, or an expander left over from an earlier
                    // expand. A playlist returned by loadPlaylist is then dropped.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // On success the status stays FRESH, as set by loadPlaylist. On failure
                        // the broadcast carries STALE, NOT_FOUND or ERROR_LOADING, including when
                        // the loader failed without throwing.
                        if (l != null)   // playlist loaded?
                        {
                            // yes, broadcast SUCCESS and save to current...
                            final Intent loaded = new Intent();
                            loaded.setAction(PLAYLIST_LOADED_BROADCAST);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success; a failed or cancelled load
                            // keeps the earlier playlist.
                            currentPlaylist = l;
                            loaded.putExtra(FILENAME_EXTRA, filename);
                            sendBroadcast(loaded);
                        }
                        else
                        {
                            // no, broadcast FAILED...
                            final Intent notLoaded = new Intent();
                            notLoaded.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra(STATUS_EXTRA, status.name());
                            notLoaded.putExtra(FILENAME_EXTRA, filename);
                            sendBroadcast(notLoaded);
                        }
                    }
                }

            }
            else if (ACTION_EXPAND.equals(action))
            {
                // A null currentPlaylist skips to the final else, which broadcasts ERROR_EXPANDING
                // without a filename or id.
                setStatus(PlaylistStatus.EXPANDING);

                // get the current playlist...
                final Playlist l0 = currentPlaylist;     // set by ACTION_LOAD / ACTION_EXPAND

                // get the extras, must not be null...
                if (l0 != null)
                {
                    // get extras...
                    String pid = l0.id;
                    // Missing resource IDs come through as 0.
                    int res_files = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int res_titles = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int res_descr = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int res_types = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

                    String savefilename = intent.getStringExtra(FILENAME_EXTRA);
                    // The flag is true only when the extra is set and the filename is not the
                    // empty string. A null filename passes this test and then fails in
                    // savePlaylist with ERROR_SAVING.
                    boolean save_after_expanding = !"".equals(savefilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    Playlist l1 = null;

                    // A cancel that arrived before this point ends the task at once, before any
                    // resources are read, with the current playlist's id in the error broadcast.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, l0.id);
                        return;
                    }
                    else
                    {
                        // get the resources...
                        final Resources r = getResources();
                        if (r != null)
                        {
                            // create expander...
                            expander = new Playlist.PlaylistExpander(l0.id, l0.name);
                            if (expander != null)
                            {
                                // copy the playlist attributes...
                                String[] files = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] types = null;

                                // The four parallel arrays go to addTracks together, which
                                // combines them into tracks on the expander.
                                files = r.getStringArray(res_files);
                                titles = r.getStringArray(res_titles);
                                descriptions = r.getStringArray(res_descr);
                                types = r.getStringArray(res_types);

                                final Playlist.PlaylistExpander x = expander;
                                // The expander is built only from id and name, so the other
                                // attributes are copied from the loaded playlist to keep them on
                                // the expanded one.
                                x.description = l0.description;
                                x.imageUrl = l0.imageUrl;

                                x.author = l0.author;
                                x.link = l0.link;

                                // expand the playlist...
                                l1 = x.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // was the expansion cancelled?
                    if (expander != null && expander.isCancelled())
                    {
                        // yes...
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // pid was captured from l0 before expansion, so error broadcasts still
                        // name the playlist that was being expanded.
                        broadcastError(null, pid);
                    }
                    else
                    {
                        // no...
                        if (l1 != null)
                        {
                            // broadcast success and save to current...
                            setStatus(PlaylistStatus.EXPANDED);

                            final Intent expanded = new Intent();
                            expanded.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later
                            // ACTION_SAVE writes the expanded version.
                            currentPlaylist = l1;
                            expanded.putExtra(PLAYLIST_ID_EXTRA, l1.id);
                            sendBroadcast(expanded);

                            // save the expanded playlist if specified...
                            if (save_after_expanding)
                            {
                                // The save runs after the EXPANDED broadcast, so receivers get the
                                // expanded broadcast first and then a saved or error broadcast,
                                // with the status moving to SAVING and then to SAVED or
                                // ERROR_SAVING.
                                savePlaylist(l1, savefilename);
                            }
                        }
                        else
                        {
                            // no, broadcast FAILED...
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, pid);
                        }
                    }
                }
                else
                {
                    // No current playlist, so there is neither a filename nor an id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself, but only when its inputs pass its checks.
                setStatus(PlaylistStatus.SAVING);

                // load extras...
                String savefilename = intent.getStringExtra(FILENAME_EXTRA);

                // save the current playlist...
                savePlaylist(currentPlaylist, savefilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand()...
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
     * takes effect right away instead of waiting behind the job that is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // intercept cancellation ASAP and do it right away...
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            // cancel loader and expander...
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }

            // let the intent service die...
            stopSelf();
        }
        // The cancel intent is still passed on and queued, which is why onHandleIntent has an
        // empty ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the loader was neither cancelled nor failed and its timestamp
     * is within the allowed age. Otherwise it returns null and sets ERROR_LOADING, STALE,
     * NOT_FOUND or ERROR_LOADING again for an IOException. On success it sets FRESH.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs)
    {
        Playlist result = null;
        // create the loader...
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // check timestamp (age)...
                long now = System.currentTimeMillis();

                // load the playlist...
                loader.load(this, filename);

                // canceled or not loaded?
                if (loader.isCancelled() || loader.hasFailed())
                {
                    result = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // not cancelled, loaded... but how old is it?
                    long age = now - loader.timestamp;
                    // With the one-day default, a timestamp 25 hours old gives an age of
                    // 90,000,000 ms, which is more than 86,400,000, so the result is STALE. A
                    // timestamp after now gives a negative age and is also STALE. A max age of 0
                    // skips both tests.
                    if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                    else
                    {
                        // use the playlist...
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or the general catch would take it and report ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the playlist from the last successful load or expand, or the last value given to
     * setCurrentPlaylist. It is null until one of these happens.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that later expand and save tasks work on.
     */
    static void setCurrentPlaylist(Playlist l)
    {
        currentPlaylist = l;
    }

    /**
     * Reads the status from preferences rather than from the instance field, so it still answers
     * after the service instance is gone. It gives UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, 0);
        if (prefs != null && prefs.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Wraps the playlist in a new PlaylistLoader stored in the loader field, so a cancel in
     * onStartCommand can reach it. A null playlist, a null or empty filename, or an IOException
     * all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist l, String filename)
    {
        boolean saved = false;
        if (l != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // create the saver...
            loader = new Playlist.PlaylistLoader(l);
            if (loader == null)
            {
                return;
            }
            try
            {
                // save the playlist...
                loader.save(this, filename);
                // saved becomes true only when save returns without throwing.
                saved = true;
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                if (intent != null)
                {
                    intent.setAction(PLAYLIST_SAVED_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // add extra data...
                    intent.putExtra(FILENAME_EXTRA, filename);

                    // fire the broadcast
                    sendBroadcast(intent);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // This one failure path covers both rejected input and a failed write.
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first for broadcastError. commit() then writes to the preferences
     * synchronously on the calling thread, so getStoredStatus sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, 0);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so setStatus must run first, as it does at every call site here.
     */
    private void broadcastError(String filename, String id)
    {
        final Intent intent = new Intent();
        if (intent != null)
        {
            intent.setAction(ERROR_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // add extra data...
            intent.putExtra(STATUS_EXTRA, status.name());
            if (filename != null) intent.putExtra(FILENAME_EXTRA, filename);
            if (id != null) intent.putExtra(PLAYLIST_ID_EXTRA, id);

            // fire the broadcast
            sendBroadcast(intent);
        }
    }

    /**
     * Relies on the status stored by setStatus, so it stays true only until the expand task sets
     * its outcome.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True during a load or an expand.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A save that follows an expand moves the status from EXPANDING to SAVING, so this stays true
     * across both steps.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
