package com.mivorio.dev540217.app696646;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio218274
    extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.TrackClickListener,
               PlaylistAdapter.TrackContextMenuListener {

    /**
     * Passed as the FILENAME extra to the load, expand and save requests, so all three requests to
     * the playlist manager name the same json file.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio218274_playlist.json";

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_GETTING_TRACK_INFO is
     * the progress dialog shown while a fetch runs, and DIALOG_TRACK_INFO shows the result;
     * showTrackInfo removes the first before it shows the second.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstLaunch = true;
    // Helper for checking whether the parent activity is reachable.
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Written only by onToolbarSwatchReady, and only when the swatch supplies a color other than
     * -1.
     */
    private int toolbarColor; // remembered background color of the music controls

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. The
     * STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string, and
     * it is saved under "StatusText" and reapplied in onCreate.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * bind completes, so every use checks it. onServiceDisconnected clears only serviceBound, so
     * this reference outlives a disconnect.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection once bound. The context-menu download, cache and delete actions call
     * it directly when present and otherwise start AudioCacheService with an intent carrying the
     * track uri.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll view position while the dialog is up.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog: captured in onSaveInstanceState, restored in
     * onCreate, applied by a posted scrollTo in onPrepareDialog and reset to 0 whenever a new
     * result is shown.
     */
    int trackInfoScrollY;
    /**
     * Dialog texts written by fillTrackInfo and read by onPrepareDialog; an empty or null value
     * hides that section. All six are saved and restored with the instance state, so a recreated
     * activity can redraw the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info fetch is pending. onContextItemSelected sets it before showing the progress
     * dialog, onPrepareDialog reads it to pick a fetcher, and showTrackInfo, the cancel listener
     * and onDestroy clear it. It is saved as the "GettingTrackInfo" parcelable.
     */
    AudioItem pendingInfoItem;
    /**
     * Running fetcher; cancelled with interruption when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose fetch returned no metadata; a later request for the same
     * uri skips the fetch and shows empty metadata. Being volatile, a write on one thread is seen
     * by reads on any other.
     */
    volatile String lastBadHtml;

    /**
     * True when the static track data needs expanding through the playlist manager. It decides
     * whether onCreate loads the json copy, whether onRestart reloads or re-expands, and whether
     * onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate; while true, onServiceConnected and refreshAdapter start track 0
     * and then clear it.
     */
    private boolean refreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the refresh menu item
     * existed; onCreateOptionsMenu replays it. It is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set in onCreate when the
     * playlist is expandable and saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open. The OK button and cancel clear it, and
     * at startup a true value makes the playlist load use a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. onServiceConnected may replace it with the service's instance
     * when both describe the same playlist, and the manager broadcasts replace it with the
     * manager's current playlist.
     */
    private Playlist playlist;
    private AudioCacheStore trackInfoHolder;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    int defaultCachedColor = -1;

    /**
     * Operation waiting on a permission (1 ringtone, 2 notification sound, 3 alarm sound) and the
     * track it applies to; -1 means nothing is pending. Both are reset to -1 on decline, cancel,
     * denial or completion.
     */
    private int pendingPermRequest = -1;
    private int pendingPermTrack = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Starting values only: applyToolbarColors overwrites normalColor, which tints the controls,
     * times and active mode indicators, and accentColor, which tints indicators whose mode is off.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;

    /**
     * bindRequested is set when bindService is called, serviceBound when the connection arrives.
     * onStart and playTrackAt bind only when the relevant flag is clear, and onStop unbinds if
     * either is set, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;      // Binding to service done successfully?
    private boolean bindRequested = false;

    /**
     * Gate both adding the context menu entries and acting on their selection. Ringtone,
     * notification and alarm start disabled, share starts enabled, and shareOptionEnabled controls
     * the share entry of the options menu.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Visibility the blinker applies on its next tick; each tick flips it.
     */
    private boolean blinkVisible = false;

    /* Handler used to post dialog updates to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs once the audio service is bound: takes the service from the binder, restores the
        // seek bar and blink state, then reconciles the two playlists. If the service holds a
        // non-empty list that is the same playlist, the activity adopts the service's instance so
        // both share one object; if it holds a different non-empty list, neither changes; if it
        // holds none or an empty one, it receives this screen's list. Autoplay is switched off in
        // the adopt and hand-over cases so binding never starts playback by itself.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds an AudioService; any other
            // binder type fails the casts with a ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled below, so isPlayingThisPlaylist inside it
            // compares against the activity's list as it stood before any swap.
            updateSeekBarState();
            // Paused playback is shown by blinking the current-time text, so reattaching to a
            // service paused on this list restores the blink.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the playlist from the service, but don't begin playback.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter may still hold the old list object, so it is pointed at the
                        // adopted instance to show the service's current track and order.
                        PlaylistAdapter prevAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (prevAdapter != null) {
                            prevAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Set the playlist, but don't start playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A start requested while the service was unbound happens here, at track 0, now
                // that playTrackAt has a service to send to.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators are drawn from the saved preferences, not from the service's playlist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // The cache service is told which data file to use as soon as it is bound.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("Audio218274_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // trackInfoHolder is dropped along with the connection.
            cacheBound = false;
            trackInfoHolder = null;
        }
    };

    /* Blinker is used to blink the current-time text when the playback state is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it: with blinkVisible false the first tick
        // hides the time, the second shows it, and so on. stopBlinking forces the view visible but
        // leaves the flag as it stands.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable seekUpdater = new Runnable() {

        // Polls the service once and reschedules itself every 1000 ms while the service reports
        // playing; paused or stopped ends the loop until updateSeekBarState posts it again. A
        // position of -1 still goes to the seek bar, while the time text shows "0:00".
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app696646.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the activity's
     * list, a failed load falls back to expansion, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the activity's list is replaced: the service is updated only if
                // it exists and holds no playlist or the same playlist as this screen. A service
                // playing another playlist is left alone.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Saved modes override whatever the loaded list carried, so the user's last choice
                // survives a reload.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // After the playlist has been loaded, update the current playlist.
                Playlist loaded = Audio218274_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The loaded list first goes through syncServicePlaylist so it inherits the
                    // service's current track and state, then the adapter, indicators and saved
                    // json copy follow.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Only this loaded branch saves; the expand request already asks the manager
                    // to save after expanding.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar and blink are refreshed here because the list identity may have
                    // changed what isPlayingThisPlaylist reports.
                    updateSeekBarState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, so expand the static playlist instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // After the static playlist has been expanded, update the current playlist.
                Playlist loaded = Audio218274_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden whether or not the manager returned a list, since expansion has finished
                // either way.
                Audio218274.this.hideRefreshAction();
            }
            else if ("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The json file has been written.
            }
            else if ("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Expand or save error.
                String status = intent.getStringExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status name this enum does not define is ignored.
                    PlaylistStatus playlistStatus;
                    try {
                        playlistStatus = PlaylistStatus.valueOf(status);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Only ERROR_EXPANDING stops the refresh progress; other statuses leave it
                    // running.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio218274.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Reflects AudioService broadcasts in the controls. Every action is skipped unless the
         * service is playing this screen's playlist, so news about another playlist never changes
         * this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A track being prepared shows the pause button, stops blinking and
                        // rewinds the bar and time to zero before any position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopping blanks the title unless it already reads the no_track text,
                        // which is left in place.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBarState();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused keeps the position but starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows so each row can show the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app696646.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev540217.app696646.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app696646.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries for this playlist with the files
     * on disk, the caching settings and the current playback state. activity must be assigned
     * before execute, since doInBackground dereferences it on every step. The result tells
     * onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask
        extends AsyncTask<Void, Void, Boolean> {

        Audio218274 activity;

        /**
         * Needs both a playlist and a cache service, otherwise reports no change. With a bound
         * audio service it also starts queued downloads and rewrites playing states; without one
         * it only clears stale downloaded flags.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean itemsChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Settings are read once per run, so a change during a pass applies from the next
                // pass.
                boolean keepFiles = CacheSettings.isCachingEnabled();
                boolean downloadNotCached = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Save status of download or playback.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        // Cancellation is checked once per item, so a cancelled pass stops between
                        // items rather than mid-item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean sameItem = item.isSameAs(audioItem);

                        // Only urls already known to the cache service are adjusted; unknown
                        // tracks are skipped here.
                        if (activity.cacheService.contains(url)) {
                            // Clear the downloaded flag if the cached file is gone or must not be kept.
                            boolean deleteFile = false;

                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A downloaded flag is cleared when caching is turned off or the
                            // cached file no longer exists; itemsChanged records that the rows
                            // must be redrawn.
                            if (cacheItem.downloaded) {
                                if (!keepFiles) {
                                    deleteFile = true;
                                }
                                else if (!isCachedFileFor(activity, url)) {
                                    deleteFile = true;
                                }
                                if (deleteFile) {
                                    activity.cacheService.setDownloaded(url, false);
                                    itemsChanged = true;
                                }
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // With auto-download on, a QUEUED entry starts downloading unless the
                            // item is not downloadable or is a live stream; the else-if below is
                            // never reached for such an entry.
                            if ((downloadNotCached && status == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Start download for the file.
                                    activity.cacheService.downloadAudio(item.uri, false, false);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // An entry marked PLAYING or STREAMING that is not the service's
                                // current item of this playlist is reset to STOPPED, clearing a
                                // playing state left from an earlier track.
                                if (!samePlaylist || !sameItem) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                        }

                        // The current item takes its state from the service: STREAMING or PLAYING
                        // while it plays, PAUSED when paused, and no change when stopped.
                        if (samePlaylist && sameItem) {
                            // This item is the current item.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    itemsChanged = true;
                                }
                                else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    itemsChanged = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                itemsChanged = true;
                            }
                        }
                    }
                }
                else {
                    // We do not have an AudioService object, so only check the download status.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (activity.cacheService.contains(url)) {
                            // Clear the downloaded flag if the cached file is gone or must not be kept.
                            boolean deleteFile = false;

                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                if (!keepFiles) {
                                    deleteFile = true;
                                }
                                else if (!isCachedFileFor(activity, url)) {
                                    deleteFile = true;
                                }
                                if (deleteFile) {
                                    activity.cacheService.setDownloaded(url, false);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return itemsChanged;
        }

        /**
         * Redraws all rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean itemsChanged) {
            if (!isCancelled()) {
                if (itemsChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Returns true if the cached file for the given url exists.
    private static boolean isCachedFileFor(Audio218274 activity, String url) {
        // Returns false for a missing cache service or a null or empty url without touching the
        // file system; otherwise it checks the path the cache service gives for the url.
        return activity.cacheService != null && url != null && url.length() > 0
                && new File(activity.cacheService.getFilePath(url)).exists();
    }

    /** Returns an indicator of whether this device can make and receive phone calls.
        @return
            true if the device is able to make and receive phone calls; otherwise false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        // With no TelephonyManager the default of true stands; otherwise a phone type of
        // PHONE_TYPE_NONE means no telephony.
        TelephonyManager teleMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (teleMgr != null) {
            int phoneType = teleMgr.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Expands the refresh item's action view as progress. When the menu is not built yet, the
     * request is remembered in startProgressWhenReady and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later onCreateOptionsMenu does not
     * restart the progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * From API 23 the system must have granted write-settings access; below that this always
     * returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /* Expands the static playlist
     */
    private void expandPlaylist() {
        // Asks the playlist manager to expand the static track arrays. A playlist built from the
        // saved modes is stored as the manager's current playlist before the request starts, and
        // the outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast to
        // PlaylistManagerReceiver. Refresh progress is shown until then.
        Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio218274_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio218274/playlist_696646_540217_218274";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Audio218274_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218274_track_files);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218274_track_titles);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218274_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218274_track_types);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and only swaps its list afterwards, then scrolls to
     * the row saved by savePlaylistState. A pending start plays track 0 only if the service is
     * stopped, or paused on another playlist; paused on this same playlist, it is left paused. The
     * pending flag is cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218274));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                int pos = p.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean stat = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !stat)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared "AudioActivity" preferences file, which is separate from
     * the activity-private preferences used for the list index. The stored name defaults to OFF,
     * so the playlist, service and OFF fallbacks below apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode = null;
        prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode = null;
        prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible (-1), in the
     * activity-private preferences for refreshAdapter to scroll back to. With a playlist it also
     * stores the playback state name and current index. commit writes synchronously, so the values
     * are on disk when onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1) {
                idx = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", idx);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service, the activity's list and the service's list all exist and the two
     * lists describe the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean stat = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return stat;
    }

    // Hands the given playlist to the service, keeping the service's current track if it belongs to it.
    private void syncServicePlaylist(Playlist target) {
        // Hands target to the service, carrying over the service's current track and playback
        // state when both lists come from the same source. Playlist.beginTransfer() runs whenever the
        // service already holds a playlist. If the service holds a different instance from another
        // source, the method returns without touching the service. If it holds no playlist, target
        // is handed over as it is.
        if (audioService != null && target != null) {
            // With no service playlist, the branch is skipped and target goes to the service
            // unchanged.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginTransfer();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(target)) {
                        return;
                    }
                    // The service's own index is trusted only while its item matches the item the
                    // service is playing. Otherwise the playing item is looked up in target, first
                    // as an item and then by uri; for example, a playing item found at position 5
                    // of target makes 5 the current index.
                    int currIdx = servicePlaylist.getCurrentIndex();
                    if (currIdx == -1 || !AudioItem.areSame(servicePlaylist.getItem(currIdx), audioService.getCurrentItem())) {
                        // Find the index of the item in the new playlist that matches the playing item.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currIdx = target.indexOf(item);
                            if (currIdx == -1) {
                                currIdx = target.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currIdx = -1;
                        }
                    }
                    // A search that failed leaves -1, which isValidIndex rejects, so target keeps
                    // its own current index.
                    if (target.isValidIndex(currIdx)) {
                        target.setCurrentIndex(currIdx);
                    }
                }
                // The service's playback state is copied even when the lists are equal, so target
                // reports what the service is doing.
                target.playbackState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.startIndex = 0;
        }
    }

    /**
     * Both indicators follow the saved preferences, not the in-memory lists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Looks the seek bar up again on every call, since onStop drops the cached view. It is enabled
     * only while the service plays this playlist; then its range and position come from the
     * service, the one-second updater starts if playing, a listener forwards user drags as seeks,
     * and the play or pause button is chosen. Otherwise the bar is disabled.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view is not cached; playTrackAt and
                    // onStop null it so the next call picks up the new track's text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows "0:00" as the total time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Replaced on every call. A drag seeks only while this playlist is playing, but
                // the time text follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Reached only in the enabled branch, so the buttons match the service's playing
                // flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Rewinds the bar and time text to zero, looking the bar up if it was dropped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stores the activity's list as the manager's current playlist, then asks the manager to save
     * it to the json file; completion arrives as PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.action.SAVE", null,
                this, Audio218274_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio218274_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isNewLastBadHtml(String htmlUrl) {
        // A null url is never new; otherwise any url other than the recorded one is. For example,
        // with lastBadHtml "u1", "u2" gives true and "u1" gives false.
        boolean stat = htmlUrl != null && !htmlUrl.equals(lastBadHtml);
        return stat;
    }

    /* Shows a Toast with a short message duration.
           @param msg
        The message.
     */
    private void showToast(String msg) {
        // Empty or null messages are ignored. One Toast object is kept and its text replaced on
        // each call.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private static String buildEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text as title followed by the known details in parentheses: title "T",
     * artist "A" and year "Y" give "T (A, Y)". An item that shows its url gets " " and the url
     * appended. Without a title only the url is used, and with neither the result is empty. Only a
     * non-empty text goes into the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Falls back to the bare uri only when the title is missing or empty; a null item, or one
        // with neither title nor uri, gives "".
        String nowPlayingText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            nowPlayingText = item.title;
            // Details follow artist, album, year, comma-separated with the missing ones skipped:
            // title "T", album "B" and year "Y" without an artist give "T (B, Y)", and a year
            // alone gives "T (Y)".
            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingText += " (";
                if (hasArtist) {
                    nowPlayingText += artist;
                    if (hasAlbum) {
                        nowPlayingText += ", " + album;
                    }
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                }
                else if (hasYear) {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }

            if (item.showsUrl()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlayingText = item.uri;
        }
        // An empty text yields "" rather than the listening_to format with an empty argument, so
        // callers can test for length 0 and pick a fallback.
        String message = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
        return message;
    }

    // Fills the track info fields from the item and its stream metadata.
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The shared empty metadata instance is compared by reference and treated like null. With
        // metadata and a song title "S", title "T" becomes "T", two line separators, then "S"; the
        // status block lists online state, current and unique listeners, peak and max listeners
        // and bitrate, one per line.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so the dialog hides those three sections
        // and shows only title, status block and description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from a fetcher's callback, so the dialog work is posted to the handler,
     * created with the activity on the UI thread. The task and pending item are cleared at once. A
     * live stream that returned no metadata is recorded in lastBadHtml so the next request for it
     * skips the fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Fields are filled before showDialog so onPrepareDialog reads the new values;
                    // the scroll offset restarts at 0 for a new result.
                    showDialog(DIALOG_TRACK_INFO);
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())
                            && isNewLastBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Used by the track-info callbacks: the finished fetch no longer needs cancelling.
     */
    static void clearTrackInfo(Audio218274 activity) {
        activity.infoTask = null;
        activity.pendingInfoItem = null;
    }

    /**
     * Used by the track-info callbacks: a newly shown track starts at the top of the dialog.
     */
    static void refreshTrackInfo(Audio218274 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Stores the pending operation and track, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * with the storage permission step; decline or cancel clears the pending values.
     */
    private void requestWriteSettingsPermission(final int operation, final int track) {
        pendingPermRequest = operation;
        pendingPermTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener cmdOk = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app696646"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cmdCancel = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermTrack = -1;
            }
        };
        showConfirmDialog(message, cmdOk, cmdCancel);
    }

    /* Determines the colors of the music controls.
     */
    private void applyToolbarColors(int color) {
        // -1 takes the foreground color from the toolbar theme; any other value is used as given.
        // The accent color falls back to the normal color when the theme attribute is missing.
        // Playback controls and times use the normal color, while the shuffle and repeat
        // indicators are redrawn for their modes, with the accent for modes that are off.
        if (color == -1) {
            // A resource id of 0 means the theme attribute is missing, and normalColor keeps its
            // previous value.
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                normalColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            normalColor = color;
        }
        accentColor = normalColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), normalColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            updateShuffleIndicator(getSavedShuffleMode());
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            updateRepeatIndicator(getSavedRepeatMode());
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
    }

    /**
     * Asks the playlist manager to load the saved json file, passing maxAge in milliseconds.
     * onCreate passes 86400000 (24 hours) or 0 when track info must be restored, and onRestart
     * passes 86400000. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.action.LOAD", null,
                this, Audio218274_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev540217.app696646.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons go to cmdOk, which tells them apart by its which argument; dismissing the
     * dialog without a button goes to cmdCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener cmdOk, DialogInterface.OnCancelListener cmdCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, cmdOk)
                .setNegativeButton(android.R.string.cancel, cmdOk)
                .setOnCancelListener(cmdCancel)
                .create()
                .show();
    }

    /**
     * The operation doubles as the permission request code, so onRequestPermissionsResult can map
     * 1, 2 and 3 back to ringtone, notification and alarm. Already granted, the sound is set at
     * once and the pending values cleared; otherwise a rationale dialog or a direct request runs
     * and the result handler finishes the job.
     */
    private void requestStoragePermission(int operation, int trackIndex) {
        pendingPermRequest = operation;
        pendingPermTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation first; the permission is requested when the user confirms.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener cmdOk = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio218274.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermRequest);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cmdCancel = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermTrack = -1;
                    }
                };
                showConfirmDialog(message, cmdOk, cmdCancel);
            }
            else {
                // No explanation needed, we can request the permission.
                // operation is used as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        operation);
            }
        }
        else {
            // Operation codes map to RingtoneManager types here; any other code does nothing but
            // still clears the pending values.
            switch (operation) {
                case 1: // ringtone
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingPermTrack = -1;
        }
    }

    /* Starts a SetRingtoneService to set the specified item and ringtone type.
           @param index
        Index of the item
           @param ringtoneType
        Type: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and telephony when setting a ringtone. Each failure shows a long toast naming the type;
        // otherwise SetRingtoneService receives the item, the playlist folder and the type.
        // getRingtoneTypeName throws for other types, so only the three RingtoneManager constants
        // may be passed.
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Moves the playlist cursor first, then takes the item from the adapter, so the adapter must
     * already be set. With an item and a service, the list goes to the service with autoplay off,
     * a play intent carries the track index, and the service is bound if needed or the seek bar
     * refreshed. Without a service only the cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBarState fetch the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBarState();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives into the
     * saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Caches the current-time view on first use; the blinker and stopBlinking use the same cached
     * view.
     */
    private void setCurrentTimeText(String curTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(curTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is requested and the
     * service is playing this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the timer and, once the time view has been looked up, leaves it visible so a stopped
     * blink never leaves the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The activity's list is shuffled when SHUFFLE is chosen. The service's list gets the mode too
     * and is shuffled only when its order differs from the activity's list by hasSameOrder.
     * Choosing SEQUENTIAL changes only the mode fields, not the order. The mode is then drawn and
     * stored as PLAYLIST_MODE, and the message is toasted if non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist s = null;
        if (audioService != null) {
            s = audioService.getPlaylist();
        }
        if (s != null) {
            s.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !s.hasSameOrder(playlist)) {
                    s.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }
        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            showToast(feedbackMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it normalColor; SEQUENTIAL and any other mode
     * set the shuffle icon and tint it accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the activity's list, redraws the indicator and stores
     * the mode name as REPEAT_MODE; no reordering is involved.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696646.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            showToast(feedbackMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon,
     * normal-colored for ALL_TRACKS and accent-colored for OFF and any other mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView ib = (ImageView)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            switch (repeatMode) {
                case OFF:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings for error toasts and throws
     * IllegalArgumentException for anything else.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Negative positions are ignored; any other row plays through playTrackAt.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back. Track info is added only when the item exists; the
     * ringtone entry additionally needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Track information
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218274_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames;
        parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is checked through the shared static helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted and an
     * operation and track are both pending, the storage permission step runs; if not granted, the
     * pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {  // WRITE_SETTINGS
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermTrack != -1) {
                    requestStoragePermission(pendingPermRequest, pendingPermTrack);
                }
            }
            else {
                pendingPermRequest = -1;
                pendingPermTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the current list to the service and plays its current index, or 0 with no
     * playlist. Pause and stop send the service's actions. Previous and next go to the service
     * while it plays this playlist; otherwise they only move the list's cursor and redraw the
     * rows. The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the repeat indicator
     * cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev540217.app696646.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the track index, and -1 leaves the item to the superclass. The group id
     * picks the action; an unknown group also falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        boolean handled = false;
        if (index != -1) {
            handled = true;
            switch (menuItem.getGroupId()) {
                case 1:  // Ringtone
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first; once it is granted,
                        // requestStoragePermission continues the chain.
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, index);
                        }
                        else {
                            requestStoragePermission(1, index);
                        }
                    }
                    break;
                case 2:  // Notification
                    if (notificationMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, index);
                        }
                        else {
                            requestStoragePermission(2, index);
                        }
                    }
                    break;
                case 3:  // Alarm
                    if (alarmMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, index);
                        }
                        else {
                            requestStoragePermission(3, index);
                        }
                    }
                    break;
                case 4:  // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                // An item without title or uri gives empty text, so the fallback
                                // label from ColorUtils fills the listening_to format.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultCachedColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:  // Track information
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Only the pending item is stored here; onPrepareDialog for the
                            // progress dialog starts the fetch.
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:  // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    // The third argument is true for download-and-play and false
                                    // for plain caching; the intent fallback carries the same
                                    // choice as the AUTOPLAY extra.
                                    cacheService.downloadAudio(audioItem.uri, false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:  // Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadAudio(audioItem.uri, false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev540217.app696646.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:  // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:  // Play
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:  // Play
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:  // Pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and rewind act only when the index is the current track of
                        // the playlist the service is playing.
                        boolean tracksMatch = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (tracksMatch) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:  // Stop
                    if (audioService != null && playlist != null) {
                        boolean tracksMatch = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (tracksMatch) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:  // Rewind to start
                    if (audioService != null && playlist != null) {
                        boolean tracksMatch = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (tracksMatch) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // Rewinding seeks the service to 0 and resets the cached size for
                                // the track's uri. A different track only has its size reset, and
                                // with no cache service it ends without a redraw.
                                cacheService.setSize(playlist.getUri(index), 0);
                            }
                        }
                        else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(index), 0);
                        }
                        else {
                            break;
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:  // Delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696646.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696646.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Inflates the music controls, wires their click listeners and sets up the list, then restores
     * saved dialog and title state. The playlist source follows: with the manager busy, only the
     * expandable check runs on a first launch and progress shows if expanding; with an expandable
     * list, a load is requested; otherwise the list is built directly from resource arrays. Volume
     * keys, banner, rotation and colors come last.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setToolbarTitle(R.string.Audio218274_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            // A stub that inflates to null is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean updateTrackInfo = false;
        // Keys here must match those written in onSaveInstanceState, including "LastBad7Html". A
        // pending fetch or an open dialog sets updateTrackInfo, which forces a fresh playlist
        // load.
        if (savedState != null) {  // Saved state comes from onSaveInstanceState().
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                updateTrackInfo = true;
            }
            else {
                updateTrackInfo = showingTrackInfo;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // Busy means the manager is already loading or expanding, so no new request is sent; its
        // broadcast updates the list later.
        boolean locked = Audio218274_PlaylistManager.isLoadingOrExpanding(this);

        if (locked) {
            // On the initial load, check whether the static playlist is expandable.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio218274_track_types, R.array.Audio218274_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio218274_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218274_track_types, R.array.Audio218274_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // A max age of 86400000 ms (24 hours) normally; 0 when track info must be
                // restored.
                if (!showingTrackInfo && !updateTrackInfo) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            }
            else {
                // Build the playlist from the static track data. The playlist.json file
                // is not needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio218274/playlist_696646_540217_218274";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio218274_track_files,
                        R.array.Audio218274_track_titles, R.array.Audio218274_track_descriptions,
                        R.array.Audio218274_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getSavedShuffleMode();
                tracks.repeatMode = getSavedRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout panel = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, panel);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the foreground color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarColors(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is shown in the action bar with its icon when enabled, or removed. The refresh item is
     * kept only when needRefreshAction is set, and a progress request made before the menu existed
     * is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running fetch with interruption and drops the pending item and service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    /**
     * Share text prefers the service's now-playing text when it has a track and the text is not
     * no_track, plus the item's url when shown; otherwise the playlist's current item through
     * buildNowPlayingText; otherwise the fallback label. Refresh saves the list position and state
     * before re-expanding. The repeat items count as handled only with a playlist; without one
     * they pass to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                handled = true;
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultCachedColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * List position and playback state are saved whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * For the info dialog, each of the artist, album, year, status and description sections hides
     * its heading, line and text when its value is empty, and the title falls back to
     * track_has_no_title. For the progress dialog, the fetch for the pending item starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // only the description branch restores the offset.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetcher for the pending item. Streams use AudioLoader unless their
            // url equals lastBadHtml, and then they show the dialog with empty metadata. Assets
            // are read from the APK. Anything else uses StreamInfoTask.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewLastBadHtml(item.uri)) {
                        pendingInfoItem = item;
                        AudioLoader.ResultListener listener = new AudioLoader.ResultListener() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        AudioLoader stationTask = new AudioLoader(listener);
                        infoTask = stationTask;
                        // The fetcher runs in the background and its listener routes the metadata
                        // through showTrackInfo.
                        stationTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingInfoItem = item;
                    AudioLoader.ResultListener listener = new AudioLoader.ResultListener() {
                        @Override
                        public void onResult(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String source = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder: folder "f" and url
                            // "a.mp3" give "f/a.mp3"; a null or empty folder leaves "a.mp3".
                            String assetPath = playlistFolder != null && !"".equals(playlistFolder)
                                    ? playlistFolder + "/" + source : source;
                            // Opening the asset can fail; then the task and pending item are
                            // cleared and empty metadata is posted, so the info dialog still
                            // appears.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu items that match the saved modes; an unknown repeat
     * mode ticks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                item = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int id;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /* Handles the result of a permission request started by requestStoragePermission.
           @param requestCode
        The operation that requested the permission.
           @param permissions
        The requested permissions.
           @param grantResults
        The grant results for the requested permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the operation stored by requestStoragePermission. A grant sets the
        // pending track as ringtone, notification or alarm sound, a denial does nothing, and other
        // codes go to the superclass; the pending values are cleared in every case.
        switch (requestCode) {
            case 1: {  // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermTrack, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2: {  // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3: {  // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermTrack, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        pendingPermRequest = -1;
        pendingPermTrack = -1;
    }

    /**
     * For an expandable list, a stored EXPANDED status re-expands and a stored SAVED status
     * reloads with a 24-hour max age; any other status requests nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio218274_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retained instance as a configuration change; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is captured only while the
     * info dialog is showing, so an earlier value is not saved again after it closes.
     */
    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);
        if (pendingInfoItem != null) {
            instanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        instanceState.putString("LastBad7Html", lastBadHtml);
        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);
        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);

        instanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        instanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start, with onServiceConnected finishing the setup. Each
     * receiver is registered only if its field is null; onStop unregisters and nulls all three, so
     * each start registers exactly one of each.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // onServiceConnected in playerConnection is called once the service is bound.
            Intent intent = new Intent("com.mivorio.dev540217.app696646.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app696646.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Register for broadcasts from AudioService
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev540217.app696646.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696646.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696646.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app696646.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app696646.Audio218274.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBarState();
    }

    /**
     * Saves the json copy of an expandable list unless the manager is already saving or expanding,
     * cancels the sync task, unbinds, and unregisters the receivers. Cached title and seek bar
     * views are dropped so the next start looks them up again, blinking stops and refresh progress
     * is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio218274_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /* Called when toolbar color is ready.
           @param dominantColor
        Color of the music controls background, or -1 if none.
           @param foregroundColor
        Color used for the music control icons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int foregroundColor) {
        // The controls background changes only for a real swatch color; the foreground color goes
        // to applyToolbarColors, where -1 selects the theme's color.
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /* Called when the content view should be set (with a call to setContentView) when the
       activity is being initialized.
     */
    @Override
    protected void setContentView() {
        // audio_main must contain the music_controls stub, the recycler, the ad panel and the
        // controls that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
