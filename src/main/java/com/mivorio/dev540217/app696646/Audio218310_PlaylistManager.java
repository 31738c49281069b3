/*
 * Runs playlist loading, expanding and saving as queued intents on the IntentService worker
 * thread, and reports each outcome as a broadcast. onHandleIntent dispatches by action. LOAD reads
 * a file through Playlist.PlaylistLoader and checks its age, EXPAND builds a fuller playlist from
 * four string-array resources with Playlist.PlaylistExpander, and SAVE writes the cached playlist.
 * LOAD and EXPAND put their result in the static cachedPlaylist, which activities read through
 * getPlaylist and which later EXPAND and SAVE intents use as input, so a LOAD or setPlaylist must
 * come first. Each step records a PlaylistStatus both in a field and in shared preferences, so
 * other components can poll it with getStatus.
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

public class Audio218310_PlaylistManager extends IntentService {

  /**
   * The worker thread sets these, and onStartCommand and onDestroy read or cancel them from the
   * main thread, which is why they are volatile.
   */
  private volatile Playlist.PlaylistExpander  playlistExpander;
  private volatile Playlist.PlaylistLoader    playlistFile;

  /**
   * A CANCEL intent sets this and this class never clears it, so it stays set for the rest of this
   * service instance. LOAD checks it after loading, and EXPAND checks it before building.
   */
  private volatile boolean cancelled;
  /**
   * The current step. broadcastError and the NOT_LOADED broadcast send its name, so it must be set
   * before those calls.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** The last loaded or expanded playlist, shared with the activities. **/
  private static Playlist cachedPlaylist;
  /**
   * Activities read the playlist here after a LOADED or EXPANDED broadcast.
   */
  static Playlist getPlaylist() { return Audio218310_PlaylistManager.cachedPlaylist; }
  static void setPlaylist(Playlist playlist) { Audio218310_PlaylistManager.cachedPlaylist = playlist; }


  /** ========== Standard service stuff ========== **/
  public Audio218310_PlaylistManager() {
  super("Audio218310_PlaylistManager");
  }

  @Override
  public void onCreate() {
  super.onCreate();
  }

  @Override
  public void onDestroy() {
    // Cancel loading or expanding a playlist; a save in progress is left to finish.
    if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
      playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread as each intent arrives, before the intent is queued, so a
    // CANCEL reaches work already running on the worker thread. The CANCEL intent is still queued
    // and later reaches onHandleIntent, which ignores it.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }


  /** ========== onHandleIntent ==========
   *  Dispatcher for actions passed to us via intent.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing max age defaults to one day, and zero or less turns off the age check in
        // loadPlaylist.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAge);

          // A cancel from onStartCommand or onDestroy wins over any result, so a loaded playlist
          // is dropped and an error with CANCELLED_LOADING is broadcast instead.
          if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
            if (playlist != null) {
              if (playlist != null) {
                Intent finishedIntent = new Intent();
                finishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The cache is set before the broadcast so that receivers calling getPlaylist see
                // the new playlist.
                cachedPlaylist = playlist;
                finishedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(finishedIntent);
              }
            } else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          // A null or empty filename never reaches the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expanding works on the playlist left by an earlier LOAD or setPlaylist; when there is
        // none, ERROR_EXPANDING is broadcast with no id.
        final Playlist playlist = cachedPlaylist;
        if (playlist != null) {
          final String playlistID = playlist.id;
          // Each ID names a string-array resource, and the four arrays go to addTracks together; a
          // missing extra gives 0.
          int filesResID        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descrsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesResID  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist expanded = null;

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resx = getResources();
            if (resx != null) {
          	  playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (playlistExpander != null) {
                String[] files         = resx.getStringArray(filesResID);
                String[] titles        = resx.getStringArray(titlesResID);
                String[] descriptions  = resx.getStringArray(descrsResID);
                String[] trackTypes    = resx.getStringArray(typesResID);
                playlistExpander.title         = playlist.title;
                playlistExpander.author    = playlist.author;
                playlistExpander.description = playlist.description;
                playlistExpander.artworkUrl     = playlist.artworkUrl;
                expanded               = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancel that arrives during the build takes priority over a built result.
          if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null) {
              Intent finishedIntent = new Intent();
              finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              cachedPlaylist = expanded;  // Overwrite the contracted list with an expanded one.
              finishedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              sendBroadcast(finishedIntent);
            }
            // The EXPANDED broadcast goes out first. savePlaylist then moves the status to SAVING
            // and sends its own SAVED or ERROR broadcast.
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever is cached; a null cache or filename ends in ERROR_SAVING.
        savePlaylist(cachedPlaylist, filename);

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }

    }
  }

  /**
   * On success this sends SAVED and returns. A null playlist, a null or empty filename, or an
   * IOException all fall through to ERROR_SAVING and an error broadcast carrying the filename.
   * playlistFile is replaced, so a later CANCEL targets this save.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistLoader(playlist);
      
      if (playlistFile == null) {
        return;
      }
      try {
        playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent finishedIntent = new Intent();
        finishedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        finishedIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(finishedIntent);
        return;

      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Returns null unless the file loaded and is fresh enough. Status is left at FRESH, STALE,
   * NOT_FOUND or ERROR_LOADING, or at LOADING when the load was cancelled.
   */
  private Playlist loadPlaylist(String name, long maxAge) {
    Playlist playlist = null;

    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null) {
      try {
        // now is taken before loading, so time spent reading does not count toward the age.
        long now = System.currentTimeMillis();
        playlistFile.load(this, name);
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          // Example: with the one-day default of 86,400,000 ms and a file stamped one hour
          // earlier, the age is 3,600,000 and the playlist is FRESH. A timestamp later than now
          // gives a negative age and STALE.
          long playlistAge = now - playlistFile.timestamp;
          if ((maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge))) {
            playlist = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (playlistFile.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }


  /** ========== Status ========== **/

  private void setStatus(PlaylistStatus status) {
    // The field serves this instance. The preference copy, written with a synchronous commit, lets
    // activities read the status through getStatus without binding to the service.
    this.status = status;
    final String PREF_NAME = "com.mivorio.dev540217.app696646.Audio218310.PlaylistManager";
    final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN until the service has set a status once; the stored name is turned back into
   * the enum with valueOf.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final String PREF_NAME = "com.mivorio.dev540217.app696646.Audio218310.PlaylistManager";
    final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Expanding counts as loading here, so callers waiting on a load also wait during an expand.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = Audio218310_PlaylistManager.getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = Audio218310_PlaylistManager.getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = Audio218310_PlaylistManager.getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Sends the current status name with whichever of filename and playlist id is non-null;
   * receivers use the status to tell a cancel from an error.
   */
  private void broadcastError(String filename, String id) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
    if (id != null) { intent.putExtra(EXTRA_PLAYLIST_ID, id); }
    sendBroadcast(intent);
  }

  // ========== Constants ==========
  public static final String EXTRA_FILENAME             = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_STATUS               = "com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID          = "com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS    = "com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID         = "com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID        = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID   = "com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  public static final String BROADCAST_ERROR                = "com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.broadcast.ERROR";

  public static final String BROADCAST_PLAYLIST_LOADED      = "com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED    = "com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED       = "com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.broadcast.PLAYLIST_SAVED";

  public static final String ACTION_LOAD         = "com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND       = "com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE         = "com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL       = "com.mivorio.dev540217.app696646.Audio218310.PlaylistManager.action.CANCEL";

  /**
   * 24*60*60*1000 = 86,400,000, which fits in an int before it widens to long.
   */
  private static final long   ONE_DAY           = 24 * 60 * 60 * 1000;  // A day, in milliseconds.
}
