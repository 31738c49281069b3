/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, one LOAD, EXPAND or SAVE
 * intent at a time in onHandleIntent, and reports each outcome by broadcast. The static current
 * playlist is the shared result: a successful load or expansion replaces it, and EXPAND and SAVE
 * read it, so a load or setCurrentPlaylist must come first. Every step writes its PlaylistStatus
 * both to a volatile field and to private SharedPreferences, which the static query methods read
 * from any ContextWrapper. A CANCEL intent is caught in onStartCommand before it is queued, so it
 * can flag the running loader or expander while another intent is still being handled.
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

// Loads, expands and saves playlists in the background and reports the results by broadcast
public class Audio218286_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives one service instance and is visible to other components of the
     * process; set only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Used for both loading and saving; each loadPlaylist or savePlaylist call replaces it with a
     * new loader, so a cancel reaches whichever one is current.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL in onStartCommand on the main thread and read on the worker thread, hence
     * volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status so broadcastError and onDestroy can read it without going to
     * SharedPreferences.
     */
    private volatile PlaylistStatus status;

    public Audio218286_PlaylistManager() {
        super("Audio218286_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Clean up
    @Override
    public void onDestroy() {
        // stop loading or expanding
        if (status != PlaylistStatus.SAVING) {
            // Skipped while SAVING, because playlistStore then holds the saving loader and marking
            // it CANCELLED could cut a save short; the expander is cancelled in every status.
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    /**
     * The static queries read the persisted status, so callers outside the service can use them
     * without a service instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string goes through valueOf, so it must be the name of a PlaylistStatus
            // constant, which setStatus ensures by writing status.name().
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    /**
     * Keep the field and the stored value in step; always change status through this method.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that usually follows, and a receiver calling getStatus sees it.
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String pathname = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
                // Default max age is 86,400,000 ms, which is 24 hours; a value of zero or less
                // turns the age check off in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (pathname == null || "".equals(pathname)) {
                    // don't load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(pathname, null);
                } else {
                    // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                    // left LOADING when the loader was cancelled.
                    Playlist playlist = loadPlaylist(pathname, maxAgeMillis); // will return null if no playlist to load OR error
                    // The cancel check comes before the null check, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(pathname, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio218286_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", pathname);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // For a null result the status extra tells receivers why, for example
                        // STALE when the file was older than the max age or NOT_FOUND when it was
                        // missing.
                        broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", pathname);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on the static current playlist, so without a prior load or
                // setCurrentPlaylist this goes to the ERROR_EXPANDING branch at the end.
                setStatus(PlaylistStatus.EXPANDING);
                boolean shouldSave = false;
                Playlist playlist = Audio218286_PlaylistManager.getCurrentPlaylist();
                String playlistID = null;
                if (playlist != null) {
                    playlistID = playlist.id;
                    int filesResID = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID =intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME"); // optional
                    // A missing filename extra is null, not "", so the save flag is still read;
                    // savePlaylist then rejects the null path and broadcasts ERROR_SAVING after
                    // the EXPANDED broadcast.
                    if (!"".equals(filename)) {
                        shouldSave = intent.getBooleanExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL that arrived earlier stops the work here; setting playlist to null
                    // keeps the later branch from treating it as expanded.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] filesArray = r.getStringArray(filesResID);
                                String[] titlesArray = r.getStringArray(titlesResID);
                                String[] descriptionsArray = r.getStringArray(descriptionsResID);
                                String[] trackTypesArray = r.getStringArray(trackTypesResID);

                                playlistExpander.creator = playlist.creator;
                                playlistExpander.info = playlist.info;
                                playlistExpander.annotation= playlist.annotation;
                                playlistExpander.image = playlist.image;
                                // The four arrays come from resource IDs given in the intent. The
                                // built result replaces the playlist.
                                Playlist.PlaylistExpander tmp = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray);
                                playlist = tmp.build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Avoids a second error broadcast when the early cancel branch above has
                        // already sent one.
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio218286_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving happens only after the expanded playlist has become current and
                        // PLAYLIST_EXPANDED has been sent.
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE uses whatever playlist is current at this moment; savePlaylist reports
                // ERROR_SAVING if it is null or the path is null or empty.
                setStatus(PlaylistStatus.SAVING);
                String pathname = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
                Playlist playlist = Audio218286_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, pathname);
            } else if ("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent runs intents one after
            // another, so a CANCEL queued there would only be seen after the work it should stop.
            if ("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.action.CANCEL".equals(action)) {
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
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it when it comes
        // up.
        int result = super.onStartCommand(intent, flags, startId);
        return result;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * fresh; every other path returns null after setting a status.
     */
    private Playlist loadPlaylist(String pathname, long maxAgeMillis) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before load so the time spent loading does not count toward the file's
                // age.
                long nowMillis = System.currentTimeMillis();
                playlistStore.load(this, pathname);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long ageMillis = nowMillis - playlistStore.timestamp;
                    // Example: a file written 3 hours ago gives ageMillis 10,800,000, within the
                    // default 86,400,000, so FRESH; a timestamp in the future gives a negative age
                    // and counts as STALE.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        result = playlistStore.getPlaylist(Audio218286_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    // A cancelled loader sets no status here, leaving LOADING for onHandleIntent
                    // to turn into CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String pathname) {
        if (playlist != null && pathname != null && !"".equals(pathname)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in playlistStore is what the SAVING check in onDestroy
            // protects.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, pathname);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", pathname);
                sendBroadcast(broadcastIntent);
                // Success returns here; an invalid argument or an IOException falls through to the
                // single error report below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pathname, null);
    }

    private void broadcastError(String pathname, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev540217.app696646.Audio218286.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as set just before, so every caller sets status first to give
        // receivers the reason.
        broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", status.name());
        if (pathname != null) {
            broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", pathname);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcastIntent);
    }
}
