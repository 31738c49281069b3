/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the loaded or expanded result in a static field shared across the process. Each step
 * writes its progress to a SharedPreferences STATUS entry, so other components can check whether
 * loading, saving or expanding is under way through the static readers. Each outcome is announced
 * by a broadcast carrying a filename, status or playlist id extra. A CANCEL intent is seen in
 * onStartCommand on the main thread and flags the running loader and expander, so the worker
 * reports a cancelled status instead of a result. EXPAND needs a playlist already set, by LOAD or
 * setCurrentPlaylist, and can chain a save.
 */
package com.mivorio.dev540217.app696646;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218267_PlaylistManager extends IntentService {
  /**
   * Shared by all instances and callers in the process; a successful LOAD or EXPAND and
   * setCurrentPlaylist replace it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * In-memory copy of the last value written by setStatus; broadcasts read this field, not the
   * stored preference.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
   * nothing resets it, so once set, every later LOAD and EXPAND in this instance reports
   * cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Loader for the most recent load or save, kept so onStartCommand and onDestroy can flag it from
   * another thread.
   */
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistExpander expandTask;

  public Audio218267_PlaylistManager() {
    super("Audio218267_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Replaces the playlist that EXPAND and SAVE will work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reads the stored status, not this instance's field, so it can be called without a running
   * service; EXPANDING counts as both loading and saving.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns a playlist only when the file opened without cancel or failure and is fresh enough.
   * Otherwise it returns null and sets NOT_FOUND, STALE or ERROR_LOADING. A cancelled open leaves
   * the status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    this.loadTask = new Playlist.PlaylistLoader();
    if (this.loadTask != null) {
      try {
        // Time is taken before the load, so age is measured from the start of loading; with maxAge
        // 86,400,000 and a saved timestamp 90,000,000 ms before now, the age exceeds maxAge, the
        // status becomes STALE and null is returned.
        long now = System.currentTimeMillis();
        this.loadTask.load(this, filename);
        if (!this.loadTask.isCancelled() && !this.loadTask.hasFailed()) {
          // A timestamp later than now gives a negative age, which fails the check unless maxAge
          // is zero or less.
          long age = now - this.loadTask.timestamp;
          // A non-positive maxAge accepts a saved playlist of any age
          if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
            playlist = this.loadTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (this.loadTask.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e2) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e3) {
        e3.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
   * broadcast with the filename; only a save that returns normally broadcasts PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean success = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing loadTask lets a CANCEL reach the save in progress; onDestroy, by contrast,
      // leaves it alone while the status is SAVING.
      this.loadTask = new Playlist.PlaylistLoader(playlist);
      if (this.loadTask != null) {
        try {
          this.loadTask.save(this, filename);
          // SAVED is stored before the broadcast, so a receiver that checks the status sees the
          // final state.
          setStatus(PlaylistStatus.SAVED);
          success = true;
          Intent intent = new Intent();
          intent.setAction("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(intent);
        } catch (IOException e2) {
          e2.printStackTrace();
        }
      }
    }

    if (!success) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Returns UNKNOWN when no STATUS has been written yet; valueOf throws IllegalArgumentException
   * if the stored text names no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager", 0);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      String str = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      playlistStatus = PlaylistStatus.valueOf(str);
    }

    return playlistStatus;
  }

  /**
   * commit writes synchronously on the calling thread, so a reader in another component sees the
   * new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The reason is the current status field; filename and playlist id extras are added only when
   * non-null, so receivers must allow either to be missing.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
    }

    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is not cancelled; one that is loading and still running or pending
    // is flagged by setting its state directly.
    if (this.status != PlaylistStatus.SAVING && this.loadTask != null && (this.loadTask.isRunning() || this.loadTask.isPending())) {
      this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (this.expandTask != null && (this.expandTask.isRunning() || this.expandTask.isPending())) {
      this.expandTask.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        if (this.loadTask != null) {
          this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expandTask != null) {
          this.expandTask.cancel();
        }

        this.stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      Resources resources;
      String action = intent.getAction();
      boolean saveAfterExpanding;
      Playlist loadedPlaylist;
      Intent broadcast;
      if ("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.action.LOAD".equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
        // Defaults to 86,400,000 ms (one day); a value of zero or less disables the age check in
        // loadPlaylist.
        long maxAge = intent.getLongExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
        if (filename != null && !"".equals(filename)) {
          loadedPlaylist = loadPlaylist(filename, maxAge);
          // The load counts as cancelled if the flag is set or either task was flagged, even when
          // a playlist came back; CANCELLED_LOADING then replaces whatever loadPlaylist stored.
          if (!cancelled && (this.loadTask == null || !this.loadTask.isCancelled()) && (this.expandTask == null || !this.expandTask.isCancelled())) {
            if (loadedPlaylist != null) {
              if (loadedPlaylist != null) {
                broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                // Only a load that succeeded and was not cancelled replaces the shared playlist.
                currentPlaylist = loadedPlaylist;
                broadcast.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
              }
            } else {
              // The status tells receivers why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
              broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              broadcast.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS", this.status.name());
              broadcast.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcast);
            }
          } else {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          // A null or empty filename gives ERROR_LOADING without any file access.
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.action.EXPAND".equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        // Works from a local reference, so a setCurrentPlaylist call from another thread does not
        // change the source during expansion.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null) {
          String playlistId = sourcePlaylist.id;
          // Each id must name a string-array resource; the four arrays are handed to addTracks
          // together.
          int mp3FilesId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descsId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesId = intent.getIntExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME");
          saveAfterExpanding = false;
          // An empty filename disables saving; a null filename still reads the flag, and
          // savePlaylist then reports ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }

          loadedPlaylist = null;
          // A CANCEL that arrived before expansion began ends here, and nothing is built.
          if (cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else if (sourcePlaylist != null && (resources = getResources()) != null) {
            this.expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            if (this.expandTask != null) {
              String[] mp3Files = resources.getStringArray(mp3FilesId);
              String[] titles = resources.getStringArray(titlesId);
              String[] descs = resources.getStringArray(descsId);
              String[] trackTypes = resources.getStringArray(trackTypesId);
              this.expandTask.description = sourcePlaylist.description;
              this.expandTask.artwork = sourcePlaylist.artwork;
              this.expandTask.author = sourcePlaylist.author;
              this.expandTask.extras = sourcePlaylist.extras;
              // The expander takes the source's id, name and metadata, so the built playlist keeps
              // them along with the tracks from the arrays.
              loadedPlaylist = this.expandTask.addTracks(mp3Files, titles, descs, trackTypes).build();
            }
          }

          // Cancellation is checked before the result, so a playlist built by an expander that was
          // flagged during the run is discarded.
          if (this.expandTask != null && this.expandTask.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (loadedPlaylist != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            if (loadedPlaylist != null) {
              broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist becomes the shared one before the broadcast goes out.
              currentPlaylist = loadedPlaylist;
              broadcast.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
              sendBroadcast(broadcast);
            }

            // The save runs after EXPANDED is broadcast, so the status moves on to SAVING and then
            // to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(loadedPlaylist, filename);
            }
          } else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // With no playlist set, the error broadcast carries neither a filename nor an id.
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.action.SAVE".equals(action)) {
        // SAVE always writes the shared playlist; if none is set, savePlaylist reports
        // ERROR_SAVING.
        this.setStatus(PlaylistStatus.SAVING);
        this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME"));
      } else if ("com.mivorio.dev540217.app696646.Audio218267.PlaylistManager.action.CANCEL".equals(action)) {
      }

    }
  }
}
