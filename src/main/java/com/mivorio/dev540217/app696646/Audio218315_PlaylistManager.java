package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared current playlist on its single worker
 * thread, one intent at a time. Results go out as broadcasts, and the status is persisted so other
 * components can read it with getStatus without binding to the service.
 */
public class Audio218315_PlaylistManager extends IntentService {
    // ACTIONS
    // Playlist loading action
    public static final String ACTION_LOAD_PLAYLIST=
        "com.mivorio.dev540217.app696646.Audio218315.PlaylistManager.action.LOAD";
    // Playlist saving action
    public static final String ACTION_SAVE_PLAYLIST=
        "com.mivorio.dev540217.app696646.Audio218315.PlaylistManager.action.SAVE";
    // Playlist expansion action
    public static final String ACTION_EXPAND_PLAYLIST=
        "com.mivorio.dev540217.app696646.Audio218315.PlaylistManager.action.EXPAND";

    /**
     * Handled in onStartCommand, not onHandleIntent, so it can stop work already in progress.
     */
    private static final String ACTION_CANCEL=
        "com.mivorio.dev540217.app696646.Audio218315.PlaylistManager.action.CANCEL";

    // EXTRAS
    // Name of the playlist file.
    public static final String EXTRA_FILENAME=
        "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME";
    // Playlist status
    public static final String EXTRA_STATUS=
        "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS";
    // Playlist id
    public static final String EXTRA_PLAYLIST_ID=
        "com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID";
    // Maximum age of a playlist in milliseconds
    public static final String EXTRA_MAX_AGE_MILLISECS=
            "com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Resource ids
    public static final String EXTRA_FILES_RES_ID=
        "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID=
            "com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID=
            "com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID=
            "com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING=
            "com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Playlist loading successful broadcast name
    public static final String BROADCAST_PLAYLIST_LOADED=
        "com.mivorio.dev540217.app696646.Audio218315.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Playlist loading failure broadcast name
    public static final String BROADCAST_PLAYLIST_NOT_LOADED=
            "com.mivorio.dev540217.app696646.Audio218315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Playlist saved broadcast name
    public static final String BROADCAST_PLAYLIST_SAVED=
            "com.mivorio.dev540217.app696646.Audio218315.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Playlist expanded broadcast name
    public static final String BROADCAST_PLAYLIST_EXPANDED=
            "com.mivorio.dev540217.app696646.Audio218315.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Error broadcast. EXTRA_FILENAME is set for load and save errors, EXTRA_PLAYLIST_ID for expansion errors.
    public static final String BROADCAST_ERROR=
        "com.mivorio.dev540217.app696646.Audio218315.PlaylistManager.broadcast.ERROR";


    // The currently loaded playlist.
    private static Playlist currentPlaylist=null;
    /**
     * Static, so the playlist outlives each service instance while the process lives. Load and
     * expand replace it; expand and save read it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    };
    static void setCurrentPlaylist(Playlist value) { currentPlaylist=value; };

    /**
     * Instance that does the loading.  Kept as an instance member so we can cancel loading when
     * onDestroy() is called.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Instance that does the static data expansion.  Kept as an instance member so we can cancel
     * expansion when onDestroy() is called.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Has cancellation of the current action (loading, expansion) been requested?
     */
    private volatile boolean cancelled;
    /**
     * Current status
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

    /**
     * commit() writes synchronously, so getStatus in any component returns the new value once this
     * returns. The preference file name must match the one read in getStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status=newStatus;
        SharedPreferences sharedPreferences=getSharedPreferences(
                "com.mivorio.dev540217.app696646.Audio218315.PlaylistManager", 0);
        if (sharedPreferences!=null) {
            SharedPreferences.Editor editor=sharedPreferences.edit();
            if (editor!=null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Gets the stored status of the current playlist.
     *
     * @param context context
     * @return PlaylistStatus enum value
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences=context.getSharedPreferences(
                "com.mivorio.dev540217.app696646.Audio218315.PlaylistManager", 0);
        // valueOf throws IllegalArgumentException if the stored text is not the name of a current
        // PlaylistStatus constant.
        if (sharedPreferences!=null && sharedPreferences.contains("STATUS"))
            status=PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Is the status "EXPANDING"?
     *
     * @param context context
     * @return true if the status is "EXPANDING", false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context)==PlaylistStatus.EXPANDING;
    }

    /**
     * Is the status "LOADING" or "EXPANDING"?
     *
     * @param context context
     * @return true if "LOADING" or "EXPANDING", false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status=getStatus(context);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * Is the status "SAVING" or "EXPANDING"?
     *
     * @param context context
     * @return true if "SAVING" or "EXPANDING", false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status=getStatus(context);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    public Audio218315_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio218315_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancel everything in progress
     */
    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving.
        if (status!=PlaylistStatus.SAVING) {
            // During a save, playlistLoader holds the saving instance, so this cancellation only
            // applies to loading.
            if (playlistLoader!=null &&
                    (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander!=null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Load a playlist, if it is not older than maxAge.
     */
    private Playlist loadPlaylist(String loadFilename, long maxAge) {
        // Returns null when cancelled, failed, stale, missing or on an I/O error. Status becomes
        // FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancel leaves it unchanged.
        Playlist result=null;
        // The loader is declared volatile.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so the time spent opening does not add to the
                // computed age.
                long currentTime=System.currentTimeMillis();
                playlistLoader.load(this, loadFilename);
                // Load only if not cancelled or failed
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long ageMillisecs=currentTime-playlistLoader.timestamp;
                    // A maxAge of zero or less disables the age check. A negative age (timestamp
                    // later than now) counts as stale. Example: with maxAge 86,400,000, a file
                    // stamped 90,000,000 ms ago is STALE and nothing is loaded.
                    if (maxAge<=0 || (ageMillisecs>=0 && ageMillisecs<=maxAge)) {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }
        return result;
    }

    /**
     * Save the playlist into a file.  Occurs in a service thread (not UI thread).
     *
     * @param playlist playlist
     * @param filename file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast.
        // A null filename is simply left out of that broadcast.
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This reuses the playlistLoader field, which is why onDestroy skips cancelling the
            // loader while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // Status is committed before the broadcast, so receivers calling getStatus
                    // already see SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    // Send a broadcast to let any listeners
                    // know that the playlist was saved successfully.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends a broadcast of a playlist-related error.
     *
     * @param filename optional filename (can be null)
     * @param playlistId optional playlist id (can be null)
     */
    private void broadcastError(String filename, String playlistId) {
        // Send a broadcast to let any listeners
        // know about the error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers must set the error status before calling
        // this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set first, so isLoadingOrExpanding reports true for the whole load, including
                // the argument checks.
                setStatus(PlaylistStatus.LOADING);
                final String loadFilename=intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000 ms, one day, which still fits in an
                // int.
                final long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if (loadFilename==null || "".equals(loadFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                }
                else {
                    Playlist playlist=loadPlaylist(loadFilename, maxAge);
                    // Cancellation takes precedence over any result: a playlist that did load is
                    // dropped and never becomes current.
                    if (cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) ||
                        (playlistExpander!=null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFilename, null);
                    }
                    else if (playlist==null) {
                        // EXTRA_STATUS tells receivers why nothing loaded: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        Intent broadcastIntent=new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
                        sendBroadcast(broadcastIntent);
                    }
                    else {
                        if (playlist!=null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the newly-loaded playlist as the current one.
                            Audio218315_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, loadFilename);
                            // Sent after setCurrentPlaylist, so receivers already see the new
                            // playlist. Status stays FRESH.
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Set first, so isExpanding and the combined checks report true while expansion
                // runs.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist inputPlaylist=getCurrentPlaylist();
                Playlist expandedPlaylist=null;
                // Expansion works on the current playlist. Without one, the error broadcast
                // carries neither filename nor playlist id.
                if (inputPlaylist!=null) {
                    // Store the playlist id so we can send it in case of error when we check for the
                    // cancelled flag.
                    String playlistId=inputPlaylist.id;

                    // All four resource ids are required: a missing extra yields 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputFilename=intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than "". A null filename
                    // with the flag set still reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding="".equals(outputFilename)
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts skips the expander entirely.
                    final boolean cancelledBeforeExpanding=cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    }
                    else if (inputPlaylist!=null) {
                        Resources resources=getResources();
                        if (resources!=null) {
                            playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id,
                                    inputPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Transfer properties from the current playlist instead of
                                // relying on PlaylistExpander defaults.
                                playlistExpander.mode = inputPlaylist.mode;
                                playlistExpander.options = inputPlaylist.options;
                                playlistExpander.flags = inputPlaylist.flags;
                                playlistExpander.settings = inputPlaylist.settings;

                                // This blocks the worker thread. onStartCommand or onDestroy can
                                // cancel it from the main thread through the volatile field.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expansion is reported as cancelled even if a playlist came back.
                    if (!cancelledBeforeExpanding && playlistExpander!=null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (!cancelledBeforeExpanding) {
                        if (expandedPlaylist!=null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the newly-expanded playlist as the current one.
                            if (expandedPlaylist != null) {
                                // The playlist is made current before the broadcast, so receivers
                                // can fetch it with getCurrentPlaylist.
                                Audio218315_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // The save follows the EXPANDED broadcast, so status moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, outputFilename);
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
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String saveFilename=intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist=Audio218315_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, saveFilename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do;  already set in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so ACTION_CANCEL
        // takes effect while onHandleIntent is still busy with an earlier intent.
        if (intent!=null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Both loader and expander fields are volatile, so the worker thread observes this
                // flag and the state changes below. The flag is never reset for the life of this
                // service instance.
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf() leads to onDestroy, which cancels any pending or running loader or
                // expander again.
                stopSelf();
            }
        }
        // The cancel intent is still handed to super and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
